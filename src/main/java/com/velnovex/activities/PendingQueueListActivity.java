/*
 * Shows the pending-changes queue with a count message and redraws it whenever a local broadcast
 * reports a processing, object or cache change. Receivers live from onResume to onPause, so
 * updates arrive only while the screen is visible, and onResume redraws to catch anything missed
 * meanwhile. onCreate draws the list before calling sync, so the queue is shown even when sync
 * returns early.
 */
package com.velnovex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.PendingQueueAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ObjectManager;
import com.velnovex.data.models.ProcessingQueueObject;
import com.velnovex.data.reachability.ReachabilityManager;

import java.util.ArrayList;

/**
 * The local changes of the network not yet on the server (ObjectManager's pending changes). Opening
 * it, after the user confirmed "Sync to server", submits them (ConfigurationManager); the list
 * follows the queue as entries are processed and leave it, and "Sync now" submits again.
 */
public class PendingQueueListActivity extends BaseActivity {

    private final PendingQueueAdapter mAdapter = new PendingQueueAdapter();
    private TextView mMessage;
    /**
     * One receiver serves all three broadcast actions; each just redraws the whole queue.
     */
    private final BroadcastReceiver mQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showQueue();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        ((TextView) findViewById(R.id.title_textview)).setText(R.string.sync_to_server);
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());
        mMessage = findViewById(R.id.tv_list_message);
        // The shared titled-list layout is reused; its message line and action button are shown
        // and filled in here.
        mMessage.setVisibility(View.VISIBLE);

        RecyclerView list = findViewById(R.id.rv_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        Button sync = findViewById(R.id.btn_list_action);
        sync.setText("Sync now");
        sync.setVisibility(View.VISIBLE);
        sync.setOnClickListener(v -> sync());

        showQueue();
        sync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One registration per filter; the single unregisterReceiver in onPause removes the
        // receiver from all three.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(mQueueReceiver, new IntentFilter("NOTIF_OBJECT_MANAGER_PROCESS_STATE_CHANGE"));
        broadcasts.registerReceiver(mQueueReceiver, new IntentFilter("NOTIF_OBJECT_MANAGER_OBJECT_CHANGE"));
        broadcasts.registerReceiver(mQueueReceiver, new IntentFilter("NOTIF_OBJECT_MANAGER_CACHE_SAVED"));
        showQueue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mQueueReceiver);
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onConfigurationUpdated() {
        showQueue();
    }

    @Override
    void onStatesUpdated() {
    }

    private void sync() {
        // Without a loaded configuration there is nothing to submit, and no message is shown.
        if (ConfigurationManager.sharedInstance().configuration == null) {
            return;
        }
        if (!ReachabilityManager.sharedInstance().isReady()) {
            // This text stays until the next showQueue call replaces it with the count.
            mMessage.setText("No connection to the server. The changes are kept and sent once it is back.");
            return;
        }
        ConfigurationManager.sharedInstance().processPendingChanges();
    }

    /**
     * Entries that are processed leave the queue; those still in it are pending or processing.
     */
    private void showQueue() {
        // A null store or a null list both become an empty list, so the adapter never gets null
        // and the message reads all synced; 3 entries show "3 changes waiting for the server."
        ArrayList<ProcessingQueueObject> queue = ObjectManager.sharedInstance().pendingChanges == null ? null
                : ObjectManager.sharedInstance().pendingChanges.allObjects();
        if (queue == null) {
            queue = new ArrayList<>();
        }
        mAdapter.setQueueItems(queue);
        mMessage.setText(queue.isEmpty() ? "All changes are on the server." : queue.size() + " changes waiting for the server.");
    }
}
