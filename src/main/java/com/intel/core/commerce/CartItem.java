/*
 * Holds one cart line's identity, quantity, prices, tax and refund figures, and converts them to
 * and from a flat JSON object. jsonToObject and objectToJson use the same twelve keys, each equal
 * to a field name, so the JSON shape and the fields stay in step; toString renders the same twelve
 * values as text.
 */
package com.intel.core.commerce;

import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class CartItem implements JSONable {

    private int id;
    private String externalProductCode;
    private String name;
    /**
     * Kept as a double, so a fractional quantity such as 1.5 is stored exactly as given rather
     * than rounded to a whole count.
     */
    private double quantity;
    private double actualPrice;
    private double extendedPrice;
    private String commodityCode;
    private double listPrice;
    private double lineItemTax;
    /**
     * The refund figures are stored beside the sale figures, and nothing in this class derives one
     * set from the other or checks them against it.
     */
    private double refundQuantity;
    private double refundLineItemTax;
    private double refundExtendedPrice;

    /**
     * Leaves every number at 0 and every string null until the setters or jsonToObject fill them.
     */
    public CartItem() {

    }

    /**
     * Parses at once, so a missing or mistyped key surfaces as a JSONException from the
     * constructor and the caller never receives the object.
     */
    public CartItem(JSONObject objJson) throws JSONException {
        jsonToObject(objJson);
    }

    /**
     * Every key is required, because the org.json get methods throw JSONException when a key is
     * absent or its value cannot be converted. Fields are assigned in order, so on an existing
     * instance a failure part way leaves the earlier fields updated and the later ones unchanged.
     */
    public void jsonToObject(JSONObject objJson) throws JSONException {
        this.id = objJson.getInt("id");
        this.name = objJson.getString("name");
        this.externalProductCode = objJson.getString("externalProductCode");
        this.quantity = objJson.getDouble("quantity");
        this.actualPrice = objJson.getDouble("actualPrice");
        this.extendedPrice = objJson.getDouble("extendedPrice");
        this.commodityCode = objJson.getString("commodityCode");
        this.listPrice = objJson.getDouble("listPrice");
        this.lineItemTax = objJson.getDouble("lineItemTax");
        this.refundQuantity = objJson.getDouble("refundQuantity");
        this.refundLineItemTax = objJson.getDouble("refundLineItemTax");
        this.refundExtendedPrice = objJson.getDouble("refundExtendedPrice");
    }

    /**
     * Builds a new JSONObject on each call, so changing the returned object does not affect this
     * item. Number fields are written as JSON numbers, and JSONObject keeps no key order, so the
     * put order does not matter.
     */
    public JSONObject objectToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("name", this.name);
        json.put("externalProductCode", this.externalProductCode);
        json.put("quantity", this.quantity);
        json.put("actualPrice", this.actualPrice);
        json.put("extendedPrice", this.extendedPrice);
        json.put("commodityCode", this.commodityCode);
        json.put("listPrice", this.listPrice);
        json.put("lineItemTax", this.lineItemTax);
        json.put("refundQuantity", this.refundQuantity);
        json.put("refundLineItemTax", this.refundLineItemTax);
        json.put("refundExtendedPrice", this.refundExtendedPrice);

        return json;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalProductCode() {
        return externalProductCode;
    }

    public void setExternalProductCode(String externalProductCode) {
        this.externalProductCode = externalProductCode;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(double actualPrice) {
        this.actualPrice = actualPrice;
    }

    public double getExtendedPrice() {
        return extendedPrice;
    }

    public void setExtendedPrice(double extendedPrice) {
        this.extendedPrice = extendedPrice;
    }

    public String getCommodityCode() {
        return commodityCode;
    }

    public void setCommodityCode(String commodityCode) {
        this.commodityCode = commodityCode;
    }

    public double getListPrice() {
        return listPrice;
    }

    public void setListPrice(double listPrice) {
        this.listPrice = listPrice;
    }

    public double getLineItemTax() {
        return lineItemTax;
    }

    public void setLineItemTax(double lineItemTax) {
        this.lineItemTax = lineItemTax;
    }

    public double getRefundQuantity() {
        return refundQuantity;
    }

    public void setRefundQuantity(double refundQuantity) {
        this.refundQuantity = refundQuantity;
    }

    public double getRefundLineItemTax() {
        return refundLineItemTax;
    }

    public void setRefundLineItemTax(double refundLineItemTax) {
        this.refundLineItemTax = refundLineItemTax;
    }

    public double getRefundExtendedPrice() {
        return refundExtendedPrice;
    }

    public void setRefundExtendedPrice(double refundExtendedPrice) {
        this.refundExtendedPrice = refundExtendedPrice;
    }

    /**
     * Yields text like "CartItem [id=5, name=Pen, ..., quantity=2.0, ...]"; doubles print through
     * Double.toString, so a whole number such as 2 shows as 2.0 and a null string shows as "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CartItem [id=");
        builder.append(id);
        builder.append(", name=");
        builder.append(name);
        builder.append(", externalProductCode=");
        builder.append(externalProductCode);
        builder.append(", quantity=");
        builder.append(quantity);
        builder.append(", actualPrice=");
        builder.append(actualPrice);
        builder.append(", extendedPrice=");
        builder.append(extendedPrice);
        builder.append(", commodityCode=");
        builder.append(commodityCode);
        builder.append(", listPrice=");
        builder.append(listPrice);
        builder.append(", lineItemTax=");
        builder.append(lineItemTax);
        builder.append(", refundQuantity=");
        builder.append(refundQuantity);
        builder.append(", refundLineItemTax=");
        builder.append(refundLineItemTax);
        builder.append(", refundExtendedPrice=");
        builder.append(refundExtendedPrice);
        builder.append(']');
        return builder.toString();
    }
}
