/*
 * Assembles the rows for each "More" page from BaseMoreItem subclasses and the private
 * ScreenMoreItem. getRootItems reads the gateway state once and adds or leaves out the gateway
 * rows from it. getHomeMoreItems gives the account page. getItemsFor maps a parent id to its
 * nested rows. The order of adds is the display order, which is not the numeric order of the ids.
 * Rows without a string resource pass 0 and override getText to supply their label.
 */
package com.velnovex.models.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.AccountActivity;
import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.activities.KnowledgeBaseActivity;
import com.velnovex.activities.NetworkActivity;
import com.velnovex.activities.RestoreLightsActivity;
import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.activities.VirtualGroupActivity;
import com.velnovex.activities.ifttt.IftttIntegrationActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.managers.SqsPollManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of the "More" lists. The lists are built anew on each call, so they follow the
 * current network (gateway rows only appear when the network has a gateway) and toggle states.
 * Ids 12 to 14 need a signed-in user (see MoreAdapter); a row whose id has a list of its own opens
 * it in MoreActivity, where getItemsFor(id) supplies the rows.
 */
public class MoreItemsFactory {

    public static final int ID_USER_INFO = 12;
    public static final int ID_NETWORK = 13;
    public static final int ID_ACCOUNTS = 14;
    public static final int ID_SUPPORT = 40;
    /**
     * The "Add devices" chooser opened from the dashboard.
     */
    public static final int ID_ADD_DEVICES = 100;

    /**
     * Request code with which the dashboard starts the device search; the chooser keeps it.
     */
    private static final int REQ_ADD_DEVICE = 1002;

    /**
     * Settings of the current network, for its "More" page.
     */
    public static List<MoreItem> getRootItems() {
        List<MoreItem> items = new ArrayList<>();
        // Read once per build; a gateway configured later only appears the next time the list is
        // built.
        boolean hasGateway = SocketManager.sharedManager().isGatewayConfigured();

        // MoreAdapter shows the network's name in this row; without a text of its own the row
        // keeps its icon instead of the user's picture.
        ScreenMoreItem network = new ScreenMoreItem(ID_NETWORK, (String) null, NetworkActivity.class);
        // View type 2 is the layout with an icon, which this row needs for its drawable.
        network.setViewType(2);
        network.setDrawableResId(R.drawable.ic_my_network);
        items.add(network);

        if (hasGateway) {
            // The switch row; MoreAdapter binds the switch to the BLE mode.
            ScreenMoreItem bleMode = new ScreenMoreItem(20, "BLE mode", null);
            bleMode.setViewType(6);
            items.add(bleMode);
        }
        // The third argument 0 is the item type, so these rows get no trailing arrow.
        items.add(new SyncCurrentTime(21, R.string.sync_current_time, 0));
        items.add(new SyncSchedule(22, R.string.sync_schedules, 0));
        items.add(new DeleteAllSchedules(23, R.string.str_delete_all_schedule, 0));
        if (hasGateway) {
            items.add(new SyncGateway(24, R.string.sync_gateway, 0));
            // Text resource 0, so MoreAdapter takes the label from this getText override.
            items.add(new ConnectGatewayToWifi(25, 0, 1) {
                @Override
                public String getText() {
                    return "Connect gateway to Wi-Fi";
                }
            });
        }
        items.add(new FirmwareUpdate(26, R.string.firmware_update, 1));
        items.add(new ScreenMoreItem(27, R.string.more_item_restore_lights, RestoreLightsActivity.class));
        items.add(new ScreenMoreItem(28, R.string.virtual_groups, VirtualGroupActivity.class));
        // Id 40 has its own list in getItemsFor, so this row opens that nested page.
        items.add(supportItem());
        // Id 41 is shared with the account page, so both pages show the same About row.
        items.add(new AboutMoreItem(41, R.string.more_item_about, 1));
        items.add(new CheckClock(29, R.string.alert_check_clock, 0));
        items.add(new SyncToServer(31, R.string.sync_to_server, 1));
        items.add(new ServerDetails(32, R.string.server_detail, 0));
        // Listed after ids 31 and 32: placement here, not the id, sets its position on the page.
        items.add(new SetIpAddress(30, R.string.set_ip_address, 1));
        items.add(new CommandCenter(33, 0, 1) {
            @Override
            public String getText() {
                return "Command center";
            }
        });
        // Switch rows (view type 5) have no view in MoreAdapter: these two show as plain rows
        // that switch on a tap.
        items.add(new CloudMoreItem(34, 0, 0, SqsPollManager.sharedInstance().isPollingEnabled()) {
            {
                // The instance initializer runs after the superclass constructor, so it overrides
                // whatever view type that constructor set.
                setViewType(0);
            }

            @Override
            public String getText() {
                return "Cloud control";
            }
        });
        items.add(new ConnectInBackground(35, 0, 0, SqsPollManager.sharedInstance().isConnectInBackground()) {
            {
                setViewType(0);
            }

            @Override
            public String getText() {
                return "Connect in background";
            }
        });
        return items;
    }

