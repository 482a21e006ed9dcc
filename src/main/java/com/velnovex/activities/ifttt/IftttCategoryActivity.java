/*
 * Walks the IFTTT catalogue in three levels on one RecyclerView, swapping the adapter, layout
 * manager and title as the user drills down. onCreate shows the empty category level, then
 * checkSubscription asks the backend. Only a positive answer leads to load, whose callback fills
 * the matching adapter and calls showLevel. Each parsed model is mapped to its source JSON in
 * sources, so idOf can find the id for the next request and setApplet can rebuild a row. level,
 * counts, titles and applets form shared state read by showLevel, onBackPressed and
 * onInternetAvailable.
 */
package com.velnovex.activities.ifttt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.google.gson.Gson;
import com.velnovex.adapters.IftttAppletAdapter;
import com.velnovex.adapters.IftttCategoryAdapter;
import com.velnovex.adapters.IftttServiceAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.IftttManager;
import com.velnovex.data.models.IftttApplet;
import com.velnovex.data.models.IftttCategory;
import com.velnovex.data.models.IftttService;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.AppHelper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IFTTT catalogue of the current configuration: categories, then a category's services, then a
 * service's applets, which can be enabled or disabled. Back steps up one level. The screen opens
 * only while the backend reports the IFTTT subscription enabled; otherwise it closes.
 */
