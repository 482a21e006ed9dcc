/*
 * Shows the favorites held by the shared ConfigurationManager configuration in a RecyclerView and
 * lets the user create, edit, rename and delete them. Each refresh path (view creation, resume,
 * rotation, configuration and state callbacks, tab selection and the adapter's own change events)
 * reloads the non-deleted favorites into mFavs, rebuilds mWrappersList through initWrapper, and
 * hands that list to FavoriteItemsAdapter. initWrapper also drops favorites none of whose details
 * match a known group. toggleEditButton then picks which of the edit, create, divider and done
 * controls are visible. Deleting a favorite marks it, saves the configuration locally and asks the
 * service to delete it while the host activity shows a progress dialog.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.CreateFavoriteActivity;
import com.velnovex.adapters.FavoriteItemsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.EditFavoriteOptionsDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexFavorite;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.SelectableFragment;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Use the {@link FavoriteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavoriteFragment extends ConfigurationChangeObserverFragment implements EditFavoriteOptionsDialogFragment.OnEditFavoriteOptionsInteractionListener, FavoriteItemsAdapter.OnEditNameDoneListener, SelectableFragment {
    private RecyclerView mfavoritesRecyclerView;
    private FavoriteItemsAdapter mFavoritesItemsAdapter;
    private Button mCreateFavoriteButton;
    private Button mEditFavoriteButton;
    private View mDividerView;
    /**
     * Wrappers built from mFavs by initWrapper; the field keeps the same list object, which is
     * cleared and refilled in place and passed to the adapter through setWrapperList.
     */
    private List<VelnovexWrapper> mWrappersList = new ArrayList<>();
    private LinearLayout llEmptyMessage;
    /**
     * Favorites from the last load; several refresh paths compare its size with mWrappersList to
     * decide whether a rebuild is needed.
     */
    private List<ILFavorite> mFavs = new ArrayList<>();
    /**
     * Done button shown in edit mode; clicking it ends editing and brings back the edit, create
     * and divider views.
     */
    private Button mDoneutton;

    public FavoriteFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FavoriteFragment.
     */
    public static FavoriteFragment newInstance() {
        FavoriteFragment fragment = new FavoriteFragment();
        // The bundle is empty; onCreate reads it but takes nothing from it.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve passed arguments (if relevant).
        Bundle args = getArguments();
    }

    /**
     * Rebuilds mWrappersList from the given favorites and shows the empty message when there are
     * none. A favorite is kept only if at least one of its details has a groupId that the
     * configuration resolves to a group. Example: with three details, two pointing at missing
     * groups and one at an existing group, included ends at 1 and the favorite is kept; if all
     * three groups are missing, included stays 0 and the favorite is also removed from the
     * configuration. It touches views, so it can only run once onCreateView has found them.
     */
    private void initWrapper(List<ILFavorite> list) {
        if (list == null || list.isEmpty()) {
            llEmptyMessage.setVisibility(View.VISIBLE);
        } else {
            llEmptyMessage.setVisibility(View.GONE);
        }
        // Clearing first makes the list hold only wrappers for the current input, not leftovers
        // from an earlier call.
        mWrappersList.clear();
        for (ILFavorite favorite : list) {
            int included = 0;
            for (ILFavoriteDetail favoriteDetail : favorite.details.details) {
                if (ConfigurationManager.sharedInstance().configuration.groupByGroupID(favoriteDetail.groupId) != null) {
                    ++included;
                }
            }
            if (included == 0) {
                // Remove empty favorites
                ConfigurationManager.sharedInstance().configuration.removeFavorite(favorite);
                continue;
            }
            VelnovexFavorite velnovexFavorite = new VelnovexFavorite(favorite);
            mWrappersList.add(velnovexFavorite);
        }
        // Which edit controls are visible depends on whether the rebuilt list is empty, so they
        // are recomputed after every rebuild.
        toggleEditButton();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // performClick runs the Done button's own listener, so edit mode ends exactly as if the
        // user had tapped Done.
        if (getAccessLevel() == 2 && mFavoritesItemsAdapter.isEditing()) {
            mDoneutton.performClick();
        }
        // The rebuild happens only when the counts differ, e.g. 5 loaded favorites against 4
        // wrappers; equal counts leave the list alone.
        if (mFavoritesItemsAdapter != null && mFavs != null && mWrappersList != null) {
            if (mFavs.size() != mWrappersList.size()) {
                mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
                initWrapper(mFavs);
                if (mFavoritesItemsAdapter != null) {
                    mFavoritesItemsAdapter.setWrapperList(mWrappersList);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFavoritesItemsAdapter != null && mFavs != null && mWrappersList != null) {
            mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
            initWrapper(mFavs);
            if (mFavoritesItemsAdapter != null) {
                mFavoritesItemsAdapter.setWrapperList(mWrappersList);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        mfavoritesRecyclerView = (RecyclerView) view.findViewById(R.id.favoritesRecyclerview);
        mCreateFavoriteButton = (Button) view.findViewById(R.id.createFavoriteButton);
        mEditFavoriteButton = (Button) view.findViewById(R.id.createFavoriteFilter);
        llEmptyMessage = (LinearLayout) view.findViewById(R.id.ll_empty_msg);
        mDividerView = view.findViewById(R.id.fragment_divider_view);
        mDoneutton = (Button) view.findViewById(R.id.doneButton);
        // Hidden at first; toggleEditButton decides later from the list and the editing state.
        mDoneutton.setVisibility(View.GONE);
        mDoneutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFavoritesItemsAdapter == null) {
                    return;
                }
                mFavoritesItemsAdapter.endEditing();
                mEditFavoriteButton.setVisibility(View.VISIBLE);
                mCreateFavoriteButton.setVisibility(View.VISIBLE);
                mDividerView.setVisibility(View.VISIBLE);
                mDoneutton.setVisibility(View.GONE);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false);
        mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
        // initWrapper runs here before the adapter is created, so its toggleEditButton call sees a
        // null adapter and treats the screen as not editing; toggleEditButton runs again at the
        // end of this method.
        initWrapper(mFavs);

        mfavoritesRecyclerView.setNestedScrollingEnabled(true);
        mfavoritesRecyclerView.setLayoutManager(layoutManager);
        mFavoritesItemsAdapter = new FavoriteItemsAdapter(getContext(), this, layoutManager);
        mFavoritesItemsAdapter.setWrapperList(mWrappersList);
        // Only full-change events such as notifyDataSetChanged reach this override; item-range
        // notifications hit the observer's default empty methods. On each full change the
        // favorites are reloaded, and the wrappers are rebuilt only when the two counts differ.
        mFavoritesItemsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
                if (mFavs == null || mWrappersList == null) {
                    return;
                }
                if (mFavs.size() != mWrappersList.size()) {
                    initWrapper(mFavs);
                    if (mFavoritesItemsAdapter != null) {
                        mFavoritesItemsAdapter.setWrapperList(mWrappersList);
                    }

                }
            }
        });
        mFavoritesItemsAdapter.setOnEditNameDoneListener(this);
        mfavoritesRecyclerView.setAdapter(mFavoritesItemsAdapter);

        // Access level 2 gets an access-denied toast. With no groups other than the gateway, a
        // dialog shows instead; otherwise CreateFavoriteActivity starts with request code 11100,
        // which onActivityResult matches.
        mCreateFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Check::", "check access Level::" + getAccessLevel());
                if (getAccessLevel() == 2) {
                    Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway().size() == 0) {
                    YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.alert_msg_no_device), getString(R.string.button_create_favorite), getString(R.string.alert_button_ok), null);
                    dialog.show(getFragmentManager(), null);

                } else {
                    Intent intent = new Intent(getActivity(), CreateFavoriteActivity.class);
                    startActivityForResult(intent, 11100);
                }
            }
        });

        mEditFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAccessLevel() == 2) {
                    Toast.makeText(getActivity(), R.string.access_denied, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tapping Edit again while editing acts like Done; otherwise it hides the edit,
                // create and divider views, shows Done and puts the adapter into edit mode.
                if (mFavoritesItemsAdapter.isEditing()) {
                    mFavoritesItemsAdapter.endEditing();
                    mEditFavoriteButton.setVisibility(View.VISIBLE);
                    mCreateFavoriteButton.setVisibility(View.VISIBLE);
                    mDividerView.setVisibility(View.VISIBLE);
                    mDoneutton.setVisibility(View.GONE);
                } else {
                    mEditFavoriteButton.setVisibility(View.GONE);
                    mCreateFavoriteButton.setVisibility(View.GONE);
                    mDividerView.setVisibility(View.GONE);
                    mDoneutton.setVisibility(View.VISIBLE);
                    mFavoritesItemsAdapter.startEditing();
                }
            }
        });
        toggleEditButton();
        return view;
    }

    /**
     * After 200 ms, clicks Done if it is visible, so it only ends edit mode when one is open. new
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one.
     */
    public void endEditWhileSwipe() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (mDoneutton != null && mDoneutton.getVisibility() == View.VISIBLE) {
                mDoneutton.performClick();
            }
        }, 200);
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener stops the adapter from calling back into this fragment once its
        // view is gone; notifyDataSetChanged also fires the onChanged observer registered in
        // onCreateView.
        mFavoritesItemsAdapter.setOnEditNameDoneListener(null);
        mFavoritesItemsAdapter.notifyDataSetChanged();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationUpdated() {
        if (getActivity() == null) {
            Log.i("FavoriteFragment", "Not attached to the activity. Ignoring configuration change.");
            return;
        }
        Log.i("FavoriteFragment", "onConfigUpdated");
        mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
        for (ILFavorite ilFavorite : mFavs) {
            Log.i("FavoriteFragment", "onConfigUpdated:::Details" + ilFavorite.jsonRepresentation());
        }
        if (mFavs != null && mWrappersList != null) {
            initWrapper(mFavs);
            if (mFavoritesItemsAdapter != null) {
                mFavoritesItemsAdapter.setWrapperList(mWrappersList);
            }
        }

        if (mFavs == null || mFavs.isEmpty()) {
            if (mFavoritesItemsAdapter != null) {
                if (mFavoritesItemsAdapter.isEditing()) {
                    mFavoritesItemsAdapter.endEditing();
                }
            }
        }
    }

    @Override
    public void onStatesUpdated() {
        if (getActivity() == null) {
            Log.i("FavoriteFragment", "Not attached to the activity. Ignoring states change.");
            return;
        }
        Log.i("FavoriteFragment", "onStatesUpdated");
        mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
        if (mFavs != null && mWrappersList != null) {
            if (mFavs.size() != mWrappersList.size()) {
                initWrapper(mFavs);
                if (mFavoritesItemsAdapter != null) {
                    mFavoritesItemsAdapter.setWrapperList(mWrappersList);
                }
            }
        }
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

    private void attachListener(Context context) {
    }

    @Override
    public void renameFavorite(VelnovexWrapper VelnovexWrapper) {
        if (mFavoritesItemsAdapter != null) {
            mFavoritesItemsAdapter.renameFavorite(VelnovexWrapper);
        }
    }

    @Override
    public void removeFavorite(ILFavorite favorite) {
        deleteFavourite(favorite);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onEditNameComplete(String newName) {
        mDoneutton.setVisibility(View.VISIBLE);
        if (mFavoritesItemsAdapter != null) {
            mFavoritesItemsAdapter.endEditingName();
        }
    }

    @Override
    public void onSelected() {
        if (mFavoritesItemsAdapter != null && mFavs != null && mWrappersList != null) {
            if (mFavs.size() != mWrappersList.size()) {
                mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
                initWrapper(mFavs);
                if (mFavoritesItemsAdapter != null) {
                    mFavoritesItemsAdapter.setWrapperList(mWrappersList);
                }

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the create screen started with request code 11100 triggers
        // the progress display.
        if (requestCode == 11100 && resultCode == Activity.RESULT_OK) {
            handleProgress();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the host BaseActivity's progress dialog for 2000 ms, then hides it through the
     * captured activity, without waiting on any reply. Hosts that are not a BaseActivity get
     * nothing.
     */
    private void handleProgress() {
        if (getActivity() == null || !(getActivity() instanceof BaseActivity)) {
            return;
        }
        BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.showProgressDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity that showed the dialog hides it, even if this screen was left.
                baseActivity.hideProgressDialog();
            }
        }, 2000);
    }

    /**
     * Three states: an empty list shows only Create; a non-empty list in edit mode shows only
     * Done; otherwise Edit, Create and the divider show and Done is hidden.
     */
    private void toggleEditButton() {
        if (mWrappersList.isEmpty()) {
            mEditFavoriteButton.setVisibility(View.GONE);
            mCreateFavoriteButton.setVisibility(View.VISIBLE);
            mDividerView.setVisibility(View.GONE);
            mDoneutton.setVisibility(View.GONE);
        } else {
            if (mFavoritesItemsAdapter != null && mFavoritesItemsAdapter.isEditing()) {
                mEditFavoriteButton.setVisibility(View.GONE);
                mCreateFavoriteButton.setVisibility(View.GONE);
                mDividerView.setVisibility(View.GONE);
                mDoneutton.setVisibility(View.VISIBLE);
            } else {
                mEditFavoriteButton.setVisibility(View.VISIBLE);
                mCreateFavoriteButton.setVisibility(View.VISIBLE);
                mDividerView.setVisibility(View.VISIBLE);
                mDoneutton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When online, the favorite is marked deleted, its configuration IDs and object manager are
     * cleared, and it is taken out of the favorites list and saved locally before the service is
     * asked to delete it. Either outcome hides the progress dialog; success adds a toast, and
     * failure also calls removeFavorite. When offline, only removeFavorite runs, with no service
     * call and no local save here.
     */
    private void deleteFavourite(final ILFavorite data) {
        if (ReachabilityManager.sharedInstance().isInternetReachable) {
            // The answer may come after this screen was left; the activity that showed the
            // progress dialog hides it.
            final BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.showProgressDialog();
            // These changes and the local save happen before the service answers, so the saved
            // configuration no longer lists the favorite even if the request fails.
            data.isDeleted = true;
            data.setConfigurationObjectID(null);
            data.setConfigurationUID(null);
            data.setObjectManager(null);
            ConfigurationManager.sharedInstance().configuration.favorites.remove(data);
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
            ConfigurationManager.sharedInstance().deleteFavorite(data, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object response) {
                    baseActivity.hideProgressDialog();
                    Toast.makeText(baseActivity, baseActivity.getString(R.string.msg_scene_delete), Toast.LENGTH_SHORT).show();
                    super.onSuccess(response);
                }

                @Override
                public void onFailure(Exception error) {
                    baseActivity.hideProgressDialog();
                    super.onFailure(error);
                    ConfigurationManager.sharedInstance().configuration.removeFavorite(data);
                }
            });
        } else {
            ConfigurationManager.sharedInstance().configuration.removeFavorite(data);
        }
    }
}
