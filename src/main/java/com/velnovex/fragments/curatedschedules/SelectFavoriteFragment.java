/*
 * Lets the user pick one non-deleted favourite from a vertical list, as one step of a multi-screen
 * flow whose host activity drives the Next button. The selected favourite id lives in
 * mSelectedFavoriteId and is mirrored on the host listener under key 9857. It is read when the
 * host attaches and when the view is built, and written on each row click and again when Next is
 * accepted. The favourite list is reloaded from the shared configuration and pushed into the
 * adapter on resume, on configuration changes, and when the configuration or states update. Row
 * clicks are wired only between onResume and onPause.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.SelectFavoriteAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.fragments.ConfigurationChangeObserverFragment;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment MUST implement the {@link OnFavoriteInteractionListener}
 */
public class SelectFavoriteFragment extends ConfigurationChangeObserverFragment implements OnItemClickListener<ILFavorite>, NextActionProvider {
    private List<VelnovexWrapper> mWrappersList = new ArrayList<VelnovexWrapper>();
    private List<ILFavorite>  mFavs = new ArrayList<ILFavorite>();

    /**
     * Selected favourite id; onNext treats zero or below as no selection.
     */
    private int mSelectedFavoriteId;
    private RecyclerView mfavoritesRecyclerView;
    private SelectFavoriteAdapter mFavoritesItemsAdapter;
    private OnFavoriteInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SelectFavoriteFragment() {
    }

    public static SelectFavoriteFragment newInstance() {
        SelectFavoriteFragment fragment = new SelectFavoriteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refresh is skipped until onCreateView has created the adapter, and otherwise runs only
        // when the cached favourites and mWrappersList differ in size.
        if (mFavoritesItemsAdapter != null && mFavs != null && mWrappersList != null && mFavs.size() != mWrappersList.size()) {
            mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
            ArrayList<ILFavorite> favs = (ArrayList<ILFavorite>) mFavs;
            if (mFavoritesItemsAdapter != null) {
                mFavoritesItemsAdapter.setFavoriteItems(favs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clicks are routed to this fragment only while it is resumed, so onItemClick can count on
        // mListener being attached; onPause removes the route again.
        if (mFavoritesItemsAdapter != null) {
            mFavoritesItemsAdapter.setOnItemClickListener(this);
            if (mFavs != null && mWrappersList != null && mFavs.size() != mWrappersList.size()) {
                mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
                ArrayList<ILFavorite> favs = (ArrayList<ILFavorite>) mFavs;
                if (mFavoritesItemsAdapter != null) {
                    mFavoritesItemsAdapter.setFavoriteItems(favs);
                }
            }
        }

        if (mListener != null) {
            // The host owns the Next button, so this step resets its text each time it comes to
            // the front.
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFavoritesItemsAdapter != null) {
            // Removing the click listener stops selections from reaching the host while this step
            // is not in the foreground.
            mFavoritesItemsAdapter.setOnItemClickListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        mfavoritesRecyclerView = (RecyclerView) view.findViewById(R.id.favoritesRecyclerview);
        // The shared favourites layout has divider, create, filter and done controls that this
        // step hides, leaving only the list.
        view.findViewById(R.id.fragment_divider_view).setVisibility(View.GONE);
        view.findViewById(R.id.createFavoriteButton).setVisibility(View.GONE);
        view.findViewById(R.id.createFavoriteFilter).setVisibility(View.GONE);
        view.findViewById(R.id.doneButton).setVisibility(View.GONE);

        mfavoritesRecyclerView.setNestedScrollingEnabled(true);
        mfavoritesRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));

        mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();

        if (mListener != null) {
            // Re-reads the id the host keeps under key 9857, so a selection made before the view
            // was rebuilt is shown again; the cast needs the host to hold an Integer there.
            mSelectedFavoriteId = (Integer) mListener.getDataFor(9857);
        }

        mFavoritesItemsAdapter = new SelectFavoriteAdapter(mFavs, 100);
        // Linear search for the favourite with the stored id. If none matches, for example when
        // the id is 0 or that favourite is now deleted, the adapter is left with no selection.
        ILFavorite selectedFavorite = null;
        for (ILFavorite favorite : mFavs) {
            if (favorite.getFavoriteId() == mSelectedFavoriteId) {
                selectedFavorite = favorite;
                break;
            }
        }

        if (selectedFavorite != null) {
            mFavoritesItemsAdapter.setSelectedFavoriteId(selectedFavorite);
        }

        mfavoritesRecyclerView.setAdapter(mFavoritesItemsAdapter);

        return view;
    }

    @Override
    public void onConfigurationUpdated() {
        // Configuration updates can arrive while the fragment is detached; in that case it only
        // logs and leaves the list untouched.
        if (getActivity() == null) {
            Log.i("FavoriteFragment", "Not attached to the activity. Ignoring configuration change.");
        } else {
            mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
            ArrayList<ILFavorite> favs = (ArrayList<ILFavorite>) mFavs;
            if (mFavoritesItemsAdapter != null) {
                mFavoritesItemsAdapter.setFavoriteItems(favs);
            }
        }
    }

    @Override
    public void onStatesUpdated() {
        if (getActivity() == null) {
            Log.i("FavoriteFragment", "Not attached to the activity. Ignoring states change.");
        } else {
            mFavs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
            ArrayList<ILFavorite> favs = (ArrayList<ILFavorite>) mFavs;
            if (mFavoritesItemsAdapter != null) {
                mFavoritesItemsAdapter.setFavoriteItems(favs);
            }
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement
     * OnFavoriteInteractionListener, and on success also picks up the id the host already holds.
     * Both onAttach overloads call this, so it can run more than once per attach, which only
     * repeats the same assignments.
     */
    private void attachListener(Context context) {
        if (context instanceof OnFavoriteInteractionListener) {
            mListener = (OnFavoriteInteractionListener) context;
            mSelectedFavoriteId = (Integer) mListener.getDataFor(9857);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFavoriteInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(ILFavorite item) {
        // Stores the choice locally and on the host at once, so the host keeps it even if this
        // fragment is rebuilt before Next.
        mSelectedFavoriteId = item.getFavoriteId();
        mListener.setDataFor(9857, mSelectedFavoriteId);
    }

    @Override
    public void onNext() {
        // A non-positive id means nothing is selected, so a Toast is shown using the list's
        // context and the flow does not advance.
        if (mSelectedFavoriteId <= 0) {
            Toast.makeText(mfavoritesRecyclerView.getContext(), R.string.please_select_favorite, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mListener != null) {
            mListener.setDataFor(9857, mSelectedFavoriteId);
            mListener.onIntroductionScreenNextButton();
        }
    }

    /**
     * Returns the description of the first non-deleted favourite whose id matches, or null when
     * none does.
     */
    public static String getNameFor(Context context, int favId) {
        for (ILFavorite favorite : ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites()) {
            if (favorite.getFavoriteId() == favId) {
                return favorite.getDescript();
            }
        }
        return null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFavoriteInteractionListener extends DataProviderInterface {
        /**
         * Called when this step accepts Next, after the selected id has been written back to the
         * host.
         */
        void onIntroductionScreenNextButton();
        void setNextButtonText(int resId);
    }
}
