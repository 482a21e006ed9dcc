/*
 * Reads its title and list id from the intent, adds one MoreFragment for that id, and passes a
 * RESULT_OK from any screen it starts on to its own caller.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.MoreFragment;

/**
 * A "More" list on its own screen: "extra_parent_id" picks the list (0 the network's settings,
 * else the rows nested under that item, see MoreItemsFactory) and "extra_title" names it. A screen
 * opened from the list that reports RESULT_OK makes this screen report RESULT_OK too, so the
 * screen that opened the list can refresh.
 */
public class MoreActivity extends BaseActivity implements MoreFragment.OnMoreInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_items);

        ((TextView) findViewById(R.id.title_textview)).setText(getIntent().getStringExtra("extra_title"));
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());

        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation. A missing extra_parent_id reads as 0.
        if (savedInstanceState == null) {
            int parentId = getIntent().getIntExtra("extra_parent_id", 0);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, MoreFragment.newInstance(parentId))
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, a cancel included, leaves this screen's result unchanged, so once a
        // child screen reports RESULT_OK the result is kept.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
        }
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }
}
