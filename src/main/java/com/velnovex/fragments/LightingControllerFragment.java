/*
 * Shows a colour picker and a horizontal strip of recent colour swatches for the lighting object
 * the host activity currently exposes, and sends picked colours to that object, to every group, or
 * to saved defaults. The host must implement OnLightingControllerInteractionListener; onAttach
 * reads the current VelnovexWrapper from it, and configuration, state or selection events read it
 * again. Swatch clicks flow through changeColorWithBrightness to the wrapper or BulbManager, while
 * the add-swatch and delete paths persist the strip through SwatchManager. Which bottom buttons
 * show depends on the host activity class and on a saved flag, and toggleBottomButtons applies
 * that after each dialog answer.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.ConfigureAtmosphereActivity;
import com.velnovex.activities.CreateFavoriteActivity;
import com.velnovex.activities.DetailActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.adapters.LightingControllerAdapter;
import com.velnovex.adapters.RecentSwatchAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.dialogs.SelectGroupFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.SelectableFragment;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;

/**
 * Use the {@link LightingControllerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LightingControllerFragment extends ConfigurationChangeObserverFragment implements TitleProvider,
        View.OnClickListener, YesNoDialog.OnButtonClickistener,
        RecentSwatchAdapter.ViewHolder.SwatchClickedListener, SelectableFragment,
        SelectGroupFragment.OnSelectGroupInteractionListener, NextActionProvider {

    /**
     * Colour picker adapter, built in onCreateView from the wrapper held at that moment; its
     * colour and brightness feed the swatch, default and next actions.
     */
    private LightingControllerAdapter mAdapter;

    /**
     * Top padding in pixels, where -1 means none was requested; it survives recreation through the
     * saved-state bundle.
     */
    private int mTopPadding = -1;

    /**
     * Restored from saved state and read by toggleBottomButtons: when true, only the Done button
     * shows among the bottom actions.
     */
    private boolean mShowDoneInPlaceOfBottomBar = false;

    private RecyclerView mRecentSwatchesRecyclerView;
    private RecentSwatchAdapter mRecentSwatchesAdapter;
    private CenteredLeftDrawableButton mAddSwatchButton;

    private CenteredLeftDrawableButton mAddToFavoriteButton;
    private CenteredLeftDrawableButton mSetDefaultButton;
    private CenteredLeftDrawableButton mDoneButton;
    private RelativeLayout mBottomControlsLayout;
    private VelnovexWrapper mWrapper;
    private View mSeperatorView;
    private View mSeperatorViewTwo;
    private ViewGroup buttonsLayout;

    /**
     * Position of the swatch awaiting delete confirmation, set in onSwatchDelete and used when the
     * 1212 dialog answer arrives in onNoClick.
     */
    private int deletedSwatchPos = -1;

    private OnLightingControllerInteractionListener mListener;

    public LightingControllerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment LightingControllerFragment.
     */
    public static LightingControllerFragment newInstance() {

        return new LightingControllerFragment();
    }

    /**
     * The value is stored first, so a call made before the view exists still takes effect when
     * onCreateView applies mTopPadding.
     */
    public void addTopPadding(int paddingTop) {

        mTopPadding = paddingTop;

        final View view = getView();
        if (view != null) {

            // Only the top padding changes; the other three sides keep the values the view already
            // has.
            view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(),
                    view.getPaddingBottom());
        }
    }

    @Override
    public void onConfigurationUpdated() {
        Log.d("LightingControllerFragment", "onConfigurationUpdated");
        refreshUi();
    }

    @Override
    public void onStatesUpdated() {
        Log.d("LightingControllerFragment", "onStatesUpdated");
        refreshUi();
    }

    /**
     * Shared by configuration and state callbacks; it only re-reads the current wrapper, so button
     * visibility and the colour picker are not rebuilt here.
     */
    private void refreshUi() {
        Log.d("LightingControllerFragment", "refreshUi");
        // After detach, mListener is null, so this guard keeps the listener call below from
        // running without a host.
        if (getActivity() == null) {
            Log.i("LightingControllerFragment", "Not attached to the activity. Ignoring configuration/states change.");
            return;
        }

        setVelnovexWrapper(mListener.getCurrentWrapper());
    }

    private void setVelnovexWrapper(VelnovexWrapper mWrapper) {
        this.mWrapper = mWrapper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lighting_controller, container, false);

        // Always call overrideFonts for the root view
        FontUtil.overrideFonts(inflater.getContext(), view);

        // A restored value replaces whatever addTopPadding stored on this instance.
        if (savedInstanceState != null) {
            mTopPadding = savedInstanceState.getInt("KEY_TOP_PADDING", -1);
        }

        if (mTopPadding >= 0) {

            view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(),
                    view.getPaddingBottom());
        }

        buttonsLayout = (ViewGroup) view.findViewById(R.id.buttons_layout);
        mAddToFavoriteButton = (CenteredLeftDrawableButton) view
                .findViewById(R.id.add_to_favorite_button);
        mAddToFavoriteButton.setOnClickListener(this);

        mSetDefaultButton = (CenteredLeftDrawableButton) view.findViewById(R.id.set_default_button);
        mBottomControlsLayout = (RelativeLayout) view.findViewById(R.id.bottom_controls_layout);
        mSetDefaultButton.setOnClickListener(this);

        mRecentSwatchesRecyclerView = (RecyclerView) view
                .findViewById(R.id.recent_colors_recyclerview);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        layoutManager.requestSimpleAnimationsInNextLayout();

        // Swatches can be deleted everywhere except inside ConfigureAtmosphereActivity, where
        // colour changes are also not sent to lights.
        final boolean isDeletable = !(getActivity() instanceof ConfigureAtmosphereActivity);

        mRecentSwatchesAdapter = new RecentSwatchAdapter(
                SwatchManager.sharedManager().getRecentSwatches(), isDeletable);
        mRecentSwatchesAdapter.setOnSwatchClickedListener(this);

        mRecentSwatchesRecyclerView.setLayoutManager(layoutManager);
        mRecentSwatchesRecyclerView.setAdapter(mRecentSwatchesAdapter);

        mAddSwatchButton = (CenteredLeftDrawableButton) view.findViewById(R.id.add_swatch_button);
        mAddSwatchButton.setOnClickListener(this);

        mDoneButton = (CenteredLeftDrawableButton) view.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);

        mSeperatorView = view.findViewById(R.id.seperator_view);
        mSeperatorViewTwo = view.findViewById(R.id.seperator_view_two);
        // The flag must be restored before toggleBottomButtons runs at the end of this method.
        if (savedInstanceState != null) {

            mShowDoneInPlaceOfBottomBar = savedInstanceState.getBoolean("KEY_SHOW_DONE_BUTTON",
                    false);

        }
        RecyclerView colorPickerRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        mAdapter = new LightingControllerAdapter(mWrapper, getActivity());
        colorPickerRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(),
                LinearLayoutManager.HORIZONTAL,
                false));
        // With the item animator removed, changes to the picker rows show at once and do not
        // animate.
        colorPickerRecyclerView.setItemAnimator(null);
        colorPickerRecyclerView.setAdapter(mAdapter);

        toggleBottomButtons();

        return view;
    }

    /**
     * Later branches override the first one: in hosts other than NetworkControlDetailActivity the
     * favourite button and first separator are shown again even when the Done flag hid them.
     */
    private void toggleBottomButtons() {

        if (mShowDoneInPlaceOfBottomBar) {
            mDoneButton.setVisibility(View.VISIBLE);

            mAddToFavoriteButton.setVisibility(View.GONE);
            mSetDefaultButton.setVisibility(View.GONE);
            mAddSwatchButton.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.GONE);
        } else {
            mDoneButton.setVisibility(View.GONE);
            mAddToFavoriteButton.setVisibility(View.VISIBLE);
            mSetDefaultButton.setVisibility(View.VISIBLE);
            mAddSwatchButton.setVisibility(View.VISIBLE);
            mSeperatorView.setVisibility(View.VISIBLE);
        }

        if (getActivity() instanceof NetworkControlDetailActivity) {
            mAddToFavoriteButton.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.GONE);

            // Only a non-virtual group keeps the default button, relabelled as Next; for bulbs,
            // virtual groups or no wrapper it is hidden with an Apply label.
            if (mWrapper instanceof VelnovexGroup && !((Group) mWrapper.getWrappedObject())
                    .getIsVirtual()) {
                mSetDefaultButton.setText(getString(R.string.button_next));
                mSetDefaultButton.setVisibility(View.VISIBLE);
                mSeperatorViewTwo.setVisibility(View.VISIBLE);

            } else {
                mSetDefaultButton.setText(getString(R.string.button_apply));
                mSeperatorViewTwo.setVisibility(View.GONE);
                mSetDefaultButton.setVisibility(View.GONE);
            }
        } else {
            mSeperatorViewTwo.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hosts other than the two detail activities hide the fragment's own controls and rely on
        // the host's next button instead.
        if (!(getActivity() instanceof DetailActivity)
                && !(getActivity() instanceof NetworkControlDetailActivity)) {
            mBottomControlsLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.GONE);
            if (mListener != null) {
                mListener.setNextButtonText(R.string.button_next);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The null check lets the method put its two keys even if it is handed no bundle.
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putInt("KEY_TOP_PADDING", mTopPadding);
        outState.putBoolean("KEY_SHOW_DONE_BUTTON", mShowDoneInPlaceOfBottomBar);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLightingControllerInteractionListener) {
            mListener = (OnLightingControllerInteractionListener) context;
            mWrapper = mListener.getCurrentWrapper();
        } else {
            // Failing here makes a host that lacks the interface crash at attach time rather than
            // on the first callback.
            throw new RuntimeException(context.toString()
                    + " must implement OnLightingControllerInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This removes the fragment as listener so the swatch adapter no longer calls back into it
        // after its view is gone.
        mRecentSwatchesAdapter.setOnSwatchClickedListener(null);
    }

    @Override
    public void onYesClick(int requestCode) {
        toggleBottomButtons();
    }

    @Override
    public void onNoClick(int requestCode) {

        // 1212 is the request code set for the swatch delete dialog: that answer removes the
        // stored position and saves the shortened list, and answers with other codes only refresh
        // the buttons.
        if (requestCode == 1212) {
            mRecentSwatchesAdapter.removeSwatch(deletedSwatchPos);
            SwatchManager.sharedManager().setRecentSwatches(mRecentSwatchesAdapter.getSwatchesList());
        } else {
            toggleBottomButtons();
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.add_swatch_button:

                // A colour is a duplicate if it matches a recent swatch or is a default swatch;
                // duplicates and all-zero colours are not added.
                boolean dupSwatch = false;
                final ILColor color = mAdapter.getmColor();
                for (Swatch swatch : mRecentSwatchesAdapter.getSwatchesList()) {

                    // Pure white colors are compared by their white component only
                    if (color.red == 0f && color.green == 0f && color.blue == 0f) {
                        // For example, picker (0,0,0, white 0.5) equals swatch (0,0,0, 0.5), but
                        // picker (0,0,0,0) never matches here because white must be above zero, so
                        // it falls through to the warning below.
                        if (color.white > 0f && swatch.colorRed == 0f && swatch.colorGreen == 0f
                                && swatch.colorBlue == 0f && color.white == swatch.colorWhite) {
                            dupSwatch = true;
                            break;
                        }
                    } else if (color.getColorString().equals(swatch.getColorString())) {
                        dupSwatch = true;
                        break;
                    }
                }
                if(dupSwatch == false){
                    dupSwatch = UiUtils.isDefaultSwatch(mAdapter.getmColor()) ? true: false;
                }
                if(!dupSwatch){
                    if(mAdapter.getmColor().red ==0f && mAdapter.getmColor().green ==0f&& mAdapter.getmColor().blue ==0f && mAdapter.getmColor().white ==0f){
                        YesNoDialog y = YesNoDialog.newInstance("Please choose a color", getString(R.string.warning),
                                getString(R.string.alert_button_ok), null);
                        y.show(this.getFragmentManager(), "YesNoDialog");
                    }else {
                        // The strip scrolls to the index equal to the current count, which is the
                        // count before the add.
                        mRecentSwatchesRecyclerView
                                .scrollToPosition(mRecentSwatchesAdapter.getItemCount());
                        // Without a wrapper the picker's own colour is stored; otherwise the
                        // wrapper's colour is used. Brightness is multiplied by 100, so 0.75
                        // becomes 75.
                        if (mWrapper == null) {
                            mRecentSwatchesAdapter.addSwatch(mAdapter.getmColor(), 100.0f,
                                    (mAdapter.getBrightness() * 100));
                        } else {
                            mRecentSwatchesAdapter.addSwatch(mWrapper.getColor(), 100.0f,
                                    (mWrapper.getBrightness() * 100));
                        }

                        // The whole adapter list is written back so SwatchManager's recent list
                        // matches what the strip shows.
                        SwatchManager.sharedManager().setRecentSwatches(mRecentSwatchesAdapter.getSwatchesList());
                    }
                }else{
                    YesNoDialog y = YesNoDialog.newInstance("Swatch with these settings already exist", "Found!",
                            getString(R.string.alert_button_ok), null);
                    y.show(this.getFragmentManager(), "YesNoDialog");
                }


                break;

            case R.id.add_to_favorite_button:
                // At access level 2, no favourite screen opens and only a denial toast shows.
                if(getAccessLevel() == 2){
                    Toast.makeText(getActivity(),R.string.access_denied,Toast.LENGTH_SHORT).show();
                    return;
                }
                final Intent intent = new Intent(getActivity(), CreateFavoriteActivity.class);
                if (mWrapper instanceof VelnovexGroup) {
                    intent.putExtra("selected_group_id", mWrapper.getId());
                } else {
                    // This branch casts the wrapped object to Device, so it needs a wrapper that
                    // wraps a device; the group id is added only when the device's group is found
                    // in the configuration.
                    final Group selectedGroup = ConfigurationManager.sharedInstance().configuration
                            .groupByObjectID(((Device) mWrapper.getWrappedObject())
                                    .getGroupObjectID());
                    if (selectedGroup != null) {
                        intent.putExtra("selected_group_id",
                                selectedGroup.getGroupID());
                    }
                    intent.putExtra("selected_device_id", mWrapper.getId());
                }

                startActivity(intent);
                break;
            case R.id.set_default_button:

                // Use the right approach depending on current selected object
                if (mWrapper instanceof VelnovexBulb) {
                    BulbManager.sharedInstance().setDefaultColor(mAdapter.getmColor(),
                            mAdapter.getBrightness(), (Device) mWrapper.getWrappedObject());
                } else {

                    // A group or no-bulb selection opens a group picker, preselecting the current
                    // group id or -1; setting this fragment as target makes the choice arrive in
                    // onSelectGroups.
                    final SelectGroupFragment fragment = SelectGroupFragment.newInstance(true,
                            mWrapper instanceof VelnovexGroup ? mWrapper.getId() : -1);
                    fragment.setTargetFragment(this, 0);
                    fragment.show(getFragmentManager(), null);
                }
                break;

            case R.id.done_button:
                getActivity().onBackPressed();
                break;
            default:
        }
    }

    /**
     * Takes brightness on a 0 to 100 scale and divides it by 100, so an adapter brightness of 0.6
     * sent as 60 arrives back as 0.6.
     */
    private void changeColorWithBrightness(ILColor color, float brightness) {
        // Inside ConfigureAtmosphereActivity no colour is sent to lights; only the picker shows
        // the swatch.
        if (!(getActivity() instanceof ConfigureAtmosphereActivity)) {
            if (mWrapper == null) {
                // With no current wrapper, the colour goes to all groups through BulbManager.
                BulbManager.sharedInstance().setDefaultColorForAllGroups(color, brightness / 100);
            } else {
                mWrapper.changeColorWithBrightness(brightness / 100, color);
            }
        }
    }

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.title_lighting_controller);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnLightingControllerInteractionListener {

        /**
         * Returns the lighting object the fragment should act on; it may be null, and the swatch
         * and colour paths handle that case.
         */
        VelnovexWrapper getCurrentWrapper();

        /**
         * Called by onNext after the picker's settings are saved.
         */
        void onIntroductionScreenNextButton();

        /**
         * Receives a string resource id; onResume passes the Next label.
         */
        void setNextButtonText(final int buttonText);

    }

    /**
     * Re-reads the wrapper when the fragment becomes the selected page and redraws the picker if
     * its view was built.
     */
    @Override
    public void onSelected() {
        if (mListener != null) {
            setVelnovexWrapper(mListener.getCurrentWrapper());
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSwatchClick(Swatch swatch, int position) {
        float colorWhite = swatch.colorWhite;

        // A swatch with all four channels at zero is treated as a default swatch: its colour comes
        // from its color field applied to the white colour, not from the channels.
        final boolean isDefaultColor = colorWhite == 0.0f && swatch.colorRed == 0.0f
                && swatch.colorGreen == 0.0f && swatch.colorBlue == 0.0f;
        ILColor colorToSet = null;
        if (isDefaultColor) {
            colorToSet = ILColor.whiteColor();
            colorToSet.setColor(swatch.color);

            mAdapter.setColorFromSwatch(colorToSet);
            // The current picker brightness is reused, so a swatch changes colour but not
            // brightness.
            changeColorWithBrightness(colorToSet, mAdapter.getBrightness() * 100);
            return;
        }

        colorToSet = new ILColor(swatch.colorRed, swatch.colorGreen, swatch.colorBlue,
                colorWhite);
        mAdapter.setColorFromSwatch(colorToSet);
        changeColorWithBrightness(colorToSet, mAdapter.getBrightness() * 100);
    }

    @Override
    public void onSwatchDelete(Swatch swatch, int position) {
        // The first four positions cannot be deleted; an information dialog shows and no request
        // code is set, so nothing is removed.
        if (position < 4) {

            YesNoDialog.newInstance(getString(R.string.msg_err_delete_swatch),
                    getString(R.string.title_delete_swatch), getString(R.string.alert_button_ok),
                    null).show(getChildFragmentManager(), null);
        } else {

            // The position is stored because the dialog answer arrives later through onNoClick.
            deletedSwatchPos = position;

            final YesNoDialog yesNoDialog = YesNoDialog.newInstance(
                    getString(R.string.msg_delete_swatch) + swatch.getColorString() + "?",
                    getString(R.string.title_delete_swatch), getString(R.string.button_cancel),
                    getString(R.string.alert_button_yes));

            // Request code 1212 marks this dialog's answer as a swatch delete.
            yesNoDialog.setListener(this, 1212);
            yesNoDialog.show(getChildFragmentManager(), null);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty selection does nothing, a single group gets the colour as its default, and two or
     * more apply it to all groups, not just those chosen.
     */
    @Override
    public void onSelectGroups(Group[] selectedGroups) {

        if (0 < selectedGroups.length) {

            if (1 < selectedGroups.length) {
                // Brightness is passed as the adapter reports it, without the multiply-by-100 step
                // used for swatches.
                BulbManager.sharedInstance().setDefaultColorForAllGroups(mAdapter.getmColor(),
                        mAdapter.getBrightness());
            } else {

                BulbManager.sharedInstance().setDefaultColor(mAdapter.getmColor(),
                        mAdapter.getBrightness(), selectedGroups[0]);
            }

        }

    }

    /**
     * The picker settings are saved before the host is told to advance, so the next screen sees
     * the saved values.
     */
    @Override
    public void onNext() {
        mAdapter.saveLightSettings();
        mListener.onIntroductionScreenNextButton();
    }
}
