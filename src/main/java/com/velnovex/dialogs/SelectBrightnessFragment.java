/*
 * Offers a single-choice list of brightness percentages from 10 to 100 in steps of 10, with the
 * initial selection taken from the arguments. Tapping a row records its value and rebinds the list
 * so that only the matching radio button is checked. The done button hands mSelectedBrightness to
 * the target fragment through OnSelectBrightnessInteractionListener and then dismisses. Dismiss
 * requests made without an activity are recorded and replayed from onStart.
 */
package com.velnovex.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;

public class SelectBrightnessFragment extends DialogFragment implements View.OnClickListener {

    public interface OnSelectBrightnessInteractionListener {
        void onSelectBrightness(int brightnessValue);
    }

    private static final String ARG_SELECTED_BRIGHTNESS   = "ARG_SELECTED_BRIGHTNESS";

    /**
     * The current choice is compared by value against each row, so a value that is not a multiple
     * of 10 within 10..100, such as 55, leaves no row checked.
     */
    private int                           mSelectedBrightness;
    private ArrayList<Integer>            mBrightnessValues;

    private GroupsAdapter mAdapter;

    private boolean allowStateLoss = false;
    private boolean shouldDismiss  = false;

    public static SelectBrightnessFragment newInstance(boolean hasDefaultBrightness, int selectedBrightness) {
        SelectBrightnessFragment fragment = new SelectBrightnessFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_BRIGHTNESS, selectedBrightness);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);

        // The value list is built only when arguments exist; newInstance always sets them.
        if (getArguments() != null) {

            mSelectedBrightness = getArguments().getInt(ARG_SELECTED_BRIGHTNESS);
            mBrightnessValues = new ArrayList<Integer>();

            // Produces ten values, 10, 20, ..., 100; the loop stops once value reaches 110.
            for (int value = 10; value < 110; value += 10) {
                mBrightnessValues.add(value);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_select_group_dialog, container, false);
        FontUtil.overrideFonts(inflater.getContext(), rootView);

        rootView.findViewById(R.id.done_button).setOnClickListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.groups_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(recyclerView.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));

        recyclerView.setHasFixedSize(true);

        mAdapter = new GroupsAdapter();
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.done_button) {

            Fragment targetFragment = getTargetFragment();
            // The listener is found through getTargetFragment, so the caller must set a target
            // fragment before showing the dialog; otherwise the choice is only logged as an error.
            if (targetFragment instanceof OnSelectBrightnessInteractionListener) {
                ((OnSelectBrightnessInteractionListener) targetFragment).onSelectBrightness(mSelectedBrightness);
            } else {
                Log.e("SelectBrightnessFragment", "Target fragment does not implement OnSelectGroupInteractionListener");
            }

            // Dismisses after delivering, whether or not a target received the value.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replays a dismissal that was requested while getActivity() returned null.
        if (shouldDismiss) {
            if (allowStateLoss)
                dismissAllowingStateLoss();
            else
                dismiss();
        }
    }

    @Override
    public void dismiss() {
        if (getActivity() != null) {
            shouldDismiss = false;
            super.dismiss();
        } else {
            shouldDismiss = true;
            allowStateLoss = false;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (getActivity() != null) {
            shouldDismiss = false;
            super.dismissAllowingStateLoss();
        } else {
            shouldDismiss = true;
            allowStateLoss = true;
        }
    }

    /**
     * As an inner class, the adapter reads and writes the fragment's mSelectedBrightness directly
     * while listing mBrightnessValues.
     */
    private class GroupsAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_groups, parent, false);
            FontUtil.overrideFonts(parent.getContext(), listItemView);
            final ViewHolder vh = new ViewHolder(listItemView);
            // The listener is attached once per holder at creation and reads vh.brightness at
            // click time, so it follows whatever position the holder was last bound to.
            vh.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the button, and only a change to checked updates the selection.
                    // notifyDataSetChanged then rebinds every row, so onBindViewHolder clears the
                    // previously checked row.
                    vh.brightnessRadioButton.setChecked(!vh.brightnessRadioButton.isChecked());
                    if (vh.brightnessRadioButton.isChecked()) {
                        mSelectedBrightness = vh.brightness;
                        notifyDataSetChanged();
                    }
                }
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.brightness = mBrightnessValues.get(position);
            // The text comes from the percent_value string resource formatted with the value, for
            // example 40.
            holder.brightnessRadioButton.setText(holder.rootView.getContext().getString(R.string.percent_value, holder.brightness));
            // The checked state is recomputed on every bind, so a recycled holder does not show a
            // stale check.
            holder.brightnessRadioButton.setChecked(mSelectedBrightness == holder.brightness);
        }

        @Override
        public int getItemCount() {
            return mBrightnessValues.size();
        }

    }

    /**
     * Holds the bound brightness for the click listener, along with the row view and its radio
     * button.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private int brightness;
        private View                  rootView;
        private AppCompatRadioButton brightnessRadioButton;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            brightnessRadioButton = itemView.findViewById(R.id.group_name_radiobutton);
        }
    }
}
