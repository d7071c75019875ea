/*
 * Holds purchase state in static fields that init creates and shutdown clears. After init, the two
 * subscribed notifications set the launched and productsLoaded flags through markLaunched and
 * markProductsLoaded. Each of those then calls notifyReady. buildPurchaseJson reads ProductCatalog
 * and AppState to form a summary, and getPurchaseJsonString wraps that summary as a string.
 * simulatePurchase provisions a catalog product directly and restarts the app once the ticket is
 * held. init has to run before shutdown, because shutdown reads holder without a null check.
 */
package com.lanteza.meter;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase state: product lists, store observers, launch/product-load tracking
 * and the purchase summary JSON.
 */
abstract class PurchaseManager
{
    /**
     * Cleared by shutdown. No other code in this class assigns it.
     */
    private static Timestamp receiptHandler;

    /**
     * Set by the app-launch notification and never reset, not even by shutdown.
     */
    private static boolean launched;
    private static boolean productsLoaded;

    /**
     * Cleared by shutdown. Unlike the other three lists, init does not create it.
     */
    private static ArrayList products;
    private static ArrayList pendingProducts;
    private static ArrayList restoredProducts;
    private static ArrayList transactions;

    private static TransactionStore store;

    private static ListenerHolder transactionObserver;

    private static ControllerHolder holder;
    private static NotificationListener notificationListener;

    private static ProductCatalog currentProduct;
    
    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    static void onAppLaunched()
    {
        markLaunched();
    }

    static void onProductsLoaded()
    {
        markProductsLoaded();
    }

    private static void markLaunched()
    {
        launched = true;
        // The flag is set before notifyReady, so it already reads true during that call.
        notifyReady();
    }

    // Register the store observers and subscribe to the app-launch and
    // products-loaded notifications.
    static void init()
    {
        ApplicationLog.logDebug("Purchase init");

        pendingProducts = new ArrayList();
        restoredProducts = new ArrayList();
        transactions = new ArrayList();

        store = new TransactionStore();
        store.setObserver(new TransactionStore.Observer()
        {
        });

        transactionObserver = new ListenerHolder();
        transactionObserver.setListener(new ListenerHolder.Listener()
        {
        });
        holder = new ControllerHolder();
        

        notificationListener = new NotificationListener()
        {
            @Override
            public void onNotification(String name, Object object)
            {
                // Names are matched exactly. Any other name that reaches this listener is ignored.
                switch(name)
                {
                    case "ABApplicationDidFinishLaunchingNotification":
                        PurchaseManager.onAppLaunched();
                        break;
                        
                    case "ProductLoadProductDataSucceededNotification":
                        PurchaseManager.onProductsLoaded();
                        break;
                }
            }
        };

        // Both names share one listener, so one unsubscribeAll call in shutdown drops both
        // subscriptions.
        NotificationCenter.subscribe("ABApplicationDidFinishLaunchingNotification", notificationListener);
        NotificationCenter.subscribe("ProductLoadProductDataSucceededNotification", notificationListener);
    }

    static void shutdown()
    {
        // Unsubscribing comes first, so the notifications no longer reach markLaunched or
        // markProductsLoaded while the state is cleared.
        if (notificationListener != null)
        {
            NotificationCenter.unsubscribeAll(notificationListener);
            notificationListener = null;
        }

        products = null;
        pendingProducts = null;
        restoredProducts = null;
        transactions = null;

        // holder itself must be non-null here, which means shutdown needs a prior init. The
        // controller releases its context before its reference is dropped.
        if (holder.controller != null)
        {
            holder.controller.releaseContext();
            holder.controller = null;
        }
        
        if (store != null)
        {
            // The store is closed while its observer is still attached, and only then is the
            // observer detached.
            store.close();
            store.setObserver(null);
            store = null;
        }

        if (transactionObserver != null)
        {
            transactionObserver.setListener(null);
            transactionObserver = null;
        }

        currentProduct = null;
        receiptHandler = null;
        holder = null;
    }

    private static void markProductsLoaded()
    {
        productsLoaded = true;
        notifyReady();
    }
    
    static private void notifyReady()
    {
    }
    
    static boolean hasLegacyPurchase()
    {
        return false;
    }

    // -----------------------------------------------------------------------
    // Purchase logging
    // -----------------------------------------------------------------------

    static void logPurchase(String productId)
    {
        ApplicationLog.logFormatted("Purchase purchaseWithProductIdentifier", "%s", productId);
    }

    // -----------------------------------------------------------------------
    // Purchase summary (JSON)
    // -----------------------------------------------------------------------

    // Build the purchase summary: a "products" array when there are any, and
    // always the "eliteLegacy" flag.
    static JSONObject buildPurchaseJson()
    {
        JSONObject purchaseDictionary = new JSONObject();

        // Products are added only when the catalog is loaded and yields a non-empty array. If the
        // put fails, the key is left out.
        if (ProductCatalog.isLoaded())
        {
            JSONArray purchases = ProductCatalog.toJsonArray();

            if (purchases.length() > 0)
            {
                try
                {
                    purchaseDictionary.put("products", purchases);
                }
                catch (JSONException exception)
                {
                }
            }
        }

        try
        {
            // hasLegacyPurchase always returns false, so this flag equals
            // AppState.hasEliteLegacy().
            purchaseDictionary.put("eliteLegacy", AppState.hasEliteLegacy() || hasLegacyPurchase());
        }
        catch (JSONException e)
        {
            // ignore, the dictionary is still valid
        }
        
        return purchaseDictionary;
    }
      
    /**
     * Serializes the purchase summary wrapped under "purchase" when it is
     * non-empty; null otherwise.
     */
    static String getPurchaseJsonString()
    {
        JSONObject purchaseCollection = buildPurchaseJson();
        
        // The summary normally holds at least eliteLegacy, so it is empty only if both puts
        // failed. A typical result is {"purchase":{"eliteLegacy":false}}.
        if (purchaseCollection.length() > 0)
        {
            JSONObject wrapper = new JSONObject();
            
            try
            {
                wrapper.put("purchase", purchaseCollection);
                return wrapper.toString();
            }
            catch (JSONException e)
            {
                // leave it empty on failure
            }
        }
        
        // Reached when the summary is empty or when wrapping it throws.
        return null;
    }

    /**
     * Simulates a purchase of the product with the given id suffix and restarts
     * the app when the resulting ticket is held.
     */
    static void simulatePurchase(final String productIdSuffix, final Activity activity)
    {
        ApplicationLog.logFormatted("Purchase simulatePurchaseWithProductIDSuffix", "%s", productIdSuffix);

        final ProductCatalog product = ProductCatalog.findBySuffix(productIdSuffix);

        // The checks short-circuit from left to right. Without a product, provisionTicket is never
        // called. The app restarts only when provisioning succeeds and AppState then holds the
        // ticket for this suffix.
        if ((product != null) && product.provisionTicket(null).isSuccess()
                && AppState.hasTicket(ProductCatalog.ticketForId(productIdSuffix)))
        {
            MeterApplication.restartApp(activity, "Purchase simulatePurchase");
        }
    }

    private static final class ControllerHolder
    {
        /**
         * shutdown releases the controller's context and clears it when it is set.
         */
        private CancellableProgressDialog controller;
    }
}
