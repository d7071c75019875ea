package com.lanteza.meter;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the store's details of the app's products through a Play billing connection, and hands
 * them to a LoadListener on the main thread.
 */
final class ProductLoader {

    abstract static class LoadListener {
        private final List detailList = new ArrayList();

        abstract void onBillingError(BillingResult billingResult);

        abstract void onDetailsLoaded();

        /**
         * The product details of the last load.
         */
        List getDetailList() {
            return detailList;
        }
    }

    /**
     * Hears how a purchase went, on the main thread.
     */
    abstract static class PurchaseCallback {
        abstract void onResult(BillingResult result);
    }

    private static final ArrayList<ProductLoader> loaders = new ArrayList<ProductLoader>();
    private final BillingClient client;
    private LoadListener pending;

    ProductLoader(Context context) {
        client = BillingClient.newBuilder(context).enablePendingPurchases().build();
    }

    /**
     * Each load makes its own connection, so start-up has nothing to prepare.
     */
    static void init() {
    }

    /**
     * Ends every connection; listeners of loads still under way hear nothing more.
     */
    static void release() {
        for (ProductLoader loader : new ArrayList<ProductLoader>(loaders)) {
            loader.dispose();
        }
    }

    void dispose() {
        pending = null;
        client.endConnection();
        loaders.remove(this);
    }

    void loadDetails(List products, final LoadListener listener) {
        pending = listener;
        loaders.add(this);
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (pending != listener) {
                    return;
                }
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onBillingError(result);
                    return;
                }
                client.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> details) {
                        if (pending != listener) {
                            return;
                        }
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            listener.detailList.clear();
                            listener.detailList.addAll(details);
                            listener.onDetailsLoaded();
                        } else {
                            listener.onBillingError(billingResult);
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (pending == listener) {
                    listener.onBillingError(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build());
                }
            }
        });
    }

    /**
     * Starts the store's purchase of product for activity. The callback hears the billing error
     * when the store cannot be reached or the product has no store details; the billing stand-in
     * has no store, so it answers unpaid (BILLING_UNAVAILABLE) and nothing is bought.
     */
    void purchase(final ProductCatalog product, final Activity activity, final PurchaseCallback callback) {
        loaders.add(this);
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && product.getDetails() == null) {
                    result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                            .setDebugMessage(AppUtils.format("no store details for %s", product.getProductId())).build();
                } else if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The store's purchase screen is not part of the billing stand-in.
                    result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                            .setDebugMessage("no store on this device").build();
                }
                callback.onResult(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build());
            }
        });
    }

    /**
     * Tells the user why a purchase failed. A purchase that went through, or one the user
     * cancelled, shows nothing.
     */
    static void showResult(Activity activity, BillingResult result) {
        int code = result.getResponseCode();
        if (activity == null || code == BillingClient.BillingResponseCode.OK || code == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }
        FadingAlertDialog dialog = new FadingAlertDialog(activity);
        if (code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            dialog.setTitle(AppUtils.localizedString("BillingUnavailableTitle"));
            dialog.setMessage(AppUtils.localizedString("BillingUnavailableMessage"));
        } else {
            dialog.setTitle(AppUtils.localizedString("UpgradePurchaseNotAvailable"));
            dialog.setMessage(describeResult(result));
        }
        dialog.setPositiveButton(AppUtils.localizedString("OK"));
        dialog.show();
    }

    static String describeResult(BillingResult billingResult) {
        return AppUtils.format("%d, %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
    }
}
