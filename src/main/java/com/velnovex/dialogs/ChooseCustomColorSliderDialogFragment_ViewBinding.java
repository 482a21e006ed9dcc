/*
 * Connects ChooseCustomColorSliderDialogFragment to its layout. It fills the title and the two
 * list fields from the source view and routes taps on both the up button and the select button to
 * onUpButton through debouncing click listeners. unbind reverses this and can run once per
 * binding.
 */
package com.velnovex.dialogs;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class ChooseCustomColorSliderDialogFragment_ViewBinding implements Unbinder {
    private ChooseCustomColorSliderDialogFragment target;

    /**
     * Clicked views are kept so that unbind can detach their listeners.
     */
    private View view7f0a0558;
    private View view7f0a00ab;

    public ChooseCustomColorSliderDialogFragment_ViewBinding(
            final ChooseCustomColorSliderDialogFragment target, View source) {
        this.target = target;

        View view;
        // The required-view lookups fail with the quoted field or method name if the layout lacks
        // the id.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'tvTitle'", TextView.class);
        target.rvCustomSlider = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'rvCustomSlider'", RecyclerView.class);
        target.rvCustomColors = Utils.findRequiredViewAsType(source, R.id.rv_custom_colors, "field 'rvCustomColors'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.up_button, "method 'onUpButton'");
        view7f0a0558 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUpButton(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_select, "method 'onUpButton'");
        view7f0a00ab = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUpButton(p0);
            }
        });
    }

    @Override
    public void unbind() {
        ChooseCustomColorSliderDialogFragment target = this.target;
        // A second unbind throws, because target was nulled by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.rvCustomSlider = null;
        target.rvCustomColors = null;

        view7f0a0558.setOnClickListener(null);
        view7f0a0558 = null;
        view7f0a00ab.setOnClickListener(null);
        view7f0a00ab = null;
    }
}
