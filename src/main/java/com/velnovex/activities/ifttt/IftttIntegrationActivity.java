/*
 * Runs the IFTTT integration screen. It first fetches the current configuration's subscription
 * details from the server. When integration is off, it loads the names of existing plans and asks
 * BillingHelper for a matching SKU, and setUpUi then labels the main button. The main button
 * either opens IftttCategoryActivity, reruns the fetch, or runs gateway, device, network and SKU
 * checks before launching a Play Billing purchase. Purchase results arrive in onPurchaseUpdated,
 * which sends the matching receipt to the server and refetches on success. Fields such as
 * ifTTTFlag, existingPlans and currentProductId are written by the callbacks and read by setUpUi
 * and the click handler.
 */
package com.velnovex.activities.ifttt;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.velnovex.logger.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.velnovex.billing.BillingHelper;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the BillingHelper listener, so SKU and purchase updates arrive in onSkuUpdated and
 * onPurchaseUpdated. It also acts as the YesNoDialog listener, whose negative clicks are routed by
 * request code in onNoClick.
 */
public class IftttIntegrationActivity extends BaseIftttActivity implements BillingHelper.BillingInteractListener, YesNoDialog.OnButtonClickistener {

    @BindView(R.id.btn_next)
    Button btnNext;
    @BindView(R.id.tv_change_ifttt_email)
    TextView tvChangeIftttEmail;
    @BindView(R.id.title_textview)
    AppCompatTextView titleTextview;
    @BindView(R.id.up_button)
    ImageButton upButton;
    @BindView(R.id.tv_manage_subscription)
    TextView tvManageSubscription;
    @BindView(R.id.tv_subscription_time)
    TextView tvSubscriptionTime;
    @BindView(R.id.tv_msg_free_trial)
    TextView tvMsgFreeTrial;

