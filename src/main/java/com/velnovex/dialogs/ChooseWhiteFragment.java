/*
 * Lets the user choose a white swatch from a four-column grid and a brightness level, then reports
 * the choice to a listener. Arguments decide the mode. Without a "selected_white" string it acts
 * as an add dialog, with no preselection and full brightness. With one, it replaces that white and
 * starts from the given brightness. The seek bar works in index steps 0 to 15, which WhitesManager
 * converts to a percent label, and the index itself is what gets reported.
 */
package com.velnovex.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.WhiteAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.WhitesManager;
import com.velnovex.utils.FontUtil;

public class ChooseWhiteFragment extends DialogFragment implements View.OnClickListener {
    /**
     * True when no current white was passed, which switches the button text to "add" and leaves
     * the adapter without a preselected swatch.
     */
    private boolean mShowAddInPlaceOfBottomBar = false;
    private WhiteAdapter whiteAdapter;
    private SeekBar sbBrightness;
    private TextView tvBrightnessValue;
    private String currentWhite;
    /**
     * Brightness index on the 0 to 15 seek bar scale, not a percent; it defaults to the maximum of
     * 15.
     */
    private int brightness = 15;
    /**
     * List position echoed back in onWhiteSelect so the caller knows which entry to change.
     */
    private int pos = 0;

    public static ChooseWhiteFragment getWhiteFragment(Bundle bundle) {
        ChooseWhiteFragment chooseWhiteFragment = new ChooseWhiteFragment();
        chooseWhiteFragment.setArguments(bundle);
        return chooseWhiteFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context takes precedence over the target fragment. If neither implements the
        // interface, mListener stays null and choices are dropped silently.
        if (context instanceof ChooseWhiteListener) {
            this.mListener = (ChooseWhiteListener) context;
        } else if (getTargetFragment() instanceof ChooseWhiteListener) {
            this.mListener = (ChooseWhiteListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_choose_white, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ImageView ivClose = view.findViewById(R.id.close_button);
        RecyclerView rvColors = view.findViewById(R.id.rv_colors);
        rvColors.setLayoutManager(new GridLayoutManager(getContext(), 4));
        ivClose.setOnClickListener(this);
        TextView tvRemove = view.findViewById(R.id.tv_remove);
        TextView tvReplace = view.findViewById(R.id.tv_replace);
        tvRemove.setOnClickListener(this);
        tvReplace.setOnClickListener(this);
        View mViewLine = view.findViewById(R.id.view);
        sbBrightness = view.findViewById(R.id.sb_brightness);
        tvBrightnessValue = view.findViewById(R.id.tv_brightness_value);

        readArguments();
        // The remove button and its divider are always hidden here.
        tvRemove.setVisibility(View.GONE);
        mViewLine.setVisibility(View.GONE);
        // The maximum is set before setProgress so that values up to 15 are not clamped by the
        // seek bar's previous maximum.
        sbBrightness.setMax(15);
        if (this.mShowAddInPlaceOfBottomBar) {
            tvReplace.setText(getString(R.string.add));
            this.whiteAdapter = new WhiteAdapter();
            rvColors.setAdapter(whiteAdapter);
            sbBrightness.setProgress(15);
        } else {
            this.whiteAdapter = new WhiteAdapter(this.currentWhite);
            rvColors.setAdapter(whiteAdapter);
            sbBrightness.setProgress(this.brightness);
        }
        setProgress();
        return view;
    }

    /**
     * Shows the label for the current index right away, then keeps it updated as the bar moves.
     * The value is read only when the user confirms.
     */
    private void setProgress() {
        int brightnessFromIndex = WhitesManager.getBrightnessFromIndex(sbBrightness.getProgress());
        tvBrightnessValue.setText(brightnessFromIndex + "%");
        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int brightnessFromIndex = WhitesManager.getBrightnessFromIndex(progress);
                tvBrightnessValue.setText(brightnessFromIndex + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void readArguments() {
        if (getArguments() != null) {
            this.currentWhite = getArguments().getString("selected_white");
            this.pos = getArguments().getInt("position", 0);
            // A missing "selected_white" means add mode; with no arguments at all, the dialog
            // stays in replace mode with a null white.
            this.mShowAddInPlaceOfBottomBar = (this.currentWhite == null);
            this.brightness = getArguments().getInt("brightness", 15);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_replace:
                updateSwatchInList();
                break;
            case R.id.close_button:
                dismiss();
                break;
        }
    }

    private void updateSwatchInList() {
        // Takes the adapter's selected swatch value and the bar's current index, then reports both
        // together with pos.
        this.currentWhite = this.whiteAdapter.getSelectedSwatch().value;
        this.brightness = sbBrightness.getProgress();
        onColorUpdate();
    }

    private void onColorUpdate() {
        if (this.mListener != null) {
            this.mListener.onWhiteSelect(this.pos, currentWhite, brightness);
        }
        dismiss();
    }
    /**
     * Set in onAttach; it may stay null when neither the host nor the target fragment implements
     * ChooseWhiteListener.
     */
    private ChooseWhiteListener mListener;

    public interface ChooseWhiteListener {
        void onWhiteSelect(int pos, String selectedWhite, int whiteInt);
    }

}
