/*
 * Loads the purchasable subscription catalogue once the app has finished launching. It downloads a
 * JSON product list from the API host and builds one instance per entry, indexed by store product
 * id and by id suffix. Then, when AppUtils.useBillingLoader is false, it asks Play Billing for
 * subscription details to fill in each product's offer token and price. Results are announced
 * through EventHub success or failure notifications. Static helpers convert between ticket
 * suffixes and store product ids, export the catalogue as JSON for display, and turn a product
 * into an unlocked feature through provisionTicket.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProductCatalog {
    /**
     * Starts false and becomes true only when Play Billing returns both an offer token and a price
     * for this product.
     */
    private boolean canPurchase = false;

    /**
     * Key into productsBySuffix and ticketsByKey, and the input to toProductId.
     */
    private String idSuffix;
    private String name;
    /**
     * Maps language or locale codes to display text; localizedString picks one entry from it.
     */
    private JSONObject names;
    private String description;
    private JSONObject descriptions;
    /**
     * Set from testPriceString in test mode, and overwritten by the billing price when one is
     * found.
     */
    private String price;
    private int trialDays;
    /**
     * The raw catalogue entry; provisionTicket reads it, so only instances built by loadProducts
     * can be provisioned.
     */
    private JSONObject json;
    private ProductDetails details;
    private String offerToken;

    /**
     * The list and the two maps below are built as locals and assigned together, so readers never
     * see a half-built catalogue.
     */
    private static ArrayList products;
    private static boolean productsLoaded;
    private static ProductLoader billingLoader;
    private static Map productsByKey;
    private static Map productsBySuffix;
    /**
     * Filled only for products that Play Billing made purchasable.
     */
    private static Map detailsById;
    private static String appName;
    private static NotificationListener loadedObserver;
    /**
     * Non-null while a download is in flight; loadProducts uses it as a guard against starting a
     * second request.
     */
    private static HttpConnection loadRequest;
    /**
     * Holds the silent flag of the latest started load, inverted; the response callbacks read it
     * to decide whether to show alerts.
     */
    private static boolean showErrors;

    /**
     * Built lazily by initTickets on the first ticketForId call.
     */
    private static Map ticketsByKey;

    static void init(){
        Logger.logDebug("Product init");
        // Only detailsById is created here; the product maps stay null until the first successful
        // load.
        detailsById = new HashMap();
        appName = AppUtils.getAppName();
        loadedObserver = new NotificationListener() {
            @Override
            public void onNotification(String name, Object param) {
                switch(name) {
                    case "ABApplicationDidFinishLaunchingNotification":
                        loadProducts(true);
                        break;
                }
            }
        };
        EventHub.subscribe("ABApplicationDidFinishLaunchingNotification", loadedObserver);
    }

    static void shutdown(){
        if (loadedObserver != null) {
            EventHub.unsubscribeAll(loadedObserver);
            loadedObserver = null;
        }
        if (billingLoader != null){
            billingLoader.release();
            billingLoader = null;
        }
        if (loadRequest != null){
            loadRequest.cancel();
            loadRequest = null;
        }
        // Cancelling loadRequest above also clears the in-flight guard, so loadProducts can run
        // again after a later init.
        products = null;
        productsBySuffix = null;
        detailsById = null;
        appName = null;
    }

    static void loadProducts(final boolean silent){
        // A load is already running; its callbacks will publish the outcome.
        if (loadRequest != null){
            return;
        }
        if (!AppUtils.isOnline()) {
            // This still reads the previous call's flag, because showErrors is only updated
            // further down.
            if (showErrors) {
                MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
                    @Override
                    void run(MeterActivity activity) {
                        AppUtils.refreshActivity(activity);
                    }
                });
            }
            return;
        }

        // Set before opening the connection so the callbacks see this call's choice.
        showErrors = !silent;
        // The URL carries the API host and the lowercased app name, for example app "Meter" gives
        // app=meter.
        loadRequest = HttpConnection.open(AppUtils.format("https://%s/products/?system=android&app=%s", AppUtils.getApiHost(), AppUtils.getAppName().toLowerCase()), true, new HttpConnection.ConnectionListener() {

            @Override
            void onError(HttpConnection conn, Exception ex) {
                String format = "Product httpConnection";
                if (ex != null) {
                    Logger.logFormatted(format, "exception, %s", ex.toString());
                }else{
                    Logger.logFormatted(format, "didFailWithError, url=%s", conn.getUrlString());
                }

                // The alert includes the exception's message when there is one, and a generic
                // message otherwise.
                if (showErrors){
                    String message = ex != null
                            ? AppUtils.format(AppUtils.getString("LoadAvailablePurchasesFailedMessageFmt"), ex.getLocalizedMessage())
                            : AppUtils.getString("LoadAvailablePurchasesFailedMessage");
                    showAlert(AppUtils.getString("LoadAvailablePurchasesFailedTitle"), message);
                }
                onProductsFailed();
                // Clearing the guard lets a later loadProducts call retry.
                if (loadRequest != null) {
                    loadRequest.cancel();
                    loadRequest = null;
                }
            }

            @Override
            void onFinished(HttpConnection conn) {
                String format = "Product httpConnectionDidFinish";

                int statusCode = conn.getStatusCode();
                String contentType = null;
                if (conn.getHeaders() != null){
                    contentType = (String)conn.getHeaders().get("Content-Type");
                }
                if (contentType == null) {
                    contentType = "";
                }

                // Only these content types are decoded as text; any other body leaves textResponse
                // null and is only logged by length.
                boolean isTextResponse = contentType.startsWith("text/") || contentType.startsWith("application/json") || contentType.startsWith("application/x-www-form-urlencoded");
                byte[] dataResponse = conn.getResponseData();
                int dataLength = dataResponse != null ? dataResponse.length : 0;
                // An empty body also gives a null textResponse.
                String textResponse = dataLength > 0 && isTextResponse ? AppUtils.decodeText(dataResponse) : null;

                if (statusCode == 200){
                    if (contentType.startsWith("application/json")) {
                        JSONArray productsJson = null;
                        try{
                            // A parse failure leaves productsJson null, which takes the failure
                            // path at the loaded check.
                            productsJson = new JSONArray(textResponse);
                        }catch (JSONException e){}

                        // Becomes true whenever the array parsed, even if it held no usable
                        // objects; an empty array still counts as a successful load.
                        boolean loaded = false;
                        if(productsJson != null) {
                            ArrayList products = new ArrayList();
                            Map productsByKey = new HashMap();
                            Map productsBySuffix = new HashMap();

                            for (int i = 0; i < productsJson.length(); i++) {
                                JSONObject json = productsJson.optJSONObject(i);
                                // Entries that are not JSON objects are skipped without failing
                                // the load.
                                if (json != null) {
                                    ProductCatalog product = new ProductCatalog();
                                    String suffix = AppUtils.optStringValue(json, "productIDSuffix");

                                    product.idSuffix = suffix;
                                    try {
                                        product.names = json.getJSONObject("names");
                                    } catch (JSONException e) {
                                    }
                                    // A missing names object leaves names null, and then name is
                                    // null too.
                                    product.name = localizedString(product.names);
                                    try {
                                        product.descriptions = json.getJSONObject("descriptions");
                                    } catch (JSONException e) {
                                    }
                                    product.description = localizedString(product.descriptions);
                                    product.trialDays = json.optInt("trialDays", 0);
                                    product.json = json;
                                    if (AppUtils.isTestMode) {
                                        // Outside test mode, price stays null until billing
                                        // supplies one.
                                        product.price = AppUtils.optStringValue(json, "testPriceString");
                                    }
                                    products.add(product);
                                    productsByKey.put(product.getProductId(), product);
                                    // If two entries share a suffix, the later one replaces the
                                    // earlier one in both maps, but both stay in the list.
                                    productsBySuffix.put(suffix, product);
                                }
                            }
                            ProductCatalog.products = products;
                            ProductCatalog.productsByKey = productsByKey;
                            ProductCatalog.productsBySuffix = productsBySuffix;

                            // With the flag set, billing is skipped and success is announced at
                            // once, so prices come only from test mode and canPurchase stays
                            // false.
                            if (!AppUtils.useBillingLoader) {
                                ArrayList productList = new ArrayList();
                                for (Iterator iter = products.iterator(); iter.hasNext(); ) {
                                    ProductCatalog product = (ProductCatalog) iter.next();
                                    // Every product is queried as a subscription ("subs"), using
                                    // its full store id from getProductId.
                                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product.getProductId()).setProductType("subs").build());
                                }
                                billingLoader = new ProductLoader(MeterApplication.getAppContext());
                                billingLoader.loadDetails(productList, new ProductLoader.LoadListener(){
                                    @Override
                                    void onBillingError(BillingResult billingResult) {
                                        String format = "Product getSkuDetails";
                                        Logger.logFormatted(format, "error, %s", ProductLoader.describeResult(billingResult));
                                        // A billing error announces failure even though the
                                        // catalogue maps were already replaced above.
                                        onProductsFailed();
                                        if (billingLoader != null) {
                                            billingLoader.release();
                                            billingLoader = null;
                                        }
                                    }

                                    @Override
                                    void onDetailsLoaded(){
                                        String format = "Product productDetailsList";
                                        List skuDetailsList = getDetailList();
                                        int size = skuDetailsList.size();
                                        if (size == 1) {
                                            Logger.logPair(format, "1 product");
                                        } else {
                                            Logger.logFormatted(format, "%d products", size);
                                        }

                                        // Clear every flag first, so products that billing no
                                        // longer returns, or returns without a usable offer, end
                                        // up not purchasable.
                                        if (ProductCatalog.products != null) {
                                            for (Iterator i = ProductCatalog.products.iterator(); i.hasNext(); ) {
                                                ProductCatalog product = (ProductCatalog) i.next();
                                                product.canPurchase = false;
                                            }
                                        }

                                        for (Iterator j = skuDetailsList.iterator(); j.hasNext(); ) {
                                            ProductDetails details = (ProductDetails) j.next();
                                            String productId = details.getProductId();
                                            // Store products that are not in the downloaded
                                            // catalogue are ignored.
                                            ProductCatalog product = (ProductCatalog) getProductsByKey().get(productId);
                                            if (product != null) {
                                                ProductDetails.PricingPhase priceInfo = null;
                                                List offers = details.getSubscriptionOfferDetails();
                                                String offerToken = null, price = null;
                                                if (offers != null) {
                                                    // A trial offer is looked for only when the product
                                                    // declares trial days and there is more than one
                                                    // offer. For example, offers A with phases [4.99]
                                                    // and B with phases [0, 4.99] choose B, because B
                                                    // has a phase priced at 0 micros.
                                                    if (offers.size() > 1 && product.trialDays > 0) {
                                                        // Prefer the offer that contains a free (trial) phase
                                                        ProductDetails.SubscriptionOfferDetails offerWithTrial = null;
                                                        // The loop stops at the first offer that contains a
                                                        // free phase.
                                                        for (Iterator i = offers.iterator(); i.hasNext() && offerWithTrial == null; ) {
                                                            ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) i.next();
                                                            ProductDetails.PricingPhases pricings = offer.getPricingPhases();
                                                            List phases = pricings.getPricingPhaseList();
                                                            if (AppUtils.isNotEmpty(phases)) {
                                                                for (Iterator k = phases.iterator(); k.hasNext(); ) {
                                                                    ProductDetails.PricingPhase phase = (ProductDetails.PricingPhase) k.next();
                                                                    long amount = phase.getPriceAmountMicros();
                                                                    if (amount == 0) {
                                                                        offerWithTrial = offer;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // If no offer has a free phase, offerToken and price
                                                        // stay null and the product is not made purchasable.
                                                        if (offerWithTrial != null) {
                                                            offerToken = offerWithTrial.getOfferToken();
                                                            ProductDetails.PricingPhases pricings = offerWithTrial.getPricingPhases();
                                                            List phases = pricings.getPricingPhaseList();
                                                            if (AppUtils.isNotEmpty(phases)) {
                                                                for (Iterator k = phases.iterator(); k.hasNext(); ) {
                                                                    ProductDetails.PricingPhase phase = (ProductDetails.PricingPhase) k.next();
                                                                    long amount = phase.getPriceAmountMicros();
                                                                    // The price shown is the first paid phase after the
                                                                    // trial, for example "$4.99" from phases [0 micros,
                                                                    // 4990000 micros].
                                                                    if (amount > 0) {
                                                                        price = phase.getFormattedPrice();
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // With a single offer, or no trial days, the first
                                                        // offer and its first phase's price are used, even
                                                        // if that phase is free.
                                                        ProductDetails.SubscriptionOfferDetails offer = (ProductDetails.SubscriptionOfferDetails) offers.get(0);
                                                        offerToken = offer.getOfferToken();
                                                        ProductDetails.PricingPhases pricings = offer.getPricingPhases();
                                                        List phases = pricings.getPricingPhaseList();
                                                        if (AppUtils.isNotEmpty(phases)) {
                                                            priceInfo = (ProductDetails.PricingPhase) phases.get(0);
                                                            price = priceInfo.getFormattedPrice();
                                                        }
                                                    }
                                                }
                                                // Both values are needed to make a purchase, so a
                                                // product with only one of them stays not
                                                // purchasable and keeps its earlier price.
                                                if (offerToken != null && price != null) {
                                                    if (detailsById != null) {
                                                        detailsById.put(details.getProductId(), details);
                                                    }
                                                    product.details = details;
                                                    product.canPurchase = true;
                                                    product.offerToken = offerToken;
                                                    product.price = price;
                                                }
                                            }
                                        }
                                        // Success is announced only after every detail has been
                                        // applied, so listeners see the final canPurchase and
                                        // price values.
                                        onProductsLoaded();
                                        if (billingLoader != null) {
                                            // The loader is released after each pass; the next
                                            // loadProducts creates a new one.
                                            billingLoader.release();
                                            billingLoader = null;
                                        }
                                    }
                                });
                            } else {
                                onProductsLoaded();
                            }
                            loaded = true;
                        }
                        // Reached only when the body did not parse as a JSON array.
                        if (!loaded) {
                            Logger.logFormatted(format, "products-android.json failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d", statusCode, conn.getUrlString(), contentType, dataLength);
                            Logger.logFormatted(format, "textResponse, %s", textResponse != null ? textResponse : "");
                            if (showErrors) {
                                // The reason text comes from the status code and any text body.
                                String reason = HttpConnection.describeStatus(statusCode, textResponse);
                                String message = AppUtils.format(AppUtils.getString("LoadAvailablePurchasesFailedMessageFmt"), reason);
                                showAlert(AppUtils.getString("LoadAvailablePurchasesFailedTitle"), message);
                            }
                            onProductsFailed();
                        }
                    }else{
                        // A 200 reply with a non-JSON content type is treated as a failure.
                        Logger.logFormatted(format, "products-android.json failed, status=%d, url=%s, contentType=\"%s\", dataLength=%d", statusCode, conn.getUrlString(), contentType, dataLength);
                        Logger.logFormatted(format, "textResponse, %s", textResponse != null ? textResponse : "");
                        if (showErrors){
                            String reason = HttpConnection.describeStatus(statusCode, textResponse);
                            String message = AppUtils.format(AppUtils.getString("LoadAvailablePurchasesFailedMessageFmt"), reason);
                            showAlert(AppUtils.getString("LoadAvailablePurchasesFailedTitle"), message);
                        }
                        onProductsFailed();
                    }
                    // The guard is cleared here even when billing details are still loading, so a
                    // new download can start before the billing callback arrives.
                    if (loadRequest != null) {
                        loadRequest.cancel();
                        loadRequest = null;
                    }
                }
            }
        });
    }

    private static void notifyLoadFailed(){
        EventHub.publish("ProductLoadProductDataFailedNotification");
    }

    private static void notifyLoadSucceeded(){
        Logger.logLine("Purchase loadProductDataSucceeded");
        // Nothing in this class sets the flag back to false, so isLoaded stays true after the
        // first success, even across shutdown.
        productsLoaded = true;
        EventHub.publish("ProductLoadProductDataSucceededNotification");
    }

    static ProductId ticketForId(String idSuffix){
        if (ticketsByKey == null){
            initTickets();
        }
        // Unknown suffixes map to ProductId.None, which provisionTicket leaves as
        // ProvisionTicketUnsupported.
        return ticketsByKey.containsKey(idSuffix) ? (ProductId) ticketsByKey.get(idSuffix) : ProductId.None;
    }

    private static void initTickets(){
        ticketsByKey = new HashMap();
        ticketsByKey.put("ticket.eliteFromFree", ProductId.EliteFromFree);
        ticketsByKey.put("ticket.eliteFromPro", ProductId.EliteFromPro);
        ticketsByKey.put("ticket.eliteFromElite", ProductId.EliteFromElite);
        ticketsByKey.put("ticket.elite_android", ProductId.EliteAndroid);
        ticketsByKey.put("ticket.elite_android_trial", ProductId.EliteAndroidTrial);
        ticketsByKey.put("ticket.elite_test_android.weeks_1_minutes_5", ProductId.EliteTestAndroidWeeks1Minutes5);
        ticketsByKey.put("ticket.elite_test_android.months_1_minutes_5", ProductId.EliteTestAndroidMonths1Minutes5);
        ticketsByKey.put("ticket.elite_test_android.months_3_minutes_10", ProductId.EliteTestAndroidMonths3Minutes10);
        ticketsByKey.put("ticket.elite_test_android.months_6_minutes_15", ProductId.EliteTestAndroidMonths6Minutes15);
        ticketsByKey.put("ticket.elite_test_android.years_1_minutes_30", ProductId.EliteTestAndroidYears1Minutes30);
    }

    private static String localizedString(JSONObject json){
        // Tries the exact locale, then the supported language, then "en_US", then "en". For
        // example, a locale with no entry but a matching language entry uses the language text.
        // Returns null when json is null or every key is blank.
        String name = null;
        if (json != null){
            name = AppUtils.optStringValue(json, LanguageManager.getLocaleString());
            if (AppUtils.isBlank(name)){
                name = AppUtils.optStringValue(json, LanguageManager.getSupportedLanguage());
                if (AppUtils.isBlank(name)){
                    name = AppUtils.optStringValue(json, "en_US");
                    if (AppUtils.isBlank(name)){
                        name = AppUtils.optStringValue(json, "en");
                    }
                }
            }
        }
        return name;
    }

    static boolean isLoaded(){
        return productsLoaded;
    }

    static ProductCatalog findBySuffix(String suffix){
        return productsBySuffix != null ? (ProductCatalog) productsBySuffix.get(suffix) : null;
    }

    /**
     * For Run, every suffix gets the four-part prefix, so "ticket.elite_android" becomes
     * "com.lanteza.meter.walk.ticket.elite_android". For other sports, the five test tickets map to
     * bare store ids that have neither prefix nor "ticket.".
     */
    static String toProductId(String idSuffix){
        // Depends on the sport type at call time, so the keys in productsByKey reflect the sport
        // that was active during the load.
        if (AppUtils.currentSportType() == SportType.Run){
            return AppUtils.format("%s.%s", "com.lanteza.meter.walk", idSuffix);
        }

        switch(idSuffix){
            case "ticket.elite_test_android.weeks_1_minutes_5": return "elite_test_android.weeks_1_minutes_5";
            case "ticket.elite_test_android.months_1_minutes_5": return "elite_test_android.months_1_minutes_5";
            case "ticket.elite_test_android.months_3_minutes_10": return "elite_test_android.months_3_minutes_10";
            case "ticket.elite_test_android.months_6_minutes_15": return "elite_test_android.months_6_minutes_15";
            case "ticket.elite_test_android.years_1_minutes_30": return "elite_test_android.years_1_minutes_30";
        }
        return AppUtils.format("%s.%s", "com.lanteza.meter.walk", idSuffix);
    }

    static String toTicketId(String productId){
        // These cases undo the bare test ids from toProductId; Run never produces bare ids, so it
        // skips straight to stripping the prefix.
        if (AppUtils.currentSportType() != SportType.Run){
            switch(productId){
                case "elite_test_android.weeks_1_minutes_5": return "ticket.elite_test_android.weeks_1_minutes_5";
                case "elite_test_android.months_1_minutes_5": return "ticket.elite_test_android.months_1_minutes_5";
                case "elite_test_android.months_3_minutes_10": return "ticket.elite_test_android.months_3_minutes_10";
                case "elite_test_android.months_6_minutes_15": return "ticket.elite_test_android.months_6_minutes_15";
                case "elite_test_android.years_1_minutes_30": return "ticket.elite_test_android.years_1_minutes_30";
            }
        }

        // Drop the four-part product id prefix
        String[] productIdParts = AppUtils.split(productId, ".");
        ArrayList suffixParts = new ArrayList();
        // Parts from index 4 on form the suffix: "com.lanteza.meter.walk.ticket.elite_android"
        // splits into six parts, and parts 4 and 5 give "ticket.elite_android", which reverses
        // toProductId.
        for (int i = 4; i < productIdParts.length; i++){
            suffixParts.add(productIdParts[i]);
        }
        return AppUtils.join(suffixParts, ".");
    }

    /**
     * Returns an empty array before any successful load, and blank fields are written as empty
     * strings so each object always has all five keys.
     */
    static JSONArray toJsonArray(){
        JSONArray jsonArray = new JSONArray();

        if (products != null){
            for (Iterator i = products.iterator(); i.hasNext(); ) {
                ProductCatalog p = (ProductCatalog) i.next();
                try{
                    JSONObject json = new JSONObject();
                    String s = p.idSuffix;
                    if (AppUtils.isBlank(s)){
                        s = "";
                    }
                    json.put("productIDSuffix", s);
                    s = p.name;
                    if (AppUtils.isBlank(s)){
                        s = "";
                    }
                    json.put("name", s);
                    s = p.description;
                    if (AppUtils.isBlank(s)){
                        s = "";
                    }
                    json.put("description", s);
                    s = p.price;
                    if (AppUtils.isBlank(s)){
                        s = "";
                    }
                    json.put("price", s);
                    json.put("canPurchase", p.canPurchase);
                    jsonArray.put(json);
                }catch(JSONException e){}
            }
        }

        return jsonArray;
    }

    private static void showAlert(final String title, final String message){
        // The dialog is built inside a posted activity action because these callers have no
        // activity of their own.
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void run(MeterActivity activity) {
                final FadingAlertDialog alert = new FadingAlertDialog(activity);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(AppUtils.getString("OK"));
                alert.show();
            }
        });
    }

    static Map getProductsByKey(){
        // Keys are full store product ids from getProductId; the map is null until the first
        // catalogue download parses.
        return productsByKey;
    }

    static void onProductsLoaded(){
        notifyLoadSucceeded();
    }

    static void onProductsFailed(){
        notifyLoadFailed();
    }

    boolean isCanPurchase() { return canPurchase; }

    String getOfferToken() { return offerToken; }

    ProductDetails getDetails() { return details; }

    String getProductId() { return toProductId(idSuffix); }

    TicketStatus provisionTicket(Timestamp expirationDate) {
        // The default also covers products whose ticket id falls in none of the categories below,
        // including ProductId.None.
        TicketStatus status = TicketStatus.ProvisionTicketUnsupported;

        // Any catalogue entry with a "voice" key is reported as unsupported.
        if (json.has("voice")){
            status = TicketStatus.ProvisionTicketUnsupported;
        }else{
            ProductId productId = ticketForId(idSuffix);
            // Free and Pro upgrades do not expire: they are activated with a zero code, unless
            // that feature is already owned.
            if (AppState.isFromFree(productId)){
                if (AppState.hasFreeFeature()){
                    status = TicketStatus.AlreadyHaveFeature;
                }else{
                    status = AppState.activate(new AppState(productId, (short)0));
                }
            }else
            if (AppState.isFromPro(productId)){
                if (AppState.hasProFeature()){
                    status = TicketStatus.AlreadyHaveFeature;
                }else{
                    status = AppState.activate(new AppState(productId, (short)0));
                }
            }else
            if (AppState.isEliteTimed(productId)){
                // A timed Elite product uses the given expiration date, or now when there is none,
                // plus the product's trial days.
                status = AppState.provisionTimed(productId, expirationDate != null ? expirationDate : Timestamp.now(), trialDays);
            }else
            if (AppState.isElitePeriod(productId)){
                // A period product's end is worked out from the base date and its period; a null
                // result is reported as EliteNoPeriod instead of being activated.
                Timestamp dateTime = AppState.findPeriodEnd(expirationDate != null ? expirationDate : Timestamp.now(), AppState.periodOf(productId));
                if (dateTime == null){
                    status = TicketStatus.EliteNoPeriod;
                }else{
                    status = AppState.activate(new AppState(productId, AppState.toShortCode(dateTime)));
                }
            }
        }

        return status;
    }

    static void release() {
        // Same effect as shutdown, so the catalogue can be loaded again only after init
        // re-subscribes.
        shutdown();
    }
}
