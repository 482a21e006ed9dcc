/*
 * Shows a list of presets fetched from ServerPresetManager for the current wrapper, filtered by
 * white-only support, and lets the user open CreateFavoriteActivity or set a default turn-on
 * color. The wrapper is a bulb, a group, or null for the whole network. The host activity supplies
 * it through OnPresetsInteractionListener during onCreateView, so onAttach must run first.
 * mWrapper then drives the adapter, the filter in the fetch callback, the visibility of the bottom
 * controls and which click path is taken. Top padding can be pushed in from outside at any time
 * and is saved under KEY_TOP_PADDING so it survives recreation. Default colors go through
 * BulbManager, either directly for a bulb or after a group is picked in SelectGroupFragment, which
 * has this fragment as its target.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.CreateFavoriteActivity;
import com.velnovex.adapters.ServerPresetsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.Preset;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.utils.FontUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;

public class ServerPresetsFragment extends ConfigurationChangeObserverFragment implements TitleProvider,
        SelectableFragment, View.OnClickListener, YesNoDialog.OnButtonClickistener,
        com.velnovex.dialogs.SelectGroupFragment.OnSelectGroupInteractionListener {

    /**
     * Attaches an empty arguments Bundle so getArguments() is non-null; nothing is read from it.
     */
    public static ServerPresetsFragment newInstance() {

        // Doesn't have any parameters
        ServerPresetsFragment fragment = new ServerPresetsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private AppCompatTextView mFirmwareUpdateRequiredTextView;
    private View mProgressBar;
    private OnPresetsInteractionListener mListener;
    /**
     * -1 means no padding was requested. Only values of 0 or more are applied in onCreateView, so
     * a value of 0 still replaces the layout's own top padding.
     */
    private int mTopPadding = -1;
    private CenteredLeftDrawableButton mAddToFavoriteButton;
    private TextView mSetDefaultButton;
    private View mBottomButtons;

    /**
     * Stores the value before touching the view, so a call made before onCreateView still takes
     * effect when the view is built. If the view already exists, only its top padding is replaced
     * and left, right and bottom are kept.
     */
    public void addTopPadding(int topPadding) {
        mTopPadding = topPadding;

        View view = getView();
        if (view != null) {
            view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Configuration and state updates are both handled the same way, through refreshUi.
     */
    @Override
    public void onConfigurationUpdated() {
        Log.d("ServerPresetsFragment", "onConfigurationUpdated");
        refreshUi();
    }

    @Override
    public void onStatesUpdated() {
        Log.d("ServerPresetsFragment", "onStatesUpdated");
        refreshUi();
    }

    /**
     * Current target: null for the whole network, a VelnovexBulb or a VelnovexGroup otherwise. It
     * is read by the fetch filter, toggleBottomButtons and the click and dialog handlers.
     */
    private VelnovexWrapper mWrapper;
    private ServerPresetsAdapter mPresetsAdapter;
    private RecyclerView mItemsRecyclerView;

    /**
     * Forwards to the adapter only when one exists; before onCreateView builds it, the new adapter
     * is constructed from mWrapper instead. This does not refetch presets or toggle the bottom
     * buttons.
     */
    public void setVelnovexWrapper(VelnovexWrapper wrapper) {
        this.mWrapper = wrapper;

        if (mPresetsAdapter != null) {
            mPresetsAdapter.setVelnovexWrapper(wrapper);
        }
    }

    private void refreshUi() {
        Log.d("ServerPresetsFragment", "refreshUi");

        if (getActivity() == null) {
            Log.i("ServerPresetsFragment", "Not attached to the activity. Ignoring " +
                    "configuration/states change.");

            return;
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ServerPresetsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_preset, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        mAddToFavoriteButton = view.findViewById(R.id.add_to_favorite_button);
        mAddToFavoriteButton.setOnClickListener(this);

        mSetDefaultButton = view.findViewById(R.id.set_default_button);
        mSetDefaultButton.setOnClickListener(this);

        // Needs mListener from onAttach. The wrapper must be set before getAdapter below, because
        // the new adapter and the fetch filter both read mWrapper. On first creation
        // mPresetsAdapter is still null, so only the field is set.
        setVelnovexWrapper(mListener.getCurrentWrapper());

        mProgressBar = view.findViewById(R.id.progressbar);
        mBottomButtons = view.findViewById(R.id.bottom_controls_layout);

        mFirmwareUpdateRequiredTextView =
                (AppCompatTextView) view.findViewById(R.id.firmware_update_required_textview);

        mItemsRecyclerView = (RecyclerView) view.findViewById(R.id.items_recyclerview);
        mItemsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        mItemsRecyclerView.setHasFixedSize(true);

        // getAdapter must run after mItemsRecyclerView and mProgressBar are found, since it
        // changes their visibility at once.
        mItemsRecyclerView.setAdapter(getAdapter());

        // A saved value overrides any padding given through addTopPadding before this view was
        // built. It is -1 when none was saved.
        if (savedInstanceState != null) {
            //Restore state
            mTopPadding = savedInstanceState.getInt("KEY_TOP_PADDING", -1);
        }

        if (mTopPadding >= 0) {
            //Set padding
            view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
        }

        // Runs after mBottomButtons and mSetDefaultButton are looked up, because it sets their
        // visibility.
        toggleBottomButtons();

        return view;
    }

    /**
     * The bottom controls show only for a physical (non-virtual) group. Bulbs, virtual groups and
     * no wrapper hide them. The cast assumes an VelnovexGroup wraps a Group.
     */
    private void toggleBottomButtons() {
        if (mWrapper != null && mWrapper instanceof VelnovexGroup
                && !((Group) mWrapper.getWrappedObject()).getIsVirtual()) {
            //Change to show for physical group
            mBottomButtons.setVisibility(View.VISIBLE);
            mSetDefaultButton.setVisibility(View.VISIBLE);
            // For a group, this button opens SelectGroupFragment in onClick rather than applying
            // the color at once.
            mSetDefaultButton.setText(getString(R.string.button_next));
        } else {
            mBottomButtons.setVisibility(View.GONE);
            mSetDefaultButton.setVisibility(View.GONE);
            mSetDefaultButton.setText(getString(R.string.button_apply));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Chooses by whether the adapter already holds items. While the fetch is pending there are
        // zero items, so the spinner shows and the fetch callback later switches visibility
        // itself. The firmware message is hidden in both branches.
        if (mPresetsAdapter.getItemCount() > 0) {
            mItemsRecyclerView.setVisibility(View.VISIBLE);
            mFirmwareUpdateRequiredTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mItemsRecyclerView.setVisibility(View.GONE);
            mFirmwareUpdateRequiredTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new adapter on every call and starts an async preset fetch. On failure the error is
     * logged, the spinner is hidden and the user is told that presets could not be loaded.
     */
    private RecyclerView.Adapter getAdapter() {
        mItemsRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        // The adapter starts from mWrapper and gets its data only when the callback runs, so the
        // adapter returned below is empty at first.
        mPresetsAdapter = new ServerPresetsAdapter(mWrapper);
        ServerPresetManager.sharedInstance().checkForPresets(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                mItemsRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);

                // Expects the callback result to be an ArrayList of Preset.
                ArrayList<Preset> originalList = (ArrayList<Preset>) result;
                ArrayList<Preset> mShortPresetList = new ArrayList<>();
                // A preset is kept when the target is not white-only: with no wrapper,
                // WhitesFragment.isWhiteOnly() decides; otherwise the wrapper's isWhiteOnly()
                // decides. For a white-only target, only presets whose isShouldSupportWhite() is
                // true pass. Example: a white-only bulb and three presets, one of which supports
                // white, gives a list of one.
                for (Preset preset : originalList) {
                    if (mWrapper == null && !WhitesFragment.isWhiteOnly()) {
                        mShortPresetList.add(preset);
                    } else if (mWrapper != null && !mWrapper.isWhiteOnly()) {
                        mShortPresetList.add(preset);
                    } else if (preset.isShouldSupportWhite()) {
                        mShortPresetList.add(preset);
                    }
                }

                // mWrapper is read when the callback runs, so a wrapper set after the fetch
                // started is the one passed here.
                mPresetsAdapter.setData(mShortPresetList, mWrapper);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("ServerPresetsFragment", "", e);
                mProgressBar.setVisibility(View.GONE);
                // The failure can arrive after the fragment has detached, when there is no context
                // to show a toast.
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Unable to load presets", Toast
                            .LENGTH_SHORT).show();
                }
            }
        });

        return mPresetsAdapter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }

        // Saved so onCreateView can restore the padding after recreation; -1 is saved when none
        // was set.
        outState.putInt("KEY_TOP_PADDING", mTopPadding);
        super.onSaveInstanceState(outState);
    }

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

    /**
     * Throws a RuntimeException unless the host implements OnPresetsInteractionListener, because
     * onCreateView calls mListener without a null check.
     */
    private void attachListener(Context context) {
        if (context instanceof OnPresetsInteractionListener) {
            mListener = (OnPresetsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPresetsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.title_presets);
    }

    /**
     * Pushes mWrapper to the adapter again; does nothing before onCreateView has built it.
     */
    @Override
    public void onSelected() {
        if (mPresetsAdapter != null) {
            mPresetsAdapter.setVelnovexWrapper(mWrapper);
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons are ignored while the list is empty, which includes while the fetch is
        // pending or after it failed.
        if (mPresetsAdapter.getItemCount() < 1) {
            return;
        }

        switch (view.getId()) {
            case R.id.add_to_favorite_button:
                Intent intent = new Intent(getActivity(), CreateFavoriteActivity.class);
                // A group or a device is preselected; with no wrapper (the whole network) nothing
                // is. The parent group id is added only when the device's group is found.
                if (mWrapper instanceof VelnovexGroup) {
                    intent.putExtra("selected_group_id", mWrapper.getId());
                } else if (mWrapper != null) {
                    ConfigurationManager configurationManager = ConfigurationManager.sharedInstance();
                    // A wrapper that is not a group is taken to wrap a Device. Its group is looked
                    // up by object id in the shared configuration.
                    Group parentGroup = configurationManager.configuration.groupByObjectID(
                            ((Device) mWrapper.getWrappedObject()).getGroupObjectID());

                    if (parentGroup != null) {
                        intent.putExtra("selected_group_id", parentGroup.getGroupID());
                    }

                    intent.putExtra("selected_device_id", mWrapper.getId());
                }
                startActivity(intent);

                break;
            case R.id.set_default_button:
                if (mPresetsAdapter.getSelectedPreset() != null) {
                    if (mWrapper instanceof VelnovexBulb) {
                        // The adapter's brightness is a percentage and is turned into a fraction.
                        // For example, 75 becomes 0.75f; the cast to float before dividing keeps
                        // the fraction.
                        BulbManager.sharedInstance().setDefaultColor(mPresetsAdapter.getColor(),
                                ((float) mPresetsAdapter.getBrightness()) / 100f,
                                (Device) mWrapper.getWrappedObject());
                    } else {
                        // Groups and the whole network go through the group picker. -1 is passed
                        // when no group is preselected, which is the case for a null wrapper.
                        com.velnovex.dialogs.SelectGroupFragment dialogFragment =
                                com.velnovex.dialogs.SelectGroupFragment.newInstance(true,
                                (mWrapper instanceof VelnovexGroup) ? mWrapper.getId() : -1);
                        // Registers this fragment as the target so the picker can call back into
                        // it.
                        dialogFragment.setTargetFragment(this, 0);
                        dialogFragment.show(getFragmentManager(), null);
                    }
                } else {
                    Toast.makeText(getContext(), "Please Select a preset", Toast
                            .LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    public void onYesClick(int id) {
        toggleBottomButtons();
    }

    @Override
    public void onNoClick(int id) {
        toggleBottomButtons();

        if (mWrapper instanceof VelnovexBulb) {
            mWrapper.setDefaultTurnOnColor(mWrapper.getBrightness(), mWrapper.getColor());
        } else if (mWrapper != null) {
            mWrapper.setDefaultTurnOnColor(mWrapper.getBrightness(), mWrapper.getColor());
        } else {
            BulbManager.sharedInstance().setDefaultColorForAllGroups(mPresetsAdapter.getColor(), mPresetsAdapter.getBrightness() / 100.0f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSelectGroups(Group[] selectedGroup) {
        // An empty selection does nothing. Two or more groups call setDefaultColorForAllGroups,
        // and exactly one sets the default on selectedGroup[0]. In both cases the adapter's color
        // and brightness are used, for example 40 becoming 0.4f.
        if (selectedGroup.length > 0) {
            if (selectedGroup.length > 1)
                BulbManager.sharedInstance().setDefaultColorForAllGroups(mPresetsAdapter.getColor(), mPresetsAdapter.getBrightness() / 100.0f);
            else
                BulbManager.sharedInstance().setDefaultColor(mPresetsAdapter.getColor(),
                        ((float) mPresetsAdapter.getBrightness()) / 100.0f, selectedGroup[0]);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to provide the currently selected wrapper.
     */
    public interface OnPresetsInteractionListener {
        /**
         * A null return is handled throughout this fragment as no specific bulb or group.
         */
        VelnovexWrapper getCurrentWrapper();
    }
}
