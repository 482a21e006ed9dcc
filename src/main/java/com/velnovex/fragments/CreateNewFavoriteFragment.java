/*
 * Lets the user name a new favorite and pick the groups it should contain, then adds it to the
 * shared configuration and closes the activity with RESULT_OK. Optional group and device ids
 * arrive as arguments and preselect items in a list of non-deleted groups, leaving out astro
 * timers, smart plugs and gateways. On Create, the name is checked and, if it is already taken, a
 * numeric suffix is added; then each selected group becomes a detail with its default color and
 * brightness. A favorite whose set of details matches an existing one is rejected, compared
 * independently of order.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.adapters.CreateNewFavoriteItemsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetail;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * create new favorite fragment
 */
public class CreateNewFavoriteFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CreateNewFavoriteFragment";

    /**
     * Reused across Create taps. Details from a rejected attempt are cleared so that a retry does
     * not add them twice.
     */
    private ILFavorite fav;

    //UI refs
    private AppCompatEditText mFavoriteEditText;
    private Button createButton;

    private CreateNewFavoriteItemsAdapter mCreateNewFavoriteItemsAdapter;
    /**
     * -1 means nothing is preselected; both the constructor and onCreate fall back to it.
     */
    private int mSelectedGroupId;
    private int mSelectedDeviceId;

    /**
     * Arguments are used rather than constructor parameters so the ids survive when the system
     * recreates the fragment, which needs the empty constructor.
     */
    public static CreateNewFavoriteFragment newInstance(final int selectedGroupId, final int selectedDeviceId) {
        CreateNewFavoriteFragment fragment = new CreateNewFavoriteFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("selected_group_id", selectedGroupId);
        arguments.putInt("selected_device_id", selectedDeviceId);
        fragment.setArguments(arguments);

        return fragment;
    }

    public CreateNewFavoriteFragment() {
        // Required empty public constructor
        fav = new ILFavorite();

        mSelectedGroupId = -1;
        mSelectedDeviceId = -1;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mSelectedGroupId = arguments.getInt("selected_group_id", -1);
            mSelectedDeviceId = arguments.getInt("selected_device_id", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a loaded configuration there are no groups or favorites to work with, so the
        // host activity is closed and no view is returned.
        if (ConfigurationManager.sharedInstance().configuration == null) {

            Log.e(TAG, "ConfigurationManager.sharedInstance().configuration is null. This should not happen. Finishing activity");
            getActivity().finish();
            return null;
        }


        View v = inflater.inflate(R.layout.fragment_favorite_create, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);
        mFavoriteEditText = (AppCompatEditText) v.findViewById(R.id.editFavoriteName);

        Button btnCancel = (Button) v.findViewById(R.id.cancel_button);

        createButton = (Button) v.findViewById(R.id.create_button);

        btnCancel.setOnClickListener(this);
        createButton.setOnClickListener(this);

        //recycler view
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.favorite_groupExpView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Astro timers, smart plugs and gateways cannot be part of a favorite
        List<Group> groups = new ArrayList<>();
        // Only groups left after this filter can be selected, so a favorite never contains the
        // excluded kinds.
        for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            if (group.isAstroTimer() || group.isSmartPlug() || group.isGateway()) {
                continue;
            }

            groups.add(group);
        }

        // The adapter owns the selection state; onClick reads it back through getSelectedGroups().
        mCreateNewFavoriteItemsAdapter = new CreateNewFavoriteItemsAdapter(groups, mSelectedGroupId, mSelectedDeviceId);
        recyclerView.setAdapter(mCreateNewFavoriteItemsAdapter);

        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_button) {
            getActivity().finish();
        } else if (id == R.id.create_button) {


                // Disabling first guards against double taps adding the favorite twice; every
                // early return below enables the button again.
                createButton.setEnabled(false);
                UiUtils.hideSoftKeyboard(mFavoriteEditText);


                if (TextUtils.isEmpty(mFavoriteEditText.getText().toString().trim())) {

                    Toast.makeText(v.getContext(), R.string.please_name_favorite_item, Toast.LENGTH_SHORT).show();
                    mFavoriteEditText.requestFocus();
                    createButton.setEnabled(true);
                    return;
                }

                // The name is compared after trimming, but the suffix is added to the text as
                // typed. If "Evening" and "Evening (1)" both exist, the field becomes "Evening
                // (2)".
                boolean isDuplicate = isfavouriteDescriptAlreadyExist(mFavoriteEditText.getText().toString().trim());

                if (isDuplicate) {

                    for (int i = 1; i < Integer.MAX_VALUE; i++) {

                        String tempFavName = mFavoriteEditText.getText().toString() + " (" + i + ")";

                        if (!isfavouriteDescriptAlreadyExist(tempFavName)) {
                            mFavoriteEditText.setText(tempFavName);
                            break;
                        }
                    }


                }

                // The suffixed name stays in the field even if this check sends the user back.
                List<Group> groupsSelected = mCreateNewFavoriteItemsAdapter.getSelectedGroups();

                if (groupsSelected.isEmpty()) {

                    Toast.makeText(getContext(), R.string.please_select_atleast_one_item_favorite, Toast.LENGTH_LONG).show();
                    createButton.setEnabled(true);
                    return;
                }

                if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).showProgressDialog();
                }

                // The saved name is read again from the field, so it includes any suffix added
                // above.
                fav.setDescript(mFavoriteEditText.getText().toString());

                if (fav.details.details == null) {

                    fav.details.details = new ArrayList<>();

                }

                // Each detail copies the group's current default color and brightness, so the
                // favorite recalls those values rather than the groups' live state.
                for (Group group : groupsSelected) {

                    ILFavoriteDetail favoriteDetail = new ILFavoriteDetail();

                    favoriteDetail.deviceObjectID = group.getObjectID();
                    favoriteDetail.groupId = group.getGroupID();
                    favoriteDetail.color = group.getDefaultColor();
                    favoriteDetail.brightness = group.getDefaultBrightness();
                    fav.details.details.add(favoriteDetail);

                }

                Log.i(TAG, "Fav Grp Count1" + fav.details.details.size());

                // Rejects a favorite that has exactly the same group, color and brightness entries
                // as an existing one, even under a different name.
                if (isFavoriteAlreadyCreated(fav)) {

                    Toast.makeText(getContext(), R.string.favorite_already_exist, Toast.LENGTH_LONG).show();
                    createButton.setEnabled(true);
                    // Emptying the list returns the reused favorite to a clean state for the next
                    // attempt.
                    fav.details.details.clear();

                    ((BaseActivity) getActivity()).hideProgressDialog();
                    return;

                }
                Log.i(TAG, "Fav Grp Count2" + fav.details.details.size());

                Log.i(TAG, "addingFav" + fav.details.jsonRepresentation());

                // Saving is left to the configuration object; the fragment only sets RESULT_OK so
                // the caller knows a favorite was added.
                ConfigurationManager.sharedInstance().configuration.addFavorite(fav);

                ((BaseActivity) getActivity()).hideProgressDialog();

                getActivity().setResult(Activity.RESULT_OK);

                getActivity().finish();

        }
    }

    /**
     * Compares the built detail strings of the new favorite with each non-deleted favorite and
     * stops at the first match; with no favorites it returns false.
     */
    private boolean isFavoriteAlreadyCreated(ILFavorite fav) {

        List<ILFavorite> favs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
        boolean isFavExisting = false;

        if (favs.isEmpty()) {
            return isFavExisting;
        }

        for (ILFavorite fav1 : favs) {

            String newFavDetailsString = getFavDetailStr(fav);
            String existingFavDetailsString = getFavDetailStr(fav1);

            if (newFavDetailsString.equals(existingFavDetailsString)) {
                isFavExisting = true;
                break;

            }

        }

        return isFavExisting;
    }

    /**
     * Sorts the detail list in place by group id, so every compared favorite is left reordered. It
     * then joins one "|Group=…,Color=…,Brg=…|" block per detail, making the result independent of
     * selection order. For example, groups 7 then 3 produce the group-3 block first.
     */
    private String getFavDetailStr(ILFavorite fav) {

        Collections.sort(fav.details.details, (o1, o2) -> (o1.groupId - o2.groupId));

        String favDetails = "";
        for (ILFavoriteDetail d : fav.details.details) {

            favDetails = (favDetails.concat("|Group=" + d.groupId + ",Color=" + d.color.getColorString() + ",Brg=" + d.brightness + "|"));

        }
        return favDetails;
    }

    /**
     * Exact, case-sensitive match against the names of non-deleted favorites only, so "evening"
     * does not clash with "Evening".
     */
    private boolean isfavouriteDescriptAlreadyExist(String fav) {

        List<ILFavorite> favs = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();

        for (ILFavorite favorite : favs) {

            if (fav.equals(favorite.getDescript())) {
                return true;
            }
        }

        return false;
    }

}
