/*
 * Base fragment for a searchable list of SharedConfig items. Subclasses supply the adapter, the
 * initial items, the main button's text and the actions of the main, done and edit buttons.
 * onCreateView gets the adapter from the subclass and registers this fragment as its editor and
 * item-click listener; both are cleared again in onDestroyView. It also wires a SearchView whose
 * text goes to the adapter's filter on every change and submit. The isEditing flag switches the
 * main button between its normal action and onDoneButtonClick. startEditing, endEditing and
 * changeButtonsAfterEditing update that flag, the edit button and the button text. rename and
 * changePermission are forwarded to the adapter.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnovex.adapters.BaseSharedConfigsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.dialogs.EditInvitedItemDialog;
import com.velnovex.dialogs.EditManageUserItemDialog;
import com.velnovex.dialogs.EditMyNetworkItemDialog;
import com.velnovex.models.EnhancedVelnovexEditor;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.utils.FontUtil;

import java.util.List;

/**
 * Abstract class for shared configurations list fragment.
 */
public abstract class SharedConfigListFragment extends Fragment implements View.OnClickListener, EnhancedVelnovexEditor<SharedConfig>,
        EditManageUserItemDialog.OnEditManageUserItemInteractionListener, EditMyNetworkItemDialog.OnEditMyNetworkItemInteractionListener,
        OnItemClickListener<SharedConfig>, EditInvitedItemDialog.OnEditInvitedItemInteractionListener {
    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    protected final String LOG_TAG = this.getClass().getSimpleName();

    private OnSharedConfigListInteractionListener mListener;
    protected View rootView;

    protected RecyclerView sharedConfigsRecycletView;
    private BaseSharedConfigsAdapter mAdapter;

    protected AppCompatButton button;
    private AppCompatButton editButton;
    protected SearchView searchQuery;
    private boolean isEditing;
    protected SwipeRefreshLayout srlList;

    public SharedConfigListFragment() {
        // Required empty public constructor
    }

    /**
     * Called once per onCreateView with false. A null return skips setSharedConfigItems.
     */
    protected abstract List<SharedConfig> getTextItems(boolean order);

    /**
     * Called once per onCreateView; the result is kept in mAdapter and used by every later method.
     */
    protected abstract BaseSharedConfigsAdapter getAdapter();

    /**
     * String resource for the main button's normal text, set in onCreateView and again by
     * endEditing.
     */
    protected abstract int getTextResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_shared_configs_list, container, false);
        FontUtil.overrideFonts(inflater.getContext(), rootView);
        sharedConfigsRecycletView = (RecyclerView) rootView.findViewById(R.id.items_recyclerview);
        sharedConfigsRecycletView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        sharedConfigsRecycletView.setHasFixedSize(true);

        mAdapter = getAdapter();
        // The adapter is created before the search listener below is registered; the listener
        // reads mAdapter each time it fires.
        mAdapter.setEnhancedVelnovexEditor(this);
        mAdapter.setOnItemClickListener(this);
        List<SharedConfig> filterdConfigs = getTextItems(false);
        if (filterdConfigs != null) {
            mAdapter.setSharedConfigItems(filterdConfigs);
        }
        sharedConfigsRecycletView.setAdapter(mAdapter);

        button = (AppCompatButton) rootView.findViewById(R.id.button);
        //Set original add button text.
        button.setText(getTextResId());

        //Intialize and disable swipe refresh layout
        srlList = (SwipeRefreshLayout) rootView.findViewById(R.id.srl_list);
        srlList.setEnabled(false);

        //Filter the list as the search text changes
        searchQuery = (SearchView) rootView.findViewById(R.id.search_network);
        searchQuery.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mAdapter.getFilter().filter(query);
                // Returning false lets the SearchView carry out its default handling after the
                // list is filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.getFilter().filter(newText);
                return false;
            }
        });

        editButton = (AppCompatButton) rootView.findViewById(R.id.button_edit);

        // The edit button is shown and wired only when the main button's text matches
        // button_add_network, ignoring case. Otherwise it keeps its layout visibility and has no
        // click listener.
        if (button.getText().toString().equalsIgnoreCase("" + getString(R.string.button_add_network))) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
        }
        button.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // mAdapter stays referenced by this fragment after the view is gone, so its references
        // back to this fragment are removed here. onCreateView sets them again on a new adapter.
        mAdapter.setEnhancedVelnovexEditor(null);
        mAdapter.setOnItemClickListener(null);

        super.onDestroyView();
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
     * Throws a RuntimeException unless the host implements OnSharedConfigListInteractionListener.
     */
    private void attachListener(Context context) {
        if (context instanceof OnSharedConfigListInteractionListener) {
            mListener = (OnSharedConfigListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSharedConfigListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button:
                // While editing, the main button acts as Done; otherwise it performs the
                // subclass's normal action.
                if (isEditing) {
                    onDoneButtonClick();
                } else {
                    onButtonClick();
                }
                break;
            case R.id.button_edit:
                onEditButtonClick();
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnSharedConfigListInteractionListener {
    }

    protected abstract void onDoneButtonClick();

    protected abstract void onButtonClick();

    protected abstract void onEditButtonClick();

    @Override
    public void startEditing() {
        Log.i("Access Level", "start Editing");

        // Does nothing before onCreateView has created the adapter, so isEditing stays false then.
        if (mAdapter != null) {
            mAdapter.startEditing();
            isEditing = true;
            editButton.setVisibility(View.GONE);
            button.setText(getString(R.string.button_done));
        }
    }

    @Override
    public void endEditing() {
        Log.i("Access Level", "End Editing");
        if (mAdapter != null) {
            isEditing = false;
            mAdapter.endEditing();

            // The edit button stays hidden here; changeButtonsAfterEditing is what shows it again.
            button.setText(getTextResId());
        }
    }

    @Override
    public void rename(SharedConfig config) {
        if (mAdapter != null) {
            mAdapter.rename(config);
        }
    }

    @Override
    public void changePermission(SharedConfig config) {
        if (mAdapter != null) {
            mAdapter.changePermission(config);
        }
    }

    /**
     * Touches the views directly, so onCreateView must have run. Unlike endEditing, it does not
     * change isEditing.
     */
    public void changeButtonsAfterEditing() {
        editButton.setVisibility(View.VISIBLE);
        button.setText(getString(R.string.button_add_network));
    }

    public boolean getEditing() {
        return isEditing;
    }
}
