package com.lanteza.meter;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;

/** Purchases and complimentary tickets that launch links ask for. */
final class StoreManager {

    private StoreManager() {
    }

    /** Starts the store purchase of a catalog product by its store id. */
    static void purchase(String productId) {
        ProductCatalog product = (ProductCatalog) ProductCatalog.getProductsByKey().get(productId);
        if (product != null) {
            final ProductLoader loader = new ProductLoader(AppUtils.appContext);
            loader.purchase(product, null, new ProductLoader.PurchaseCallback() {
                @Override
                void onResult(BillingResult result) {
                    loader.dispose();
                }
            });
        }
    }

    /**
     * Provisions the complimentary ticket of a product, by its id suffix, and restarts the app
     * once the ticket is held. Callers check the comp link's hash first.
     */
    static void redeemComp(String productIdSuffix, Activity activity) {
        ProductCatalog product = ProductCatalog.findBySuffix(productIdSuffix);
        if (product != null && product.provisionTicket(null).isSuccess()) {
            MeterApplication.restartApp(activity, "StoreManager redeemComp");
        }
    }
}
