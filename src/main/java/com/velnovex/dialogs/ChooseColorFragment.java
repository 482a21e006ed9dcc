/*
 * Lets the user pick a color swatch for an effect and then add it to, replace it in, or remove it
 * from a swatch list that is passed in as a serialized string. readArguments chooses between add
 * mode ("newColor") and update mode ("updateColor" with a position). onCreateView sets up the
 * bottom controls and the ColorAdapter for that mode. Every action edits currentSwatchList in
 * place, reports the whole list through ChooseColorListener and then dismisses the dialog. Custom
 * colors are picked in a nested wheel or slider dialog opened from onSelectCustomColor, and that
 * dialog reports back to this fragment.
 */
package com.velnovex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.ColorAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.models.SwatchItem;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.ParcelableUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseColorFragment extends DialogFragment implements View.OnClickListener, ColorAdapter.OnColorSelectionListener, ChooseCustomColorDialogFragment.OnCustomColorListener {


    private ChooseColorListener mListener;
    /**
     * True only in add mode. The replace button then adds instead of replacing, and the remove
     * button is hidden.
     */
    private boolean mShowAddInPlaceOfBottomBar = false;
    /**
     * Index into currentSwatchList of the swatch being edited. It stays 0 unless "COLOR_POSITION"
     * is given in update mode.
     */
    private int colorPositionInList;
    private ArrayList<SwatchItem> currentSwatchList;
    private ColorAdapter colorAdapter;
    private boolean isFromCustomColorArr = false;

    public static ChooseColorFragment getColorFragment(Bundle bundle) {
        final ChooseColorFragment colorFragment = new ChooseColorFragment();
        colorFragment.setArguments(bundle);
        return colorFragment;
    }

    public ChooseColorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChooseColorListener) {
            mListener = (ChooseColorListener) context;
        } else if (getTargetFragment() instanceof ChooseColorListener) {
            mListener = (ChooseColorListener) getTargetFragment();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setting the style
        // STYLE_NO_FRAME means no frame drawn around the content
        // second parameter is the global style
        setStyle(STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        // Only the close button or one of the list actions can dismiss the dialog.
        setCancelable(false);
        if (getArguments() != null) {
            isFromCustomColorArr = getArguments().getBoolean("is_from_custom_color_arr");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_choose_color, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ImageView close = (ImageView) view.findViewById(R.id.close_button);
        RecyclerView rvColors = view.findViewById(R.id.rv_colors);
        rvColors.setLayoutManager(new LinearLayoutManager(getContext()));
        close.setOnClickListener(this);
        TextView removeTextView = (TextView) view.findViewById(R.id.tv_remove);
        TextView replaceTextView = (TextView) view.findViewById(R.id.tv_replace);
        removeTextView.setOnClickListener(this);
        replaceTextView.setOnClickListener(this);
        View divider2 = view.findViewById(R.id.view);
        readArguments();
        // Add mode shows a single "Add" action and an adapter with no color preselected.
        if (mShowAddInPlaceOfBottomBar) {
            removeTextView.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            replaceTextView.setText(getString(R.string.add));
            rvColors.setAdapter(colorAdapter = new ColorAdapter(isFromCustomColorArr));
        } else {
            // Update mode needs the deserialized list to contain the given position, since get
            // throws otherwise. The color index of the swatch at that position becomes the
            // adapter's preselection.
            int rgbColor = currentSwatchList.get(colorPositionInList).getColorIndex();
            rvColors.setAdapter(colorAdapter = new ColorAdapter(isFromCustomColorArr, rgbColor));
        }
        colorAdapter.setListener(this);
        return view;
    }

    private void readArguments() {
        if (getArguments() != null) {
            ServerEffectManager.sharedInstance().getEffectFor(getArguments().getString("effect_data"));
            String effectColorType = getArguments().getString("EFFECT_COLOR_TYPE");

            currentSwatchList = ParcelableUtil.getListFromString(getArguments().getString("effect_data_list"), SwatchItem.class);
            // The comparison ignores case, so "NEWCOLOR" also picks add mode. Any other type, or
            // none, leaves update mode with position 0.
            if (effectColorType != null && effectColorType.equalsIgnoreCase("newColor")) {
                mShowAddInPlaceOfBottomBar = true;
            } else if (effectColorType != null && effectColorType.equalsIgnoreCase("updateColor")) {
                colorPositionInList = getArguments().getInt("COLOR_POSITION", 0);
                mShowAddInPlaceOfBottomBar = false;
            }
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.close_button:
                dismiss();
                break;
            case R.id.tv_remove:
                removeSwatchInList();
                break;
            case R.id.tv_replace:
                if (mShowAddInPlaceOfBottomBar) {
                    addSwatchInList();
                } else {
                    updateSwatchInList();
                }
                break;
        }
    }

    private void addSwatchInList() {
        // With no swatch selected the list is left unchanged, but it is still reported and the
        // dialog closes.
        SwatchItem item = colorAdapter.getSelectedSwatchItem();
        if (currentSwatchList != null && item != null) {
            currentSwatchList.add(item);
        }
        onColorUpdate();
    }

    private void updateSwatchInList() {
        SwatchItem item = colorAdapter.getSelectedSwatchItem();
        if (colorPositionInList >= 0) {
            if (currentSwatchList != null && colorPositionInList < currentSwatchList.size()) {
                if (item != null) {
                    // Removing and then inserting at the same index keeps the size and order. For
                    // example, [A, B, C] with position 1 and selection X becomes [A, X, C].
                    currentSwatchList.remove(colorPositionInList);
                    currentSwatchList.add(colorPositionInList, item);
                }
            }
        }
        onColorUpdate();
    }

    private void removeSwatchInList() {
        // A position out of range leaves the list as it is. For example, [A, B, C] with position 2
        // becomes [A, B].
        if (colorPositionInList >= 0) {
            if (currentSwatchList != null && colorPositionInList < currentSwatchList.size()) {
                currentSwatchList.remove(colorPositionInList);
            }
        }
        onColorUpdate();
    }

    /**
     * The same list object is handed over, so the listener sees every change the action made.
     * Without a listener the dialog just closes.
     */
    private void onColorUpdate() {
        if (mListener != null) {
            mListener.onColorUpdate(currentSwatchList);
        }
        dismiss();
    }

    @Override
    public void onSelectCustomColor(int colorPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.VelnovexLightDialogList);
        builder.setTitle("Select using...");
        final ArrayAdapter<String> effectTypeList = new ArrayAdapter<>(getActivity(), R.layout.layout_dialog_listitem);

        effectTypeList.add("Color Wheel");
        effectTypeList.add("RGB Sliders");

        builder.setAdapter(effectTypeList, (dialog, which) -> {
            final Bundle bundle = new Bundle();
            bundle.putInt("COLOR_POSITION", colorPosition);
            if (which == 0) {
                final ChooseCustomColorDialogFragment addSwatchColor = new ChooseCustomColorDialogFragment();
                addSwatchColor.setArguments(bundle);
                addSwatchColor.setListener(ChooseColorFragment.this);
                // Shown through the child fragment manager, so the picker is nested under this
                // dialog and reports back to it as OnCustomColorListener.
                addSwatchColor.show(getChildFragmentManager(), ChooseCustomColorDialogFragment.TAG);
            } else {
                final ChooseCustomColorSliderDialogFragment addSwatchColor = new ChooseCustomColorSliderDialogFragment();
                addSwatchColor.setListener(ChooseColorFragment.this);
                addSwatchColor.setArguments(bundle);
                addSwatchColor.show(getChildFragmentManager(), ChooseCustomColorSliderDialogFragment.TAG);
            }
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void onSave() {
        colorAdapter.getEffectColorSwatches();
    }

    public interface ChooseColorListener {
        void onColorUpdate(List<SwatchItem> swatchList);
    }

}
