/*
 * Runs the SDK end to end in one JUnit test under Robolectric and prints each result instead of
 * asserting it. Host.start brings up a Backend. The app is authorized and then the user signs in.
 * A collection is created, filled and queried with a price filter, and a cart is saved and read
 * back. The finally block stops the Backend even when a step throws.
 */
package com.intel.example;

import com.intel.Host;
import com.intel.api.Intel;
import com.intel.core.AccessToken;
import com.intel.core.catalog.CatalogAdmin;
import com.intel.core.catalog.CatalogCollection;
import com.intel.core.catalog.CatalogItem;
import com.intel.core.commerce.Cart;
import com.intel.core.commerce.CartItem;
import com.intel.core.filter.Expression;
import com.intel.core.filter.FilterQuery;
import com.intel.stub.Backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK as an app uses it, against the stand-in back end, with Robolectric as the Android host:
 * authorize the app, sign a user in, fill and search a catalog collection, save a cart. Run it with
 * the command in README.md; mvn test does not.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Started outside the try, so the finally block only ever stops a Backend that exists.
        Backend backend = Host.start();
        try {
            // The app token comes first and the user token second; each print pairs the token's
            // type with the SDK's own flag for that step.
            AccessToken app = Host.authorize();
            System.out.println("App authorized: " + app.getAuthenticationType() + ", " + Intel.auth.isAppAuthorized());
            AccessToken user = Host.signIn();
            System.out.println("User signed in: " + user.getAuthenticationType() + ", " + Intel.auth.isLoggedIn(Host.app()));
            System.out.println("User id: " + Intel.user.getDetails().getUserId());

            CatalogAdmin admin = Intel.catalog.getAdmin();
            CatalogCollection books = admin.createCollection(admin.createDataset("shop"), "books", null);
            List<CatalogItem> items = new ArrayList<CatalogItem>();
            // Each pair holds a title and a price as text; Integer.parseInt turns "9" into 9, so
            // the price is stored as a JSON number.
            String[][] titles = {{"Dune", "9"}, {"Emma", "5"}, {"Ulysses", "14"}};
            for (String[] title : titles) {
                items.add(new CatalogItem(new JSONObject().put("title", title[0]).put("price", Integer.parseInt(title[1]))));
            }
            books.uploadItem(items);
            // The id is read from the same object that was passed to uploadItem.
            System.out.println("Uploaded items: " + items.size() + ", first id " + items.get(0).getItemId());

            Expression cheap = new Expression();
            // Of the three prices, 9 and 5 are under 10 and 14 is not, so only Dune and Emma
            // satisfy this expression.
            cheap.setAttrOperValue("price", Expression.Operator.LESS, 10);
            for (CatalogItem item : books.getItems(new FilterQuery(cheap), null, "title", 10, 0).getItems()) {
                System.out.println("Under 10: " + item.getValue());
            }

            Cart cart = new Cart();
            cart.setName("reading");
            CartItem line = new CartItem();
            line.setId(1);
            line.setName("Dune");
            line.setExternalProductCode("dune");
            line.setQuantity(2.0);
            line.setActualPrice(9.0);
            line.setListPrice(9.0);
            cart.addItem(line);
            // The cart is saved first and then fetched again by its id, so the printout shows what
            // was stored rather than the local object.
            cart.save();
            Cart stored = Intel.commerce.getCart(Host.app(), cart.getId());
            System.out.println("Cart " + stored.getId() + ": " + stored.getItems().size() + " line, subtotal " + stored.getSubtotal());
        } finally {
            backend.stop();
        }
    }
}
