/*
 * Connects GatewayChooseConnectionFragment's fields to its layout and forwards clicks. The
 * constructor finds six required views and stores them in the fragment. For five of them it also
 * installs a DebouncingOnClickListener that calls the fragment's onViewClicked with the tapped
 * view, and it keeps its own reference to each clickable view. unbind nulls the fragment fields,
 * removes the listeners through those references, and can be called only once.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class GatewayChooseConnectionFragment_ViewBinding implements Unbinder {
    private GatewayChooseConnectionFragment target;

    /**
     * Kept apart from the fragment's fields so unbind can still reach each clickable view after
     * nulling the fragment's copies.
     */
    private View ivBackView;
    private View ivEthernetCableView;
    private View fmEthernetCableView;
    private View ivWifiView;
    private View fmWifiView;

    @UiThread
    public GatewayChooseConnectionFragment_ViewBinding(GatewayChooseConnectionFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent, and castView throws when the view is not
        // of the field's type.
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
        target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
        ivBackView = view;
        // ButterKnife's debouncing listener ignores further clicks until the main thread has
        // handled the current one, so a rapid double tap normally reaches onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_ethernet_cable, "field 'ivEthernetCable' and method 'onViewClicked'");
        target.ivEthernetCable = Utils.castView(view, R.id.iv_ethernet_cable, "field 'ivEthernetCable'", ImageView.class);
        ivEthernetCableView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.fm_ethernet_cable, "field 'fmEthernetCable' and method 'onViewClicked'");
        target.fmEthernetCable = Utils.castView(view, R.id.fm_ethernet_cable, "field 'fmEthernetCable'", FrameLayout.class);
        fmEthernetCableView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_wifi, "field 'ivWifi' and method 'onViewClicked'");
        target.ivWifi = Utils.castView(view, R.id.iv_wifi, "field 'ivWifi'", ImageView.class);
        ivWifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        // The text view is bound for field access only and gets no click listener.
        target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", AppCompatTextView.class);
        view = Utils.findRequiredView(source, R.id.fm_wifi, "field 'fmWifi' and method 'onViewClicked'");
        target.fmWifi = Utils.castView(view, R.id.fm_wifi, "field 'fmWifi'", FrameLayout.class);
        fmWifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        GatewayChooseConnectionFragment target = this.target;
        // Throws on a second unbind because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivBack = null;
        target.ivEthernetCable = null;
        target.fmEthernetCable = null;
        target.ivWifi = null;
        target.text = null;
        target.fmWifi = null;

        // Removing the listeners drops the anonymous classes' references to the fragment, so these
        // views no longer call onViewClicked.
        ivBackView.setOnClickListener(null);
        ivBackView = null;
        ivEthernetCableView.setOnClickListener(null);
        ivEthernetCableView = null;
        fmEthernetCableView.setOnClickListener(null);
        fmEthernetCableView = null;
        ivWifiView.setOnClickListener(null);
        ivWifiView = null;
        fmWifiView.setOnClickListener(null);
        fmWifiView = null;
    }
}
