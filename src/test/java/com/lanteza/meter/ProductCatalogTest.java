/*
 * Tests, under Robolectric, how the product list from the app's server is combined with store
 * details into what the upgrade page receives. Each test starts the app with a server offering one
 * product and subscribes a listener to both load notifications. It then triggers a load and waits
 * until either notification is heard. The first test runs with no store details and expects the
 * product to be unbuyable. The second installs store details for the same product id, then checks
 * the reported name, price and buyability, and that a purchase command leaves elite off.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import meterserver.MeterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The products on offer, as the app's server lists them and the store prices them, and as the
 * upgrade page is told of them. The billing stand-in has no store: nothing can be bought and the
 * app stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class ProductCatalogTest {
    private MeterServer server;
    private final List<String> heard = new ArrayList<>();
    /**
     * Only notification names are kept, and the waits below just check that the list is non-empty.
     */
    private final NotificationListener listener = (name, info) -> heard.add(name);

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
        // Drops a product load that an app started earlier in this JVM left in flight.
        ProductCatalog.shutdown();
        server.setProducts("[{\"productIDSuffix\":\"ticket.elite_android\",\"names\":{\"en\":\"Elite\"},"
                + "\"descriptions\":{\"en\":\"Every feature\"},\"trialDays\":0}]");
        // Both outcomes are subscribed so that each wait ends whether the load succeeds or fails.
        EventHub.subscribe("ProductLoadProductDataSucceededNotification", listener);
        EventHub.subscribe("ProductLoadProductDataFailedNotification", listener);
    }

    @After
    public void stop() {
        // The hub is reached through static calls, so the listener is removed here or it would
        // keep receiving events after this test.
        EventHub.unsubscribeAll(listener);
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void productsOnOfferAreNotForSaleWithoutAStore() throws Exception {
        ProductCatalog.loadProducts(true);
        ExchangeFixture.await(() -> !heard.isEmpty());

        // The full id is "com.lanteza.meter.walk." joined to the suffix the server listed, so
        // "ticket.elite_android" becomes "com.lanteza.meter.walk.ticket.elite_android".
        assertEquals("com.lanteza.meter.walk.ticket.elite_android", ProductCatalog.findBySuffix("ticket.elite_android").getProductId());
        assertFalse(ProductCatalog.findBySuffix("ticket.elite_android").isCanPurchase());
        assertFalse(AppState.isElite());
    }

    @Test
    public void productsTheStoreOffersAreForSaleYetBuyingLeavesTheAppUnpaid() throws Exception {
        // The store entry uses the same full id the first test expects for the server's product,
        // with one yearly ("P1Y") offer priced "4,99 €".
        BillingClient.setTestProductDetails(List.of(new ProductDetails("com.lanteza.meter.walk.ticket.elite_android", "subs", "Elite",
                List.of(new ProductDetails.SubscriptionOfferDetails("offer", List.of(new ProductDetails.PricingPhase(4990000, "4,99 €", "EUR", "P1Y")))))));
        try {
            ProductCatalog.loadProducts(true);
            ExchangeFixture.await(() -> !heard.isEmpty());
            JSONObject product = new JSONObject(PurchaseManager.getPurchaseJsonString()).getJSONObject("purchase")
                    .getJSONArray("products").getJSONObject(0);
            assertEquals("Elite", product.getString("name"));
            // The page receives the pricing phase's formatted string exactly as given.
            assertEquals("4,99 €", product.getString("price"));
            assertTrue(product.getBoolean("canPurchase"));

            // The upgrade page's buy button sends this command.
            MeterApplication.processLaunchQuery("appCmdPurchase=ticket.elite_android", Feature.Elite, null, new ProductLoader(RuntimeEnvironment.getApplication()));
            ExchangeFixture.idle(2);
            assertFalse(AppState.isElite());
        } finally {
            // Done in finally so that a failed assertion still clears the store details before the
            // next test.
            BillingClient.setTestProductDetails(null);
        }
    }
}
