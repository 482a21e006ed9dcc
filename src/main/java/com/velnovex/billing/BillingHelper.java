/*
 * A lazily created singleton that wraps one Play Billing client for subscriptions, driven by the
 * lifecycle it observes. On ON_CREATE it starts connecting. When setup succeeds, it queries
 * subscription details for the fixed list of product IDs and also reads the subscriptions already
 * owned. Loaded details go to the listener through onSkuUpdated, and purchases from the billing
 * flow go through onPurchaseUpdated. On ON_DESTROY a connected client is ended and replaced with a
 * new unconnected one. Helper methods pick the first product ID missing from a caller's list and
 * open the store's subscription page.
 */
package com.velnovex.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.velnovex.logger.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.velnovex.VelnovexApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements three callback interfaces, so this one object receives lifecycle events, purchase
 * results and connection state.
 */
public class BillingHelper implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    public final static String TAG = "BillingHelper";
    /**
     * The order matters: getAvailableSku and isAllSkuUnAvailable scan from the first entry, so
     * earlier IDs are preferred. The whole array is what updateSkus asks details for.
     */
    private final String[] skusList = {"blueroots.iap.plan_1",
                    "blueroots.iap.plan_2",
                    "blueroots.iap.plan_3",
                    "blueroots.iap.plan_4",
                    "blueroots.iap.plan_5",
                    "blueroots.iap.plan_6",
                    "blueroots.iap.plan_7",
                    "blueroots.iap.plan_8",
                    "blueroots.iap.plan_9",
                    "blueroots.iap.plan_10",
                    "blueroots.iap.plan_11",
                    "blueroots.iap.plan_12",
                    "blueroots.iap.plan_13",
                    "blueroots.iap.plan_14",
                    "blueroots.iap.plan_15",
                    "blueroots.iap.plan_16",
                    "blueroots.iap.plan_17",
                    "blueroots.iap.plan_18",
                    "blueroots.iap.plan_19",
                    "blueroots.iap.plan_20",
                    "blueroots.iap.plan_21",
                    "blueroots.iap.plan_22",
                    "blueroots.iap.plan_23",
                    "blueroots.iap.plan_24",
                    "blueroots.iap.plan_25",
                    "blueroots.iap.plan_26",
                    "blueroots.iap.plan_27",
                    "blueroots.iap.plan_28",
                    "blueroots.iap.plan_29",
                    "blueroots.iap.plan_30",
                    "blueroots.iap.plan_31",
                    "blueroots.iap.plan_32",
                    "blueroots.iap.plan_33",
                    "blueroots.iap.plan_34",
                    "blueroots.iap.plan_35",
                    "blueroots.iap.plan_36",
                    "blueroots.iap.plan_37",
                    "blueroots.iap.plan_38",
                    "blueroots.iap.plan_39",
                    "blueroots.iap.plan_40",
                    "blueroots.iap.plan_41",
                    "blueroots.iap.plan_42",
                    "blueroots.iap.plan_43",
                    "blueroots.iap.plan_44",
                    "blueroots.iap.plan_45",
                    "blueroots.iap.plan_46",
                    "blueroots.iap.plan_47",
                    "blueroots.iap.plan_48",
                    "blueroots.iap.plan_49",
                    "blueroots.iap.plan_50"};


    /**
     * The one shared instance, created by the first getInstance call and kept for the process
     * lifetime.
     */
    private static BillingHelper instance;
    /**
     * destroy replaces this field with a new client, so other code must not hold on to an old
     * reference.
     */
    private BillingClient billingClient;
    /**
     * Null until the first details query returns a non-null list. A later null list keeps the
     * previous value.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Only one listener is held; setListener replaces it. updateSkus calls it without a null
     * check.
     */
    private BillingInteractListener mListener;

    public final static BillingHelper getInstance() {
        if (instance == null) {
            instance = new BillingHelper();
        }
        return instance;
    }

    public void setListener(BillingInteractListener listener) {
        mListener = listener;
    }

    /**
     * Builds the client without connecting; the connection starts only in create.
     */
    private BillingHelper() {
        billingClient = createBillingClient();
    }

    /**
     * Routes every purchase result to this object's onPurchasesUpdated. Enabling pending purchases
     * lets purchases that finish later still be reported.
     */
    private BillingClient createBillingClient() {
        BillingClient.Builder build = BillingClient.newBuilder(VelnovexApp.sharedInstance());
        build.enablePendingPurchases();
        build.setListener(this);
        return build.build();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create()
    {
        // Skips connecting when already connected. The outcome of startConnection arrives later in
        // onBillingSetupFinished.
        if(!billingClient.isReady()){
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy(){
        // Only a connected client is ended and rebuilt; a client that never connected is kept. The
        // new client connects on the next ON_CREATE.
        if(billingClient.isReady()){
            Log.d(TAG, "BillingClient can only be used once -- closing and resetting");
            billingClient.endConnection();
            billingClient = createBillingClient();
        }
    }

    /**
     * Returns null until the first details query delivers a list.
     */
    public List<SkuDetails> getSkus() { return skuDetailsList; }

    /**
     * If skuExist has loaded details, those win. With a null or empty list it returns the first
     * ID's details. Otherwise it returns the first ID not in existingSkus: for a list of the first
     * and second IDs, the third ID's details come back. It returns null when all IDs are taken or
     * the chosen ID's details have not loaded.
     */
    public SkuDetails getAvailableSku(List<String> existingSkus, String skuExist){
        if(skuExist != null){
            SkuDetails skuDetails = getSkuDetailsForSku(skuExist);
            if (skuDetails != null) return skuDetails;
        }
        if (existingSkus == null || existingSkus.size() <= 0)  return getSkuDetailsForSku(this.skusList[0]);

        for(String sku :skusList){
            if (!existingSkus.contains(sku)){
                return getSkuDetailsForSku(sku);
            }
        }

        return null;
    }


    /**
     * Linear search that returns the first entry whose ID equals sku. It returns null for a null
     * sku, before details load, or when nothing matches.
     */
    public SkuDetails getSkuDetailsForSku(String sku){
        SkuDetails result = null;
        if (sku == null || skuDetailsList == null) return null;
        for(SkuDetails details: skuDetailsList){
            if(details.getSku().equals(sku)){
                result = details;
                break;
            }
        }
        return result;
    }

    /**
     * For a non-empty list, it returns false at the first fixed ID missing from the list and true
     * once all of them are found. Extra entries in the list make no difference.
     */
    public boolean isAllSkuUnAvailable(ArrayList<String> existingSkus){
        boolean result = false;
        if (existingSkus == null || existingSkus.size() <= 0) return true;

        for(String sku :skusList){
            if (!existingSkus.contains(sku)){
                return result;
            }
        }
        result = true;
        return result;
    }
    @Override
    public void onBillingServiceDisconnected() {
        // Reconnects at once with the same client; the result again goes to
        // onBillingSetupFinished, which re-queries everything.
        billingClient.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        int responseCode = result.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished:$responseCode");

        // Any other response code is only logged, and no retry is made from here.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            updateSkus();
            List<Purchase> purchases = checkExistingSubscriptions();
            // Passing true means the owned subscriptions found at startup are only logged, not
            // sent to the listener.
            handlePurchases(purchases, true);

        }
    }

    /**
     * The listener is called only when purchases is non-null and isExisting is false. It receives
     * the original list, not the copy.
     */
    private void handlePurchases(List<Purchase> purchases, boolean isExisting){
        ArrayList<Purchase> purchaseList = new ArrayList<>();
        if (purchases != null) {
            for(Purchase purchase :purchases){
                purchaseList.add(purchase);
                Log.i(TAG,"Purchase:: ${purchase.originalJson}" + purchase.getOriginalJson());
            }

            Log.i(TAG, "isexist:$isExisting");

            if(!isExisting && mListener != null) {
                mListener.onPurchaseUpdated(purchases);
            }
        }
    }

    public void updateSkus(){
        Log.i(TAG,"querying sku");
        // Asks for subscription-type details for every fixed ID. The callback runs later, and the
        // listener is notified whatever the result code, receiving the previous list (or null) if
        // this query returned none.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(this.skusList)).setType(BillingClient.SkuType.SUBS).build(), (result, list) -> {
            if (list != null) {
                skuDetailsList = list;
            }

            //Notify sku details updated
            mListener.onSkuUpdated(skuDetailsList);

        });
    }

    /**
     * Reads owned subscriptions synchronously from the client. The list it returns can be null,
     * which handlePurchases accepts.
     */
    private List<Purchase> checkExistingSubscriptions(){
        Log.i(TAG, "checkExisting");
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return result.getPurchasesList();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated, response code$responseCode");
        switch (responseCode){
            case BillingClient.BillingResponseCode.OK:
                // Both branches end in handlePurchases, and a null list there produces no listener
                // call.
                if(purchases == null){
                    Log.d(TAG, "Purchase update: No purchases");
                    handlePurchases(null, false);
                }else {
                    handlePurchases(purchases,false);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "Purchase list:" + purchases);

                // The callback's list is not used here. Owned subscriptions are re-read and
                // forwarded as an update, so the listener still learns about the owned item.
                List<Purchase> purchaseList = checkExistingSubscriptions();
                handlePurchases(purchaseList,false);


                Log.i(TAG, "The user already owns this item");
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                break;
            default:
                Log.e(TAG, "See error code in BillingClient.BillingResponse: " + responseCode);
        }
    }

    /**
     * The returned code only says whether the purchase screen launched. The purchase outcome
     * arrives separately in onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity a, BillingFlowParams params){
        Log.i(TAG,"Launching billing flow");

        if(!billingClient.isReady()){
            Log.e(TAG, "BillingClient is not ready to start billing flow");
        }
        BillingResult result = billingClient.launchBillingFlow(a, params);
        int responseCode = result.getResponseCode();
        Log.d(TAG, "Launch Billing Flow Response Code: $responseCode");

        return responseCode;
    }

    /**
     * Opens the store's subscription management page for the given sku and this package. If no
     * activity can handle the link, the exception is swallowed and nothing happens.
     */
    public void openPlaystoreAccount(Context context, String sku)
    {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=com.velnovex.blueroots")));
        }catch (ActivityNotFoundException e){
        }
    }

    /**
     * onSkuUpdated fires after each details query. onPurchaseUpdated fires for new or
     * already-owned purchases, not for those found at setup.
     */
    public interface BillingInteractListener {
        void onSkuUpdated(List<SkuDetails> currentSkuDetails);
        void onPurchaseUpdated(List<Purchase> purchases);
    }
}
