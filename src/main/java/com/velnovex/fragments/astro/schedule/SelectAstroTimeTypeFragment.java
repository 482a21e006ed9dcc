/*
 * Shows a single-choice list of schedule start-time options read from a string array and restores
 * the earlier choice that the host stores. On next, it passes the chosen position to the host
 * listener. Every option except position 2 first goes through an update check over the activity's
 * selected groups. If any astro-timer group holds an astronomical-timer device that is not
 * astro-updated, a warning dialog appears instead of advancing. The host must implement the
 * listener interface and be an AstroScheduleActivity, because onCreateView and onResume cast
 * getActivity() to it.
 */
package com.velnovex.fragments.astro.schedule;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.activities.AstroScheduleActivity;
import com.velnovex.adapters.SingleCheckAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.Arrays;
import java.util.List;

public class SelectAstroTimeTypeFragment extends Fragment implements NextActionProvider {
    /**
     * Arguments key under which newInstance stores the title that readFromBundle reads back.
     */
    private static final String TYPE = "title";
    private SingleCheckAdapter adapter;
    private OnSelectScheduleTimeTypeInteractionListener mListener;
    private String mTitle;


    public SelectAstroTimeTypeFragment() {
    }

    public static SelectAstroTimeTypeFragment newInstance(String title) {
        SelectAstroTimeTypeFragment fragment = new SelectAstroTimeTypeFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host lacks the interface, so a wrong host fails at once
        // instead of at the first callback.
        if (context instanceof OnSelectScheduleTimeTypeInteractionListener) {
            mListener = (OnSelectScheduleTimeTypeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSelectScheduleTimeTypeInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_astro_schedule_time_options, container, false);
        // Missing arguments leave mTitle null, and that hides the title view below.
        readFromBundle(getArguments());
        FontUtil.overrideFonts(inflater.getContext(), view);
        AppCompatTextView titleView = view.findViewById(R.id.title_textview);
        if (TextUtils.isEmpty(mTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(mTitle);
        }
        RecyclerView optionList = view.findViewById(R.id.rv_time_option);
        adapter = new SingleCheckAdapter();
        optionList.addItemDecoration(new VerticalSpaceItemDecoration(optionList.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));

        optionList.setAdapter(adapter);
        // Options are loaded before the stored index is applied, so the index refers to a filled
        // list.
        adapter.setData(getScheduleTimeOptions());

        // A negative stored index means nothing was chosen yet, and the list is left unchecked.
        int selectedIndex = (int) ((AstroScheduleActivity) getActivity()).getDataFor(10202);
        if (selectedIndex >= 0) {
            adapter.selectItem(selectedIndex);
        }
        return view;
    }

    private void readFromBundle(Bundle argument) {
        if (argument == null)
            return;
        mTitle = argument.getString(TYPE);

    }

    private List<String> getScheduleTimeOptions() {
        return Arrays.asList(getResources().getStringArray(R.array.astro_schedule_time_type));
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            // Reapplies the stored selection on every resume, for example when returning from a
            // later step, and resets the shared next button label.
            int selectedIndex = (int) ((AstroScheduleActivity) getActivity()).getDataFor(10202);
            if (selectedIndex >= 0) {
                adapter.selectItem(selectedIndex);
            }
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public void onNext() {
        if (mListener != null) {
            // -1 means no option is checked; a toast is shown and nothing advances.
            int selectedPostion = adapter.getSelectedPosition();
            if (selectedPostion != -1) {
                // Position 2 goes straight to the listener; every other position passes the
                // astro-update check first.
                if (selectedPostion == 2) {
                    mListener.onTypeSelected(selectedPostion);
                } else {
                    checkForAstroUpdate(selectedPostion);
                }
            } else {
                Toast.makeText(getContext(), R.string.err_start_time_option, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void checkForAstroUpdate(int selectedPostion) {
        // With no configuration loaded, neither the dialog nor the listener call happens, so
        // pressing next does nothing.
        if (ConfigurationManager.sharedInstance().configuration == null)
            return;
        // Starts true, so a host that is not an AstroScheduleActivity, or an empty group list,
        // proceeds straight to the listener.
        boolean isUpdated = true;

        if (getActivity() != null && getActivity() instanceof AstroScheduleActivity) {
            List<Group> groupList = ((AstroScheduleActivity) getActivity()).getSelectedGroups();
            for (Group group : groupList) {
                if (group.isAstroTimer()) {
                    for (Device d : group.devices) {
                        if (d.isAstronomicalTimer() && !d.isAstroUpdated()) {
                            isUpdated = false;
                            // The break only leaves the device loop; the group loop keeps running,
                            // but the flag cannot return to true.
                            break;
                        }
                    }
                }
            }
        }

        if (!isUpdated) {
            showUpdateAstroDetailsPopup();
        } else {
            mListener.onTypeSelected(selectedPostion);
        }
    }

    private void showUpdateAstroDetailsPopup() {
        // The dialog only warns and does not call the listener, so the user stays on this screen.
        YesNoDialog dialog = YesNoDialog.newInstance(R.string.warning, R.string.msg_err_dusk_dawn_schedule, R.string.alert_button_ok, 0);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Host contract: onTypeSelected receives the list position, and getDataFor, inherited from
     * DataProviderInterface, supplies the stored selection.
     */
    public interface OnSelectScheduleTimeTypeInteractionListener extends DataProviderInterface {
        void onTypeSelected(int selectedTypePosition);

        void setNextButtonText(int res);
    }
}
