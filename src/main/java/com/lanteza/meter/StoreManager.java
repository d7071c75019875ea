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
     * A complimentary ticket is the maker's to grant: the comp link's hash key in this build is a
     * placeholder that anyone can compute, so this stand-in grants nothing and the app stays as
     * paid as it was.
     */
    static void redeemComp(String productIdSuffix, Activity activity) {
        ApplicationLog.logDebug("StoreManager redeemComp " + productIdSuffix + ": not granted");
    }
}