    /**
     * The account level "More" page: the signed-in user, the accounts list, support and about.
     */
    public static List<MoreItem> getHomeMoreItems() {
        List<MoreItem> items = new ArrayList<>();
        items.add(new UserInfoMoreItem(ID_USER_INFO, 0, 0, R.drawable.ic_user_place_holder));
        // ID_ACCOUNTS (14) is in the signed-in range and also keys the nested list in getItemsFor.
        items.add(new AccountsMoreItem(ID_ACCOUNTS, 0, 1) {
            @Override
            public String getText() {
                return "Accounts";
            }
        });
        items.add(supportItem());
        items.add(new AboutMoreItem(41, R.string.more_item_about, 1));
        return items;
    }

    /**
     * The rows of a nested list; an id without one gives an empty list.
     */
    public static List<MoreItem> getItemsFor(int parentId) {
        List<MoreItem> items = new ArrayList<>();
        // There is no default branch, so any other parent id falls through to the empty list.
        switch (parentId) {
            case ID_ACCOUNTS:
                items.add(new ScreenMoreItem(15, "My account", AccountActivity.class));
                items.add(new AcceptInvitationsMoreItem());
                break;
            case ID_SUPPORT:
                items.add(new ScreenMoreItem(42, R.string.title_knowledge_base, KnowledgeBaseActivity.class));
                items.add(new NewSupportTicket(43, 0, 1) {
                    @Override
                    public String getText() {
                        return "Contact support";
                    }
                });
                items.add(new AlexaSupport(44, R.string.title_activity_alexa_details, 1));
                break;
            case ID_ADD_DEVICES:
                // Both rows carry REQ_ADD_DEVICE. When the click context is an Activity, the
                // search screen's result goes back to that activity under code 1002.
                items.add(new ScreenMoreItem(101, "Lights", SearchNewVelnovexActivity.class, REQ_ADD_DEVICE));
                items.add(new ScreenMoreItem(102, "Gateway", GatewayOnboardingActivity.class, REQ_ADD_DEVICE));
                break;
        }
        return items;
    }

    /**
     * The row that opens the IFTTT subscription and settings screen.
     */
    public static MoreItem getIftttItem() {
        return new ScreenMoreItem(50, R.string.title_activity_ifttt_details, IftttIntegrationActivity.class);
    }

    /**
     * Returns a new instance on each call, so the two pages never share a row object.
     */
    private static MoreItem supportItem() {
        return new Support(ID_SUPPORT, 0, 1) {
            @Override
            public String getText() {
                return "Support";
            }
        };
    }

    /**
     * A row that opens a screen, for a result when a request code is given. Without a screen the
     * row only shows its label.
     */
    private static class ScreenMoreItem extends BaseMoreItem {

        private final Class<?> mScreen;
        private final int mRequestCode;

        ScreenMoreItem(int id, int textResId, Class<?> screen) {
            // The item type follows from the screen: 1, with an arrow, when there is a screen to
            // open; 0 when there is none.
            super(id, textResId, screen == null ? 0 : 1);
            mScreen = screen;
            // -1 means no result is wanted, and onItemClick then uses a plain startActivity.
            mRequestCode = -1;
        }

        ScreenMoreItem(int id, String text, Class<?> screen) {
            // Delegates with -1, so text-labelled rows without a request code behave like the
            // resource-labelled ones.
            this(id, text, screen, -1);
        }

        ScreenMoreItem(int id, String text, Class<?> screen, int requestCode) {
            super(id, text, screen == null ? 0 : 1);
            mScreen = screen;
            mRequestCode = requestCode;
        }

        @Override
        public void onItemClick(Context context) {
            if (mScreen == null) {
                return;
            }
            Intent intent = new Intent(context, mScreen);
            // A request code only takes effect with an Activity context. Any other context starts
            // the screen without a result.
            if (mRequestCode != -1 && context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, mRequestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }
}
