/*
 * Shows a list of preset whites for the bulb or group that the host activity supplies, and lets
 * the user save the picked white as a favorite or as the default turn-on color. The host must
 * implement the nested listener interface. Attaching reads the current wrapper from it, and
 * configuration updates, state updates and selection read it again. onCreateView builds the preset
 * list (shorter when the target is white-only), gives it to the adapter, and chooses which bottom
 * buttons to show from a saved flag and the type of the host activity. Default colors are sent to
 * the bulb manager, either directly for a bulb or through a group-picker dialog that calls back
 * onSelectGroups.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.CreateFavoriteActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.adapters.WhitesAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.dialogs.SelectGroupFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.sdk.VelnovexDef;
import com.velnovex.utils.DividerItemDecoration;
import com.velnovex.utils.FontUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment listing white color presets.
 * <p/>
 * Activities containing this fragment MUST implement the {@link com.velnovex.fragments.WhitesFragment.OnWhitesInteractionListener}
 * interface.
 */
public class WhitesFragment extends ConfigurationChangeObserverFragment implements
        TitleProvider, View.OnClickListener, YesNoDialog.OnButtonClickistener, SelectableFragment, SelectGroupFragment.OnSelectGroupInteractionListener {

    /**
     * Top padding in pixels for the root view. The value -1 means none has been set, and
     * onCreateView only applies values of zero or more.
     */
    private int topPadding = -1;

    /**
     * Built in onCreateView. The buttons read the currently picked white and its brightness from
     * it, so it must exist before any click arrives.
     */
    private WhitesAdapter mWhitesAdapter;

    /**
     * Set in attachListener and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnWhitesInteractionListener mListener;

    private CenteredLeftDrawableButton mAddToFavoriteButton;
    private CenteredLeftDrawableButton mDoneButton;
    private CenteredLeftDrawableButton mSetDefaultButton;
    private View mSeperatorView;

    /**
     * The bulb or group being edited, as read from the listener. When it is null, default colors
     * go to all groups and the white-only check covers the whole configuration.
     */
    private VelnovexWrapper mWrapper;
    private ViewGroup mButtonsLayout;

    /**
     * When true, only the Done button is shown in place of the favorite and set-default bar. The
     * flag is saved and restored across recreation.
     */
    private boolean mShowDoneInPlaceOfBottomBar = false;
    private static final String ARGS_ID = "ARGS_ID";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment WhitesFragment.
     */
    public static WhitesFragment newInstance() {
        WhitesFragment fragment = new WhitesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static WhitesFragment newInstance(int id) {
        WhitesFragment fragment = new WhitesFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    public WhitesFragment() {
    }

    /**
     * Stores the padding so onCreateView can apply it later. If the view already exists, the
     * padding is applied at once. Only the top edge changes; the other paddings are kept.
     */
    public void addTopPadding(int topPadding) {
        this.topPadding = topPadding;

        View view = getView();
        if (view!= null) {
            view.setPadding(
                    view.getPaddingLeft(),
                    this.topPadding,
                    view.getPaddingRight(),
                    view.getPaddingBottom()
            );
        }
    }


    @Override
    public void onConfigurationUpdated() {
        Log.d(TAG, "onConfigurationUpdated");
        refreshUi();
    }

    @Override
    public void onStatesUpdated() {
        Log.d(TAG, "onStatesUpdated");
        refreshUi();
    }

    /**
     * Returns early while detached, because mListener is cleared in onDetach and would be null.
     * Otherwise it reads the wrapper again from the host.
     */
    private void refreshUi() {
        Log.d(TAG, "refreshUi");
        if(getActivity()==null){
            Log.i(TAG, "Not attached to the activity. Ignoring configuration/states change.");
            return;
        }
        setVelnovexWrapper(mListener.getCurrentWrapper());
    }

    /**
     * Only stores the field. The adapter keeps its own wrapper, so callers that need the list to
     * follow must also pass the wrapper to it, as onSelected does.
     */
    private void setVelnovexWrapper(VelnovexWrapper wrapper) {
        mWrapper = wrapper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_whites, container, false);

        FontUtil.overrideFonts(inflater.getContext(),view);

        // A saved padding replaces any value set through addTopPadding before recreation. The -1
        // default leaves the padding untouched.
        if (savedInstanceState != null) {
            this.topPadding = savedInstanceState.getInt(KEY_TOP_PADDING, -1);
        }

        if (this.topPadding >= 0) {
            view.setPadding(
                    view.getPaddingLeft(),
                    this.topPadding,
                    view.getPaddingRight(),
                    view.getPaddingBottom()
            );
        }
        mButtonsLayout=(ViewGroup)view.findViewById(R.id.bottom_controls_layout);
        // The list is built before the adapter so that its length matches mWrapper as read during
        // attach.
        List<WhitesAdapter.Item> list = getWhitesList(view.getContext());

        final RecyclerView whitesRecyclerView = (RecyclerView) view.findViewById(R.id.whites_recyclerview);
        mWhitesAdapter = new WhitesAdapter(view.getContext(), list, mWrapper);
        whitesRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // Without an item animator, row changes are shown at once with no change animation.
        whitesRecyclerView.setItemAnimator(null);
        whitesRecyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(inflater.getContext(), R.drawable.ic_black_divider)) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Dividers span the padded width of the list. The loop stops at childCount - 1, so
                // the last visible child never gets one; with 5 children, only indexes 0 to 3 are
                // checked.
                final int left = parent.getPaddingLeft();
                final int right = parent.getWidth() - parent.getPaddingRight();

                final int childCount = parent.getChildCount();
                for (int i = 0; i < childCount - 1; i++) {
                    final View child = parent.getChildAt(i);
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int viewPosition = params.getViewAdapterPosition();
                    int viewType = parent.getAdapter().getItemViewType(viewPosition);
                    // Dividers are drawn only below rows of view type 1
                    if (viewType == 1) {
                        // The divider starts just below the child's bottom margin, and its height
                        // is the drawable's intrinsic height.
                        final int top = child.getBottom() + params.bottomMargin;
                        final int bottom = top + mDivider.getIntrinsicHeight();

                        mDivider.setBounds(left, top, right, bottom);
                        mDivider.draw(c);
                    }
                }
            }
        });
        whitesRecyclerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Each row gets one ninth of the measured list height; for example, 900 px
                        // gives 100 px rows. The listener removes itself, so this runs only once,
                        // after the first layout.
                        int rowHeight = whitesRecyclerView.getMeasuredHeight() / 9;
                        Log.v(TAG,"whitesRecyclerView.getMeasuredHeight(): " + whitesRecyclerView.getMeasuredHeight() + ", rowHeight: " + rowHeight);
                        whitesRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mWhitesAdapter.setmRowHeight(rowHeight);
                    }
                });

        whitesRecyclerView.setAdapter(mWhitesAdapter);

        mAddToFavoriteButton = (CenteredLeftDrawableButton) view.findViewById(R.id.add_to_favorite_button);
        mAddToFavoriteButton.setOnClickListener(this);

        mSetDefaultButton = (CenteredLeftDrawableButton) view.findViewById(R.id.set_default_button);
        mSetDefaultButton.setOnClickListener(this);

        mDoneButton = (CenteredLeftDrawableButton) view.findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(this);

        mSeperatorView = view.findViewById(R.id.seperator_view);

        // The flag is restored only after all buttons are found, so toggleBottomButtons can apply
        // it to them.
        if (savedInstanceState != null) {
            mShowDoneInPlaceOfBottomBar = savedInstanceState.getBoolean(KEY_SHOW_DONE_BUTTON, false);
        }

        toggleBottomButtons();

        return view;
    }

    /**
     * The done flag is applied first, and then the host type may override it. In
     * NetworkControlDetailActivity the favorite button and separator are always hidden. Other
     * hosts, except the search flow, make the favorite button and separator visible even when the
     * done flag is set.
     */
    private void toggleBottomButtons() {

        if (mShowDoneInPlaceOfBottomBar) {
            mDoneButton.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setVisibility(View.GONE);
            mSetDefaultButton.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.GONE);
        }
        else {
            mDoneButton.setVisibility(View.GONE);
            mAddToFavoriteButton.setVisibility(View.VISIBLE);
            mSetDefaultButton.setVisibility(View.VISIBLE);
            mSeperatorView.setVisibility(View.VISIBLE);
        }
        if(getActivity() instanceof SearchNewVelnovexActivity){
            // The search flow keeps the buttons as set above

        }else if(getActivity() instanceof NetworkControlDetailActivity){

            // A non-virtual group gets a visible button labelled Next. Every other wrapper,
            // including null, hides the whole bottom layout. The wrapped object is cast to Group,
            // so a VelnovexGroup here must wrap a Group.
            if((this.mWrapper instanceof  VelnovexGroup) && !((Group)this.mWrapper.getWrappedObject()).getIsVirtual()) {
                mSetDefaultButton.setVisibility(View.VISIBLE);
                mButtonsLayout.setVisibility(View.VISIBLE);
                mSetDefaultButton.setText(getString(R.string.button_next));
            }else{
                mSetDefaultButton.setVisibility(View.GONE);
                mButtonsLayout.setVisibility(View.GONE);
                mSetDefaultButton.setText(getString(R.string.button_apply));
            }
            mSeperatorView.setVisibility(View.GONE);
            mAddToFavoriteButton.setVisibility(View.GONE);

        }else{
            mSeperatorView.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setOnClickListener(this);
        }

    }


    /**
     * Sets the flag for a later onCreateView, and updates the buttons now if they exist. Unlike
     * toggleBottomButtons, it does not look at the host activity type.
     */
    public void showDoneInPlaceOfBottomBar() {
        mShowDoneInPlaceOfBottomBar = true;
        // The buttons are null before onCreateView and after onDestroyView, so the view update is
        // skipped then.
        if(null!=mAddToFavoriteButton && null != mSetDefaultButton) {
            mDoneButton.setVisibility(View.VISIBLE);
            mAddToFavoriteButton.setVisibility(View.GONE);
            mSeperatorView.setVisibility(View.GONE);
            mSetDefaultButton.setVisibility(View.GONE);
        }

    }


    /**
     * Returns 13 presets normally. When the target is white-only, cool white and candle light are
     * left out, which leaves 11. Order is kept because the items are added in sequence.
     */
    private List<WhitesAdapter.Item> getWhitesList(final Context context) {
        final List<WhitesAdapter.Item> list = new ArrayList<WhitesAdapter.Item>();
        // With no wrapper, this falls back to the static check over the whole configuration.
        boolean showAllWhites = !(mWrapper == null ? isWhiteOnly() : mWrapper.isWhiteOnly());
        if(showAllWhites) {
            list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_cool_white), new ILColor(0.0f,0.26666668f,0.43529412f,1.0f)));
        }
        list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_daylight), new ILColor(0.0f,0.27058825f,0.3254902f, 1.00f)));
        list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_incandescent), new ILColor(0.0f,0.1254902f,0.12941177f,1.0f)));
        list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_natural_white), new ILColor(0.08627451f,0.0f,0.06666667f,1.0f)));
        list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_early_morning), new ILColor(0.3254902f,0.29411766f,0.0f,1.0f)));
        list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_sunrise), new ILColor(0.41960785f,0.0f,0.0f,1.0f)));
        list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_edison_bulb), new ILColor(0.6862745f,0.7058824f,0.0f,0.24705882f)));
        if(showAllWhites) {
            list.add(new WhitesAdapter.Item(context.getString(R.string.listitem_whites_candle_light), new ILColor(1.0f,0.74509805f,0.0f,0.11372549f)));
        }

        list.add(new WhitesAdapter.Item(getString(R.string.listitem_whites_meshtek_nugget_warm), new ILColor(1.0f,0.50980395f,0.078431375f,0.0f)));
        list.add(new WhitesAdapter.Item(getString(R.string.listitem_whites_c9_pure_white), new ILColor(1.0f,0.78431374f,0.78431374f,0.0f)));
        list.add(new WhitesAdapter.Item(getString(R.string.listitem_whites_c9_warm), new ILColor(1.0f,0.36862746f,0.05490196f,0.0f)));
        list.add(new WhitesAdapter.Item(getString(R.string.listitem_whites_nugget_warm), new ILColor(1.0f,0.3764706f,0.0627451f,0.0f)));
        list.add(new WhitesAdapter.Item(getString(R.string.listitem_whites_mr16_warm), new ILColor(1.0f,0.7058824f,0.0627451f,0.6627451f)));

        return list;
    }

    public static boolean isWhiteOnly() {
        // true when any non-deleted group holds a device of type 8 or 9
        if(ConfigurationManager.sharedInstance().configuration==null){
            return false;
        }
        // Returns at the first matching device. A configuration with no groups or no devices
        // yields false.
        for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            for (Device device : group.devices) {
                int deviceType = device.getDeviceType();
                if (    deviceType == VelnovexDef.LED_TYPE_WHITE_A19 ||
                        deviceType == VelnovexDef.LED_TYPE_WHTIE_BR30) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final String TAG = "WhitesFragment";
    private static final String KEY_TOP_PADDING = "KEY_TOP_PADDING";
    private static final String KEY_SHOW_DONE_BUTTON = "KEY_SHOW_DONE_BUTTON";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A fresh bundle stands in when none is given, so the two puts below cannot hit null.
        if (outState == null) {
            outState = new Bundle();
        }

        outState.putInt(KEY_TOP_PADDING, this.topPadding);
        outState.putBoolean(KEY_SHOW_DONE_BUTTON, mShowDoneInPlaceOfBottomBar);

        super.onSaveInstanceState(outState);
    }

    /**
     * Both overloads route to attachListener. When the framework calls both, the listener and
     * wrapper are simply set again.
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
    /**
     * Throws if the host does not implement the listener. Reading the wrapper here means mWrapper
     * is set before onCreateView builds the list.
     */
    private void attachListener(Context context) {

        if (context instanceof OnWhitesInteractionListener) {
            mListener = (OnWhitesInteractionListener) context;
            setVelnovexWrapper(mListener.getCurrentWrapper());
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnWhitesInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later calls do not reach a detached host; refreshUi checks getActivity() and
        // onSelected checks mListener.
        mListener = null;
    }


    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.title_whites);
    }

    @Override
    public void onYesClick(int requestCode) {
        toggleBottomButtons();
    }

    /**
     * Unlike onYesClick, this also saves the default turn-on color after restoring the buttons.
     */
    @Override
    public void onNoClick(int requestCode) {
        toggleBottomButtons();
        setDefaultTurnOnColor();

    }

    /**
     * With no wrapper, the adapter's picked color goes to all groups, with brightness turned from
     * percent to a 0–1 scale (75 becomes 0.75f); nothing happens if no white is picked. With a
     * wrapper, the wrapper's own brightness and color are used instead of the adapter's.
     */
    private void setDefaultTurnOnColor() {
        if(mWrapper==null){
            if(mWhitesAdapter.getmCurrentColor()!=null) {
                BulbManager.sharedInstance().setDefaultColorForAllGroups(
                        mWhitesAdapter.getmCurrentColor(), (mWhitesAdapter.getBrightness() / 100.0f));
            }
        }else {
            mWrapper.setDefaultTurnOnColor(mWrapper.getBrightness(), mWrapper.getColor());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.add_to_favorite_button:
                // Access level 2 blocks favorite creation and shows a toast instead.
                if(getAccessLevel() == 2){
                    Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getActivity(), CreateFavoriteActivity.class);
                // A group passes only its own id. For any other wrapper the wrapped object is cast to
                // Device and its group is looked up by object ID. The group id extra is added only
                // when that group is found, while the device id is always added.
                if (this.mWrapper instanceof VelnovexGroup) {
                    intent.putExtra("selected_group_id", mWrapper.getId());
                } else if (mWrapper != null) {
                    // Looking up the group needs a loaded configuration, and the wrapped object is
                    // cast to Device.
                    Group g = ConfigurationManager.sharedInstance().configuration.groupByObjectID(
                            ((Device)mWrapper.getWrappedObject()).getGroupObjectID()
                    );
                    if (g != null) {
                        intent.putExtra("selected_group_id", g.getGroupID());
                    }
                    intent.putExtra("selected_device_id", mWrapper.getId());
                }
                startActivity(intent);
                break;
            case R.id.set_default_button:
                // A picked white is required. A bulb gets its default at once. A group or no
                // wrapper opens the group picker, preselecting the group's id or -1. Because this
                // fragment is set as its target, the result comes back through onSelectGroups.
                if(mWhitesAdapter.getmCurrentColor()!=null) {
                    if (this.mWrapper instanceof VelnovexBulb) {
                        BulbManager.sharedInstance().setDefaultColor(
                                mWhitesAdapter.getmCurrentColor(), mWhitesAdapter.getBrightness() / 100.0f, (Device)mWrapper.getWrappedObject()
                        );
                    } else {
                        SelectGroupFragment selectGroupFragment = SelectGroupFragment.newInstance(true,
                                this.mWrapper instanceof VelnovexGroup ?
                                        mWrapper.getId() : -1
                                );
                        selectGroupFragment.setTargetFragment(this, 0);
                        selectGroupFragment.show(getFragmentManager(), null);
                    }
                }else{
                    Toast.makeText(getContext(),"Please Select a white",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.done_button:

                // Saves the default color, tells the search activity that a color was chosen, and
                // then leaves the screen through back navigation.
                setDefaultTurnOnColor();
                if(getActivity() instanceof SearchNewVelnovexActivity){
                    ((SearchNewVelnovexActivity)getActivity()).onChooseColor();
                }
                getActivity().onBackPressed();
            default:
                break;
        }
    }

    /**
     * Reads the current wrapper again and passes it to the adapter, if the view exists. Nothing
     * happens while detached.
     */
    @Override
    public void onSelected() {
            if (mListener != null) {
                setVelnovexWrapper(mListener.getCurrentWrapper());
                if(mWhitesAdapter!=null){
                    mWhitesAdapter.setVelnovexWrapper(mWrapper);
                }
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onSelectGroups(Group[] groups) {
        if(groups.length>0){
            if(groups.length>1){

                if(mWhitesAdapter.getmCurrentColor()!=null) {
                    BulbManager.sharedInstance().setDefaultColorForAllGroups(
                            mWhitesAdapter.getmCurrentColor(), (mWhitesAdapter.getBrightness() / 100.0f));
                }
            }
            else{
                if(mWhitesAdapter.getmCurrentColor()!=null) {
                    BulbManager.sharedInstance().setDefaultColor(
                            mWhitesAdapter.getmCurrentColor(),
                            mWhitesAdapter.getBrightness() / 100.0f,
                            groups[0]);
                }
            }
        }

    }

    @Override
    public void onDestroyView() {
        // Clears the listeners and references, so showDoneInPlaceOfBottomBar's null check skips
        // view updates once the view is gone.
        mAddToFavoriteButton.setOnClickListener(null);
        mAddToFavoriteButton = null;
        mSetDefaultButton.setOnClickListener(null);
        mSetDefaultButton = null;
        mDoneButton.setOnClickListener(null);
        mDoneButton = null;
        super.onDestroyView();
    }

    /**
     * Lets the fragment read the host's current bulb or group. A null result is treated as acting
     * on all groups.
     */
    public interface OnWhitesInteractionListener {
        VelnovexWrapper getCurrentWrapper();
    }
}