    /**
     * ifTTTFlag stays null until a fetch parses isIftttEnabled; null means unknown and turns the
     * main button into Retry. isManageSubscriptionAvailable is also boxed and stays null until the
     * first successful response, which is why setUpUi checks it for null before unboxing.
     */
    private Boolean ifTTTFlag = null, isManageSubscriptionAvailable;
    /**
     * All three are computed together in fetchIftttFlag from the subscription response.
     * isChildSubscription or isPlanPurchasedByDifferentUser blocks purchase and shows Expired,
     * while isPlanPurchasedPreviousOniOS adds a warning dialog before purchase.
     */
    private boolean isChildSubscription, isPlanPurchasedPreviousOniOS, isPlanPurchasedByDifferentUser;
    /**
     * Product id of the current subscription from the server, empty when none is returned; it is
     * passed to getAvailableSku and used to build the plan name.
     */
    private String currentProductId = "";
    /**
     * Email shown in the change-email prompt; it is filled from the response or the account's
     * email and replaced after a successful update.
     */
    private String iftttEmail = "";
    /**
     * SKU chosen when the billing flow is launched; onPurchaseUpdated matches returned purchases
     * against it, so it must be set before a purchase result can be handled.
     */
    private SkuDetails currentSkuDetails;
    /**
     * Null until getExistingSubscriptionPlans succeeds. setUpUi and the click handler treat null
     * as not yet loaded, while an empty list means loaded with no plans.
     */
    private ArrayList<String> existingPlans;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifttt_integrations);
        ButterKnife.bind(this);
        titleTextview.setText("Integrations");
        // BillingHelper is a shared instance; setting this activity as its listener and adding it
        // as a lifecycle observer lets it follow this activity's lifecycle and report SKU and
        // purchase updates here.
        BillingHelper billingHelper = BillingHelper.getInstance();
        billingHelper.setListener(this);
        getLifecycle().addObserver(billingHelper);
        // Starts the first fetch; when offline it only shows a toast, and onInternetAvailable
        // retries later.
        fetchIftttFlag();
    }

    @Override
    protected void onInternetAvailable() {
        // Refetches only while the flag is unknown, so a regained connection does not repeat a
        // fetch that already succeeded.
        if (ifTTTFlag == null) {
            fetchIftttFlag();
        }
    }

    private void fetchIftttFlag() {
        // Returns before showing progress when offline, leaving ifTTTFlag unchanged.
        if (!ReachabilityManager.sharedInstance().isReady()) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        ConfigurationManager.sharedInstance().fetchSubscriptionDetails(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object model) {
                super.onSuccess(model);
                JSONObject jsonObject = (JSONObject) model;
                try {
                    // getBoolean throws when the key is missing or not a boolean, which skips the
                    // remaining assignments and resets the flag to null in the catch. The other
                    // fields use opt getters and fall back to false or an empty string.
                    ifTTTFlag = jsonObject.getBoolean("isIftttEnabled");
                    isManageSubscriptionAvailable = jsonObject.optBoolean("isManageSubsciptionAvailable");
                    String parentConfigUid = jsonObject.optString("parentConfiguId");
                    String currentConfigUid = ConfigurationManager.sharedInstance().getCurrentConfigUid();
                    currentProductId = jsonObject.optString("productId");
                    // A child subscription needs a product id plus a parent configuration that
                    // differs from the current one. For example, a product set with parent "A" and
                    // current "B" gives true, while an empty product id or parent gives false.
                    isChildSubscription = !TextUtils.isEmpty(currentProductId) && !TextUtils.isEmpty(parentConfigUid) && !currentConfigUid.equals(parentConfigUid);
                    String purchasePlatform = jsonObject.optString("platform");
                    // Same configuration as the parent but a platform other than Google, compared
                    // case-insensitively, counts as bought elsewhere; an empty platform string
                    // also counts.
                    isPlanPurchasedPreviousOniOS = !TextUtils.isEmpty(currentProductId) && !TextUtils.isEmpty(parentConfigUid) && currentConfigUid.equals(parentConfigUid) && !"Google".equalsIgnoreCase(purchasePlatform);

                    String account = AccountManager.sharedInstance().account.uid;
                    String buyerId = jsonObject.optString("buyeruId");
                    // True only when both ids are present and differ; a missing buyer id counts as
                    // the same user.
                    isPlanPurchasedByDifferentUser = !TextUtils.isEmpty(account) && !TextUtils.isEmpty(buyerId) && !account.equals(buyerId);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    ifTTTFlag = null;
                }
                // A null or false flag means integration is not active. Plans are loaded for
                // purchase unless the subscription belongs to another configuration or user, in
                // which case setUpUi is called directly.
                if (ifTTTFlag == null || !ifTTTFlag) {

                    // The progress dialog stays up here; getExistingSubscriptionPlans hides it
                    // when its own request ends.
                    if (!isChildSubscription && !isPlanPurchasedByDifferentUser)
                        getExistingSubscriptionPlans();
                    else {
                        hideProgressDialog();
                        setUpUi();
                    }

                    tvManageSubscription.setVisibility(View.GONE);

                } else {
                    try {
                        btnNext.setText("Next");
                        tvMsgFreeTrial.setVisibility(View.GONE);
                        // For an active integration, falls back to the account email when the
                        // server returned none.
                        iftttEmail = jsonObject.optString("IftttEmail");
                        if (TextUtils.isEmpty(iftttEmail))
                            iftttEmail = AccountManager.sharedInstance().account.emailAddress;
                        tvChangeIftttEmail.setVisibility(View.VISIBLE);
                        if (jsonObject.has("isManageSubsciptionAvailable") && jsonObject.optBoolean("isManageSubsciptionAvailable"))
                            tvManageSubscription.setVisibility(View.VISIBLE);
                        // getString throws when expiryDate is missing, which skips the rest of
                        // this block through the catch; progress is still hidden after it.
                        String expiaryDate = jsonObject.getString("expiryDate");
                        if (!TextUtils.isEmpty(expiaryDate)) {
                            // Parses a local timestamp without a zone and renders it in the
                            // device's default date format.
                            Date expiryDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(expiaryDate);
                            tvSubscriptionTime.setVisibility(View.VISIBLE);
                            boolean isRenew = jsonObject.optBoolean("renew");
                            String planName = "Plan";
                            // The plan name is the last underscore-separated part of the product
                            // id, so "ifttt_monthly" gives "Plan monthly". split returns at least
                            // one element, so an empty id gives "Plan " with nothing after it.
                            String[] planArrayName = currentProductId.split("_");
                            if (planArrayName != null && planArrayName.length > 0) {
                                planName = "Plan " + planArrayName[planArrayName.length - 1];
                            }
                            if (isRenew)
                                tvSubscriptionTime.setText("Subscription " + planName + " will renew on " + SimpleDateFormat.getDateInstance().format(expiryDateTime));
                            else
                                tvSubscriptionTime.setText("Subscription " + planName + " will expire on " + SimpleDateFormat.getDateInstance().format(expiryDateTime));

                        }
                    } catch (JSONException | ParseException ignored) {

                    }
                    hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // On failure the flag keeps its previous value, so setUpUi shows Retry only if no
                // earlier fetch succeeded.
                super.onFailure(e);
                Toast.makeText(IftttIntegrationActivity.this, "Unable to fetch details. Please try again later.", Toast.LENGTH_SHORT).show();
                setUpUi();
                hideProgressDialog();

            }
        });
    }

    /**
     * Loads plan names from the server into existingPlans, then lets setUpUi pick a SKU; on
     * failure existingPlans keeps its previous value.
     */
    private void getExistingSubscriptionPlans() {
        // Hides progress here as well, because fetchIftttFlag may have left it showing before
        // calling this method.
        if (!ReachabilityManager.sharedInstance().isReady()) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            hideProgressDialog();
            return;
        }
        showProgressDialog();
        ConfigurationManager.sharedInstance().getExistingSubscriptionPlans(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object model) {
                super.onSuccess(model);
                JSONArray jsonArray = (JSONArray) model;
                // Replaced with a fresh non-null list even for a null or empty array, so an empty
                // response counts as loaded; entries without PlanName are skipped.
                existingPlans = new ArrayList<>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject != null && jsonObject.has("PlanName"))
                            existingPlans.add(jsonObject.optString("PlanName"));
                    }
                }
                setUpUi();
                hideProgressDialog();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                setUpUi();
                Toast.makeText(IftttIntegrationActivity.this, "Unable to fetch details. Please try again later.", Toast.LENGTH_SHORT).show();
                hideProgressDialog();
            }
        });
    }

    /**
     * Chooses the main button's label and enabled state, and the visibility of the trial and
     * subscription texts, from ifTTTFlag, the ownership flags and the SKU that BillingHelper can
     * match.
     */
    private void setUpUi() {
        if (ifTTTFlag == null) {
            btnNext.setText("Retry");
            tvMsgFreeTrial.setVisibility(View.GONE);
            tvSubscriptionTime.setVisibility(View.GONE);
        } else if (ifTTTFlag) {
            btnNext.setText("Next");
        } else {
            // Asks BillingHelper for a SKU given the existing plan names and current product id; a
            // null result leads to the Retry or Not Available branch below.
            SkuDetails skuDetails = BillingHelper.getInstance().getAvailableSku(existingPlans, currentProductId);
            if (!isChildSubscription && !isPlanPurchasedByDifferentUser) {


                if (skuDetails != null) {

                    // Re-enabled here because the Not Available and Expired branches disable the
                    // button.
                    btnNext.setEnabled(true);
                    String period = getPeriodString(skuDetails);
                    // A known product with manage-subscription available is shown as an expired
                    // plan to re-subscribe to. Otherwise it is offered as a new subscription along
                    // with the trial message.
                    if (isManageSubscriptionAvailable != null && isManageSubscriptionAvailable && !TextUtils.isEmpty(currentProductId)) {
                        btnNext.setText("Re-Subscribe for " + skuDetails.getPrice() + (period != "" ? " / " + period : ""));
                        tvMsgFreeTrial.setVisibility(View.GONE);
                        tvSubscriptionTime.setVisibility(View.VISIBLE);
                        tvSubscriptionTime.setText("Your Plan is expired!");

                    } else {
                        btnNext.setText("Subscribe for " + skuDetails.getPrice() + (period != "" ? " / " + period : ""));
                        tvMsgFreeTrial.setVisibility(View.VISIBLE);
                        tvSubscriptionTime.setVisibility(View.GONE);
                    }
                } else {

                    // Not Available is shown only when plans and SKUs are both loaded and
                    // BillingHelper reports every plan unavailable. Any missing data leaves Retry,
                    // which the click handler uses to reload.
                    if (existingPlans == null || BillingHelper.getInstance().getSkus() == null || !BillingHelper.getInstance().isAllSkuUnAvailable(existingPlans)) {
                        btnNext.setText("Retry");
                        tvMsgFreeTrial.setVisibility(View.GONE);
                        tvSubscriptionTime.setVisibility(View.GONE);
                    } else {
                        btnNext.setText("Not Available");
                        btnNext.setEnabled(false);
                        tvMsgFreeTrial.setVisibility(View.GONE);
                        tvSubscriptionTime.setVisibility(View.GONE);
                    }
                }
            } else {
                // The subscription belongs to another configuration or user, so the button is
                // disabled as Expired.
                btnNext.setText("Expired");
                btnNext.setEnabled(false);
                tvMsgFreeTrial.setVisibility(View.GONE);
                tvSubscriptionTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the subscription period into a label by reading fixed character positions. For "P1M",
     * index 1 gives 1 and index 2 is 'M', so the result is "Month"; "P6M" gives "6 Months" and
     * "P1Y" gives "Year". Any other unit letter yields an empty string, which callers use to drop
     * the " / period" suffix.
     */
    private String getPeriodString(SkuDetails skuDetails) {
        //P1M
        char[] chars = skuDetails.getSubscriptionPeriod().toCharArray();
        // Subtracting '0' turns the digit character into its numeric value.
        int period = chars[1] - '0';
        if (chars[2] == 'M') {
            if (period == 1)
                return "Month";
            else if (period > 1)
                return period + " Months";
        } else if (chars[2] == 'Y') {
            if (period == 1)
                return "Year";
            else if (period > 1)
                return period + " Years";
        }
        return "";
    }


    /**
     * Routes all four clickable views through one handler keyed by view id.
     */
    @OnClick({R.id.btn_next, R.id.tv_change_ifttt_email, R.id.up_button, R.id.tv_manage_subscription})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                // A known flag opens the categories screen or starts the purchase checks; an
                // unknown flag reruns the fetch.
                if (ifTTTFlag != null)
                    if (ifTTTFlag) {
                        Intent intent = new Intent(this, IftttCategoryActivity.class);
                        startActivity(intent);
                    } else {
                        // Checks run in order and stop at the first that fails: gateway
                        // configured, supported device present, network ready, SKUs loaded, plans
                        // loaded. A missing SKU list or plan list starts its reload instead of
                        // purchasing, so the user taps again once it arrives.
                        if (!SocketManager.sharedManager().isGatewayConfigured())
                            YesNoDialog.newInstance("You need to add gateway to use this feature.", "Add Gateway", getString(R.string.alert_button_ok), null).show(getSupportFragmentManager(), null);
                        else if (!isIftttSupportedDevicesAvailable())
                            YesNoDialog.newInstance("You need to add one of these devices to use this feature.\nStrip, MR16, PWM, Wall Washer, Bulb", "Warning!", getString(R.string.alert_button_ok), null).show(getSupportFragmentManager(), null);
                        else if (!ReachabilityManager.sharedInstance().isReady()) {
                            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (BillingHelper.getInstance().getSkus() == null)
                            BillingHelper.getInstance().updateSkus();
                        else if (existingPlans == null)
                            getExistingSubscriptionPlans();
                        else {
                            // A plan bought on another platform for this configuration first shows
                            // a warning with request code 1213; onNoClick starts the purchase for
                            // that code.
                            if (isPlanPurchasedPreviousOniOS)
                                YesNoDialog.newInstance("Looks like you have already purchased subscription from Apple. Before buying please make sure you have deleted that subscription.  Are you sure you want to go ahead?", getString(R.string.warning), getString(R.string.button_cancel), getString(R.string.alert_button_yes), 1213).show(getSupportFragmentManager(), null);
                            else
                                purchasePlan();
                        }
                    }
                else
                    fetchIftttFlag();
                break;
            case R.id.tv_change_ifttt_email:
                // Request code 1214 makes onNoClick open the email input dialog; the listener is
                // set so its clicks reach this activity.
                YesNoDialog yesNoDialog = YesNoDialog.newInstance("We are using " + iftttEmail + " as your meshtek email, which is linked to IFTTT account, If you would like to change please enter below.", "Change Linked IFTTT Email", getString(R.string.button_cancel), getString(R.string.alert_button_ok), 1214);
                yesNoDialog.setListener(this);
                yesNoDialog.show(getSupportFragmentManager(), null);
                break;
            case R.id.up_button:
                onBackPressed();
                break;
            case R.id.tv_manage_subscription:
                // Only reachable when the server reported manage-subscription available for an
                // active integration, since the text is hidden otherwise.
                BillingHelper.getInstance().openPlaystoreAccount(this, currentProductId);
                break;
        }
    }

    /**
     * Returns true as soon as any non-deleted, non-gateway device is an MR16, strip, PWM
     * controller, gen-2 bulb or wall washer. A null configuration, an empty list or no match
     * returns false.
     */
    private boolean isIftttSupportedDevicesAvailable() {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration == null || configuration.allNonDeletedDevicesExceptGateway().size() == 0) {
            return false;
        } else {
            boolean devicesFound = false;
            List<Device> devices = configuration.allNonDeletedDevicesExceptGateway();
            for (Device device : devices) {
                if (device.isMr16())
                    return true;
                else if (device.isStrip())
                    return true;
                else if (device.isPwmController())
                    return true;
                else if (device.isGen2Bulb())
                    return true;
                else if (device.isWallWasher())
                    return true;
            }
            return devicesFound;
        }
    }

    /**
     * Shows an email input dialog built from the password-input layout. Its Set button validates
     * the email, confirms that an account exists for it, then updates the linked IFTTT email on
     * the server.
     */
    private void changeIftttEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.VelnovexLightDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View changeContactPointDialogView = inflater.inflate(R.layout.layout_dialog_input, null);
        builder.setView(changeContactPointDialogView);

        TextView tvTitle = changeContactPointDialogView.findViewById(R.id.tv_enter_password);
        tvTitle.setText("Change Linked IFTTT Email");

        EditText edtSetEmail = changeContactPointDialogView.findViewById(R.id.et_password);
        edtSetEmail.setInputType(InputType.TYPE_CLASS_TEXT);
        edtSetEmail.setHint(R.string.email);

        // add the buttons
        builder.setPositiveButton(R.string.set, null);
        builder.setNegativeButton(R.string.button_cancel, (di, i) -> {
            // user cancelled the dialog
            di.dismiss();
        });

        final AlertDialog dialog = builder.create();
        // The positive button gets its own click listener once the dialog shows, instead of
        // through setPositiveButton, so an empty or invalid email only shows a toast and keeps the
        // dialog open.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String email = edtSetEmail.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(this, "Enter Email", Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, "Enter Valid Email", Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog();
                AccountManager.sharedInstance().checkIfAcountExists(email, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        super.onSuccess(model);
                        JSONObject jsonObject = (JSONObject) model;
                        // Only a response with exists set to true proceeds to the update; a
                        // missing key or false keeps the dialog open with a toast.
                        if (jsonObject.has("exists") && jsonObject.optBoolean("exists")) {
                            ConfigurationManager.sharedInstance().updateIftttLinkedEmail(email, new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object model) {
                                    super.onSuccess(model);
                                    hideProgressDialog();
                                    // iftttEmail changes only after the server accepts the update,
                                    // so the next prompt shows the new address; on failure the
                                    // dialog closes and the old value is kept.
                                    iftttEmail = email;
                                    di.dismiss();
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    super.onFailure(e);
                                    hideProgressDialog();
                                    di.dismiss();
                                }
                            });
                        } else {
                            hideProgressDialog();
                            Toast.makeText(IftttIntegrationActivity.this, "This Email Id does not have a Meshtek account.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        hideProgressDialog();
                        di.dismiss();
                    }
                });

            }
        }));

        dialog.show();
    }

    /**
     * Recomputes the SKU at purchase time and stores it in currentSkuDetails so onPurchaseUpdated
     * can match the result; a null SKU shows a toast and launches nothing.
     */
    private void purchasePlan() {
        currentSkuDetails = BillingHelper.getInstance().getAvailableSku(existingPlans, currentProductId);

        if (currentSkuDetails != null) {

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            // Attaches the account uid and the current configuration uid to the purchase request
            // through the builder.
            builder.setObfuscatedAccountId(AccountManager.sharedInstance().account.uid);
            builder.setObfuscatedProfileId(ConfigurationManager.sharedInstance().getCurrentConfigUid());
            builder.setSkuDetails(currentSkuDetails);
            BillingFlowParams billingFlowParams = builder.build();
            BillingHelper.getInstance().launchBillingFlow(IftttIntegrationActivity.this, billingFlowParams);

        } else {
            Toast.makeText(this, "Unable to load subscription at a moment. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSkuUpdated(List<SkuDetails> skuDetails) {
        // Ignores SKU updates until the subscription fetch has set the flag, since setUpUi needs
        // it to choose a branch.
        if (ifTTTFlag != null)
            setUpUi();
    }

    @Override
    public void onPurchaseUpdated(List<Purchase> purchases) {
        // Acts only when a purchase was started here. The last purchase whose SKU list contains
        // the current SKU supplies the receipt JSON sent for verification.
        if (purchases.size() > 0 && currentSkuDetails != null) {
            showProgressDialog();
            String purchaseDetails = null;
            for (Purchase purchase : purchases) {
                purchase.getSkus();
                for (String sku : purchase.getSkus()) {
                    if (currentSkuDetails.getSku().equals(sku))
                        purchaseDetails = purchase.getOriginalJson();
                }
            }
            if (purchaseDetails != null)
                ConfigurationManager.sharedInstance().verifyGoogleSubscriptionReceipt(purchaseDetails, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        super.onSuccess(model);
                        JSONObject jsonObject = (JSONObject) model;
                        // A response carrying ErrorMessage is shown in a warning dialog; any other
                        // response counts as verified and refetches the subscription details to
                        // refresh the screen.
                        if (jsonObject != null && jsonObject.has("ErrorMessage")) {
                            hideProgressDialog();
                            try {
                                YesNoDialog.newInstance(jsonObject.getString("ErrorMessage"), "Warning", getString(R.string.alert_button_ok), null).show(getSupportFragmentManager(), null);
                            } catch (JSONException e) {
                                Toast.makeText(IftttIntegrationActivity.this, getString(R.string.title_err_unable_to_fetch_network), Toast.LENGTH_SHORT).show();
                            }
                        } else
                            fetchIftttFlag();

                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        Toast.makeText(IftttIntegrationActivity.this, getString(R.string.title_err_unable_to_fetch_network), Toast.LENGTH_SHORT).show();
                        hideProgressDialog();
                    }
                });
        }
    }

    @Override
    public void onYesClick(int requestCode) {

    }

    /**
     * Dispatches negative-button clicks by request code: 1213 continues the purchase after the
     * platform warning, and 1214 opens the email change dialog. Other codes do nothing.
     */
    @Override
    public void onNoClick(int requestCode) {
        if (requestCode == 1213) {
            purchasePlan();
        } else if (requestCode == 1214) {
            changeIftttEmail();
        }
    }
}
