/*
 * Wraps a Cart in a JSON object under the key "data", the envelope that Cart.save sends as its
 * request body. objectToJson and getJson build the same envelope, as an object and as text;
 * jsonToObject unwraps "data" into the held cart, which it shares with the caller rather than
 * copying.
 */
package com.intel.core.commerce;

import com.intel.util.JSONable;

import org.json.JSONException;
import org.json.JSONObject;

public class CartDataRequest implements JSONable {


  private Cart data;

  public CartDataRequest() {
    data = new Cart();
  }

  public CartDataRequest(Cart cart) {
    data = cart;
  }

  public Cart getData() {
    return data;
  }

  public void setData(Cart data) {
    this.data = data;
  }

  /**
   * Throws JSONException when the incoming object has no "data" object, because getJSONObject is
   * used rather than an optional lookup.
   */
  public void jsonToObject(JSONObject cartJson) throws JSONException {
    this.data.jsonToObject(cartJson.getJSONObject("data"));
  }

  public JSONObject objectToJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("data", this.data.objectToJson());
    return obj;
  }

  public String getJson() throws JSONException {
    JSONObject obj = new JSONObject();
    obj.put("data", this.data.objectToJson());
    return obj.toString();
  }

}
