/*
 * Wires up the sign-up, login and later choices. Sign-up and login open their screens on top of
 * this one, while later records that the splash was seen and then closes.
 */
package com.velnovex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SharedPrefManager;

/**
 * First screen for a user who is not signed in: sign up or log in. With the "show_may_be_later"
 * extra (first start, or after the session was cleared) the user may also leave for now; the
 * landing screen then opens without that choice next time.
 */
public class LandingPageActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        findViewById(R.id.btn_signup).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        View mayBeLater = findViewById(R.id.tv_may_be_later);
        mayBeLater.setOnClickListener(this);
        // The later choice stays hidden unless the extra is present and true.
        mayBeLater.setVisibility(getIntent().getBooleanExtra("show_may_be_later", false) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_signup) {
            // This screen is not finished, so going back from sign-up or login returns here.
            startActivity(new Intent(this, NewSignUpActivity.class));
        } else if (id == R.id.btn_login) {
            startActivity(new Intent(this, NewLoginActivity.class));
        } else if (id == R.id.tv_may_be_later) {
            SharedPrefManager.sharedManager().setSharedData("was_splash_shown", true);
            finish();
        }
    }

    /**
     * Nothing here uses Bluetooth or a configuration.
     */
    @Override
    void onBluetoothEnabled() {
    }

    /**
     * Left empty and without a call to super, so the base class's reaction to Bluetooth going off
     * is skipped on this screen.
     */
    @Override
    void onBluetoothDisabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }
}