public class IftttCategoryActivity extends BaseIftttActivity implements IftttCategoryAdapter.IftttCategoryInteractListener,
        IftttServiceAdapter.IftttServiceInteractListener, IftttAppletAdapter.IftttAppletsInteractListener {

    /**
     * These are indices into counts and titles, and back moves level down by one.
     */
    private static final int LEVEL_CATEGORIES = 0, LEVEL_SERVICES = 1, LEVEL_APPLETS = 2;

    private final Gson gson = new Gson();
    /** The JSON each item was read from. The models don't keep ids, and the next request needs one. */
    private final Map<Object, JSONObject> sources = new IdentityHashMap<>();

    private RecyclerView recyclerView;
    private TextView titleTextView, emptyTextView;
    private final IftttCategoryAdapter categoryAdapter = new IftttCategoryAdapter(this);
    private final IftttServiceAdapter serviceAdapter = new IftttServiceAdapter(this);
    private final IftttAppletAdapter appletAdapter = new IftttAppletAdapter(this);
    /**
     * Holds the item count per level from its last load. A 0 means either nothing was loaded yet
     * or the backend returned no items, and once subscribed is true showLevel reports both cases
     * as empty.
     */
    private final int[] counts = new int[3];
    /**
     * Holds the title per level: the category screen's fixed string, then the name of the category
     * or service last tapped.
     */
    private final String[] titles = new String[3];
    /**
     * The applets currently shown, kept so setApplet can find a row's index and replace that row.
     */
    private List<IftttApplet> applets = new ArrayList<>();
    private int level = LEVEL_CATEGORIES;
    /**
     * Set only by the subscription answer; until it is true, a reconnect rechecks the subscription
     * instead of loading.
     */
    private boolean subscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ifttt_category);
        titleTextView = findViewById(R.id.title_textview);
        emptyTextView = findViewById(R.id.tv_empty);
        recyclerView = findViewById(R.id.recyclerview);
        findViewById(R.id.up_button).setOnClickListener(view -> onBackPressed());
        titles[LEVEL_CATEGORIES] = getString(R.string.title_activity_ifttt_details);
        // Shown before the check so the list already has an adapter; with subscribed still false,
        // the empty text stays hidden.
        showLevel(LEVEL_CATEGORIES);
        checkSubscription();
    }

    @Override
    protected void onInternetAvailable() {
        // On reconnect this retries the subscription check if it never succeeded, or reloads the
        // categories if they are still empty while that level is shown, for example after a load
        // refused while offline.
        if (!subscribed) {
            checkSubscription();
        } else if (level == LEVEL_CATEGORIES && counts[LEVEL_CATEGORIES] == 0) {
            load(LEVEL_CATEGORIES, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back one level, for example from applets (2) to services (1), without reloading,
        // because the services adapter still holds its rows; only at level 0 does back close the
        // screen.
        if (level > LEVEL_CATEGORIES) {
            showLevel(level - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The catalogue is shown only when the backend reports "isIftttEnabled" true for the current
     * configuration. Any other answer closes the screen; with no connection it waits for one.
     */
    private void checkSubscription() {
        // When offline nothing is requested and the screen stays open; onInternetAvailable repeats
        // the check later.
        if (!ReachabilityManager.sharedInstance().isReady()) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        ConfigurationManager.sharedInstance().fetchSubscriptionDetails(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object model) {
                hideProgressDialog();
                // An answer that is not a JSONObject, or one missing the key, counts as not
                // subscribed, because optBoolean defaults to false.
                subscribed = model instanceof JSONObject && ((JSONObject) model).optBoolean("isIftttEnabled");
                if (subscribed) {
                    load(LEVEL_CATEGORIES, null);
                } else {
                    Toast.makeText(IftttCategoryActivity.this, "IFTTT needs an active subscription.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Toast.makeText(IftttCategoryActivity.this, "Unable to fetch details. Please try again later.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Requests one level: the categories, a category's services or a service's applets, and shows
     * it once it arrives.
     */
    private void load(final int target, String id) {
        if (!ReachabilityManager.sharedInstance().isReady()) {
            Toast.makeText(this, R.string.msg_no_internet, Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        ServiceAgentCallback callback = new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object model) {
                hideProgressDialog();
                // Any answer other than a JSONArray is treated as an empty list, which gives a
                // count of 0 and the empty message.
                JSONArray array = model instanceof JSONArray ? (JSONArray) model : new JSONArray();
                if (target == LEVEL_CATEGORIES) {
                    List<IftttCategory> categories = read(array, IftttCategory.class);
                    counts[target] = categories.size();
                    categoryAdapter.addCategories(categories);
                } else if (target == LEVEL_SERVICES) {
                    List<IftttService> services = read(array, IftttService.class);
                    counts[target] = services.size();
                    serviceAdapter.addServices(services);
                } else {
                    applets = read(array, IftttApplet.class);
                    counts[target] = applets.size();
                    appletAdapter.addApplets(applets);
                }
                // The level switches only when data arrives, so a failed request leaves the user
                // on the current level.
                showLevel(target);
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Log.e(LOG_TAG, "IFTTT request failed: " + e);
                Toast.makeText(IftttCategoryActivity.this, R.string.title_err_unable_to_fetch_network, Toast.LENGTH_SHORT).show();
            }
        };
        if (target == LEVEL_CATEGORIES) {
            IftttManager.sharedInstance().getIftttCategories(callback);
        } else if (target == LEVEL_SERVICES) {
            IftttManager.sharedInstance().getIftttServices(id, callback);
        } else {
            IftttManager.sharedInstance().getIftttApplets(id, callback);
        }
    }

    /**
     * Parses each object entry with Gson and records its source, skipping non-object entries; for
     * example [{...}, 5, null] yields one item.
     */
    private <T> List<T> read(JSONArray array, Class<T> type) {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                T item = gson.fromJson(json.toString(), type);
                // The key is the parsed instance itself, and the map compares keys by reference.
                // So only the exact objects held by the adapters and by applets can be looked up
                // later, even if two models have equal fields.
                sources.put(item, json);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * The id the backend gave the item: "id", "uid", "service_id" or "categoryId", first found.
     */
    private String idOf(Object item) {
        JSONObject json = sources.get(item);
        if (json != null) {
            // The keys are checked in this order, and a present but empty value is skipped; for
            // example {"id":"","uid":"a1"} gives "a1".
            for (String key : new String[]{"id", "uid", "service_id", "categoryId"}) {
                if (!TextUtils.isEmpty(json.optString(key))) {
                    return json.optString(key);
                }
            }
        }
        // Also returns null for an item that read did not create, since such an item has no entry
        // in sources.
        return null;
    }

    private void showLevel(int target) {
        level = target;
        // Applets are listed one per row, while categories and services use a two-column grid; a
        // new layout manager is created on every switch.
        recyclerView.setLayoutManager(target == LEVEL_APPLETS ? new LinearLayoutManager(this) : new GridLayoutManager(this, 2));
        recyclerView.setAdapter(target == LEVEL_CATEGORIES ? categoryAdapter : target == LEVEL_SERVICES ? serviceAdapter : appletAdapter);
        titleTextView.setText(titles[target]);
        // The empty text appears only once the subscription is confirmed, so the initial category
        // level is blank rather than showing the empty message.
        emptyTextView.setVisibility(subscribed && counts[target] == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClickCategory(IftttCategory iftttCategory) {
        // The title is stored now and shown by showLevel when the services arrive.
        titles[LEVEL_SERVICES] = iftttCategory.getCategoryName();
        load(LEVEL_SERVICES, idOf(iftttCategory));
    }

    @Override
    public void onClickService(IftttService service) {
        titles[LEVEL_APPLETS] = service.getServiceName();
        load(LEVEL_APPLETS, idOf(service));
    }

    /**
     * An applet never enabled is enabled here. An enabled one ("Configure") opens its IFTTT page.
     */
    @Override
    public void onClickActivate(IftttApplet iftttApplet) {
        // A status of "enabled" opens the url from the applet's JSON, falling back to the fixed
        // IFTTT page when the url is empty or absent; any other status enables the applet.
        if ("enabled".equals(iftttApplet.getUserStatus())) {
            JSONObject json = sources.get(iftttApplet);
            String url = json != null ? json.optString("url") : null;
            AppHelper.openWeb(this, TextUtils.isEmpty(url) ? "https://ifttt.com/velnovex" : url);
        } else {
            setApplet(iftttApplet, true);
        }
    }

    @Override
    public void onclickEnable(IftttApplet iftttApplet) {
        setApplet(iftttApplet, true);
    }

    @Override
    public void onclickDisable(IftttApplet iftttApplet) {
        setApplet(iftttApplet, false);
    }

    /**
     * Sends the change to the backend. On success the row shows the status the backend answered
     * with, or the requested one if it names none.
     */
    private void setApplet(final IftttApplet applet, final boolean enable) {
        final String id = idOf(applet);
        // Without an id no request can be made, so that case shows the generic fetch error instead
        // of the offline message.
        if (id == null || !ReachabilityManager.sharedInstance().isReady()) {
            Toast.makeText(this, id == null ? getString(R.string.title_err_unable_to_fetch_network) : getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        ServiceAgentCallback callback = new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object model) {
                hideProgressDialog();
                JSONObject answer = model instanceof JSONObject ? (JSONObject) model : new JSONObject();
                // Prefers user_status, then userStatus, then the requested state; for example,
                // enabling with an answer of {} stores "enabled".
                String status = answer.optString("user_status", answer.optString("userStatus", enable ? "enabled" : "disabled"));
                JSONObject json = sources.get(applet);
                // If indexOf returns -1, for instance because the list was reloaded in the
                // meantime, only the stored JSON is updated.
                int index = applets.indexOf(applet);
                try {
                    // Writing into the stored JSON keeps the new status for the next rebuild and
                    // for the check in onClickActivate.
                    json.put("user_status", status);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
                if (index >= 0) {
                    // A fresh model is parsed from the updated JSON and registered in sources, so
                    // later taps on the new row still resolve its id.
                    IftttApplet updated = gson.fromJson(json.toString(), IftttApplet.class);
                    sources.put(updated, json);
                    applets.set(index, updated);
                    // The whole list, including the replaced row, is passed to the adapter again.
                    appletAdapter.addApplets(applets);
                }
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Log.e(LOG_TAG, "IFTTT applet " + id + " change failed: " + e);
                Toast.makeText(IftttCategoryActivity.this, R.string.title_err_unable_to_fetch_network, Toast.LENGTH_SHORT).show();
            }
        };
        // Both endpoints share one callback; enable changes only the endpoint called and the
        // fallback status.
        if (enable) {
            IftttManager.sharedInstance().enableIftttApplets(id, callback);
        } else {
            IftttManager.sharedInstance().disableIftttApplets(id, callback);
        }
    }
}
