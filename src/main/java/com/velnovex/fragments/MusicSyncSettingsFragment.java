/*
 * Shows and edits two music sync settings kept in shared preferences: which groups take part and
 * the brightness. The group choice is stored as one comma-joined string of group object ids. An
 * empty or missing string means every non-deleted group in the configuration. The brightness is a
 * stored integer shown as a percent, and values under 10 read as 100. Tapping an item opens a
 * selection dialog with this fragment as its target. onSelectGroups and onSelectBrightness, the
 * dialogs' listener callbacks, save the result and refresh the matching text. The host must
 * implement OnMusicSyncSettingsInteractionListener, or attaching throws.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Group;
import com.velnovex.dialogs.SelectBrightnessFragment;
import com.velnovex.dialogs.SelectGroupFragment;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MusicSyncSettingsFragment.OnMusicSyncSettingsInteractionListener} interface.
 * Use the {@link MusicSyncSettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MusicSyncSettingsFragment extends Fragment implements View.OnClickListener,
        SelectGroupFragment.OnSelectGroupInteractionListener, SelectBrightnessFragment.OnSelectBrightnessInteractionListener {

    private OnMusicSyncSettingsInteractionListener mListener;
    private AppCompatTextView mGroupCountTextView;
    private AppCompatTextView mBrightnessTextView;

    public MusicSyncSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment .
     *
     * @return A new instance of fragment MusicSyncSettingsFragment.
     */
    public static MusicSyncSettingsFragment newInstance() {
        MusicSyncSettingsFragment fragment = new MusicSyncSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read but not used; newInstance puts nothing in them.
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_music_sync_settings, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        view.findViewById(R.id.brightness_item).setOnClickListener(this);
        view.findViewById(R.id.groups_item).setOnClickListener(this);

        // Counts entries in the saved id string, so "a,b,c" shows 3; with nothing saved, the count
        // is all non-deleted groups.
        String savedGroups = SharedPrefManager.sharedManager().getSharedDataString("KEY_MUSIC_SYNC_SELECTED_GROUPS");
        int selectedGroupCount;
        if (!TextUtils.isEmpty(savedGroups)) {
            String[] splitGroups = savedGroups.split(",");
            selectedGroupCount = splitGroups.length;
        } else {
            selectedGroupCount = ConfigurationManager.sharedInstance().configuration.nonDeletedGroups().size();
        }
        mGroupCountTextView = (AppCompatTextView) view.findViewById(R.id.group_count_textview);
        // The plural resource receives the count twice: once to choose the plural form and once as
        // the displayed number.
        mGroupCountTextView.setText(view.getResources().getQuantityString(R.plurals.textview_musci_sync_settings_groups, selectedGroupCount, selectedGroupCount));

        mBrightnessTextView = (AppCompatTextView) view.findViewById(R.id.brightness_textview);
        int brightnessPercent = getBrightnessForMusicSync();
        mBrightnessTextView.setText(view.getContext().getString(R.string.percent_value, brightnessPercent));

        return view;
    }

    /**
     * Reads the saved brightness and treats any value below 10 as full brightness, so a stored 5
     * gives 100 while 10 stays 10.
     */
    private int getBrightnessForMusicSync() {
        int brightnessValue = SharedPrefManager.sharedManager().getSharedDataInt("KEY_MUSIC_SYNC_SETTINGS_BRIGHTNESS");
        if (brightnessValue < 10) brightnessValue = 100;
        return brightnessValue;
    }

    /**
     * Both onAttach overloads call attachListener, so the interface check runs whichever one the
     * framework invokes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        if (context instanceof OnMusicSyncSettingsInteractionListener) {
            mListener = (OnMusicSyncSettingsInteractionListener) context;
        } else {
            // Attaching to a host that lacks the interface fails at once with this message.
            throw new RuntimeException(context.toString() + " must implement OnMusicSyncSettingsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.brightness_item:
                // The dialog starts from the same clamped brightness this screen shows, so a
                // stored 3 opens it at 100.
                SelectBrightnessFragment selectBrightnessFragment = SelectBrightnessFragment.newInstance(true, getBrightnessForMusicSync());
                selectBrightnessFragment.setTargetFragment(MusicSyncSettingsFragment.this, 2135);
                selectBrightnessFragment.show(getFragmentManager(), "SelectBrightnessFragment");
                break;
            case R.id.groups_item:
                // Prefills the group dialog with the current choice: the saved ids, or every
                // non-deleted group's object id when nothing is saved.
                ArrayList<String> existingTagIds = new ArrayList<>();
                String savedGroups = SharedPrefManager.sharedManager().getSharedDataString("KEY_MUSIC_SYNC_SELECTED_GROUPS");
                if (!TextUtils.isEmpty(savedGroups)) {
                    String[] splitGroups = savedGroups.split(",");
                    for (String id : splitGroups) {
                        existingTagIds.add(id);
                    }
                } else {
                    for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                        existingTagIds.add(group.getObjectID());
                    }
                }
                SelectGroupFragment selectGroupFragment = SelectGroupFragment.newInstance(true, existingTagIds);
                selectGroupFragment.setTargetFragment(MusicSyncSettingsFragment.this, 2135);
                selectGroupFragment.show(getFragmentManager(), "SelectGroupFragment");
                break;
        }
    }

    @Override
    public void onSelectGroups(Group[] selectedGroups) {
        // Joins the ids with commas and no trailing comma, so ids x and y become "x,y"; an empty
        // selection stores "", which both readers treat as all non-deleted groups.
        String idList = "";
        for (int i = 0; i < selectedGroups.length; i++) {
            idList += selectedGroups[i].getObjectID();
            if (i < selectedGroups.length - 1) {
                idList += ",";
            }
        }
        SharedPrefManager.sharedManager().setSharedData("KEY_MUSIC_SYNC_SELECTED_GROUPS", idList);
        // Shows the count just chosen without rereading preferences.
        mGroupCountTextView.setText(mGroupCountTextView.getResources().getQuantityString(R.plurals.textview_musci_sync_settings_groups, selectedGroups.length, selectedGroups.length));
    }

    @Override
    public void onSelectBrightness(int brightnessValue) {
        // The value is stored as given; the below-10 rule applies only when it is read back
        // through getBrightnessForMusicSync.
        SharedPrefManager.sharedManager().setSharedData("KEY_MUSIC_SYNC_SETTINGS_BRIGHTNESS", brightnessValue);
        mBrightnessTextView.setText(mBrightnessTextView.getContext().getString(R.string.percent_value, brightnessValue));
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnMusicSyncSettingsInteractionListener {
    }

}
