/*
 * Shows a vertical list of MoreItem entries selected by a parent id: 0 gives the root items, 1 the
 * home items, and any other value the items MoreItemsFactory returns for that id. The id arrives
 * in the arguments under "arg_parent" and is written to saved state under the same key. The list
 * is built in onCreateView, rebuilt on every onResume, and rebuilt again whenever a local
 * "com.velnovex.ACTION_RELOAD_MORE_ITEMS" broadcast arrives while the fragment is resumed. The
 * receiver is registered in onResume and unregistered in onPause, so at most one registration
 * exists.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.MoreAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.models.more.MoreItem;
import com.velnovex.models.more.MoreItemsFactory;
import com.velnovex.utils.FontUtil;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MoreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MoreFragment extends Fragment {

    private OnMoreInteractionListener mListener;

    /**
     * 0 selects the root items, 1 the home items, and any other value is passed to
     * MoreItemsFactory.getItemsFor.
     */
    private int mParentId;
    private RecyclerView moreItemsRecycletView;
    private MoreAdapter mAdapter;
    /**
     * Non-null only between onResume and onPause.
     */
    private BroadcastReceiver mReloadMoreItemsReceiver;

    public MoreFragment() {
        // Required empty public constructor
    }

    /**
     * Parent id 0, the root list.
     */
    public static MoreFragment newInstance() {
        return newInstance(0);
    }

    /**
     * Parent id 1, the home list.
     */
    public static MoreFragment newHomeInstance() {
        return newInstance(1);
    }

    /**
     * Any id other than 0 and 1 given here is looked up with MoreItemsFactory.getItemsFor.
     */
    public static MoreFragment newInstance(int parentId) {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        args.putInt("arg_parent", parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mParentId keeps its default of 0 and the root items are shown.
        if (getArguments() != null) {
            mParentId = getArguments().getInt("arg_parent", 0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Takes precedence over the arguments; getInt with no default returns 0 when the key
            // is missing, which falls back to the root items.
            mParentId = savedInstanceState.getInt("arg_parent");
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        FontUtil.overrideFonts(inflater.getContext(), view);

        moreItemsRecycletView = (RecyclerView) view.findViewById(R.id.items_recyclerview);
        moreItemsRecycletView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        // Declares that adapter changes never resize the RecyclerView itself, which lets it skip a
        // full relayout on item updates.
        moreItemsRecycletView.setHasFixedSize(true);
        List<MoreItem> moreItems;
        // The same three-way choice is repeated in onResume and in the receiver, so any change to
        // the mapping has to be made in all three places.
        if (mParentId == 0) {
            moreItems = MoreItemsFactory.getRootItems();
        } else if (mParentId == 1){
            moreItems = MoreItemsFactory.getHomeMoreItems();
        } else {
            moreItems = MoreItemsFactory.getItemsFor(mParentId);
        }
        // onResume calls updateMoreItems on this adapter; that works because onCreateView always
        // runs before onResume.
        mAdapter = new MoreAdapter(moreItems);
        moreItemsRecycletView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The listener clears the adapter once the RecyclerView detaches from the window, which
        // happens after onDestroyView returns, so the RecyclerView stops holding the adapter.
        moreItemsRecycletView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                moreItemsRecycletView.setAdapter(null);
            }
        });
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Uses the same key as the arguments, so onCreateView reads the id back whichever source
        // it comes from.
        outState.putInt("arg_parent", mParentId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<MoreItem> moreItems;
        if (mParentId == 0) {
            moreItems = MoreItemsFactory.getRootItems();
        } else if (mParentId == 1){
            moreItems = MoreItemsFactory.getHomeMoreItems();
        } else {
            moreItems = MoreItemsFactory.getItemsFor(mParentId);
        }
        // Rebuilding on each resume picks up changes made while the fragment was paused.
        mAdapter.updateMoreItems(moreItems);
        // A fresh receiver is created on each resume; LocalBroadcastManager delivers to it on the
        // main thread, so it can update the adapter directly.
        mReloadMoreItemsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<MoreItem> moreItems;
                if (mParentId == 0) {
                    moreItems = MoreItemsFactory.getRootItems();
                } else if (mParentId == 1){
                    moreItems = MoreItemsFactory.getHomeMoreItems();
                } else {
                    moreItems = MoreItemsFactory.getItemsFor(mParentId);
                }
                mAdapter.updateMoreItems(moreItems);
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReloadMoreItemsReceiver, new IntentFilter("com.velnovex.ACTION_RELOAD_MORE_ITEMS"));
    }

    @Override
    public void onPause() {
        // The instance created in onResume must be the one unregistered here; nulling it
        // afterwards keeps it from being reused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReloadMoreItemsReceiver);
        mReloadMoreItemsReceiver = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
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
     * Fails at attach time with a RuntimeException when the host does not implement
     * OnMoreInteractionListener.
     */
    private void attachListener(Context context) {

        if (!(context instanceof OnMoreInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnMoreInteractionListener");
        }
        mListener = (OnMoreInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnMoreInteractionListener {
    }
}
