/*
 * Lets the user pick one or several weekdays from a fixed Sunday-to-Saturday list and hands the
 * choice back to the hosting activity. Days arrive as numbers 1 to 7, with Sunday as 1. They are
 * turned into day-name string resource IDs for display and selection, then turned back into 1 to 7
 * when the user moves on. The host must implement OnSelectDaysInteractionListener: it supplies a
 * prior selection through getDataFor when the fragment resumes, receives the result through
 * onDaysSelected, and sets the next button's label. initDays must run before the adapter is built,
 * since the adapter reads mDays for both its row count and its row content.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectDaysFragment extends Fragment implements NextActionProvider {

    private static final String ARG_ALLOW_MULTI_SELECT = "ARG_ALLOW_MULTI_SELECT";
    private static final String ARG_SELECTED_DAYS = "ARG_SELECTED_DAYS";

    private String mTitle;
    private boolean mAllowMultiSelect;
    /**
     * Selected days held as string resource IDs, not day numbers; seeded from the arguments and
     * replaced in onResume when the host returns a prior selection.
     */
    private ArrayList<Integer> mSelectedDays;

    /**
     * The seven day-name resource IDs in display order; a row's position indexes into this list,
     * so position 0 is Sunday.
     */
    private ArrayList<Integer> mDays;

    private DaysAdapter mAdapter;

    private OnSelectDaysInteractionListener mListener;

    public SelectDaysFragment() {
    }

    /**
     * A null selection becomes an empty list so that saveToBundle can iterate it without a null
     * check.
     */
    public static SelectDaysFragment newInstance(String title, boolean allowMultiSelect, ArrayList<Integer> selectedDays) {
        if (selectedDays == null) {
            selectedDays = new ArrayList<Integer>();
        }
        
        SelectDaysFragment fragment = new SelectDaysFragment();
        Bundle args = new Bundle();
        saveToBundle(args, title, allowMultiSelect, selectedDays);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Converts day numbers to resource IDs before storing them, so the arguments already hold the
     * adapter's representation. Numbers outside 1 to 7 are dropped: [2, 4, 9] is stored as
     * [monday, wednesday]. A null bundle stores nothing.
     */
    private static void saveToBundle(Bundle bundle, String title, boolean allowMultiSelect, ArrayList<Integer> selectedDays) {
        if(bundle == null) {
            return;
        }

        ArrayList<Integer> daysStrings = new ArrayList<>();
        for (int day : selectedDays) {
            switch (day) {
                case 1:
                    daysStrings.add(R.string.sunday);
                    break;
                case 2:
                    daysStrings.add(R.string.monday);
                    break;
                case 3:
                    daysStrings.add(R.string.tuesday);
                    break;
                case 4:
                    daysStrings.add(R.string.wednesday);
                    break;
                case 5:
                    daysStrings.add(R.string.thursday);
                    break;
                case 6:
                    daysStrings.add(R.string.friday);
                    break;
                case 7:
                    daysStrings.add(R.string.saturday);
                    break;
            }
        }
        
        bundle.putString("title", title);
        bundle.putBoolean(ARG_ALLOW_MULTI_SELECT, allowMultiSelect);
        bundle.putIntegerArrayList(ARG_SELECTED_DAYS, daysStrings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readFromBundle(getArguments());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mListener!=null) {
            // Runs on every resume and expects mAdapter to exist, since onCreateView has already
            // run by then. A non-empty list of day numbers from the host replaces both this field
            // and the adapter's selection; an empty list keeps the current selection. The next
            // button label is reset in both cases.
            ArrayList<Integer> data = (ArrayList<Integer>) mListener.getDataFor(654);
            if(data.size() != 0) {
               mAdapter.updateData(mSelectedDays = getSelectedDate(data));
            }
           mListener.setNextButtonText(R.string.button_next);
        }
    }

    /**
     * Uses the same 1-to-7 to resource-ID mapping as saveToBundle and returns a new list; unknown
     * numbers are skipped, so [1, 7] becomes [sunday, saturday].
     */
    private ArrayList<Integer> getSelectedDate(List<Integer> data) {
        ArrayList<Integer> dayStrings = new ArrayList<>();

        for (int day : data) {
            switch (day) {
                case 1:
                    dayStrings.add(R.string.sunday);
                    break;
                case 2:
                    dayStrings.add(R.string.monday);
                    break;
                case 3:
                    dayStrings.add(R.string.tuesday);
                    break;
                case 4:
                    dayStrings.add(R.string.wednesday);
                    break;
                case 5:
                    dayStrings.add(R.string.thursday);
                    break;
                case 6:
                    dayStrings.add(R.string.friday);
                    break;
                case 7:
                    dayStrings.add(R.string.saturday);
                    break;
            }
        }
        return dayStrings;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The bundle passed in acts only as a gate: a null bundle leaves the fields untouched, and any
     * other bundle makes all three fields reload from the arguments.
     */
    private void readFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // The title also comes from the fragment arguments. The multi-select flag and the days always come
        // from the fragment arguments.
        mTitle = getArguments().getString("title");
        mAllowMultiSelect = getArguments().getBoolean(ARG_ALLOW_MULTI_SELECT);
        mSelectedDays = getArguments().getIntegerArrayList(ARG_SELECTED_DAYS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mDays must be filled before the adapter below reads it; a non-null saved state reloads
        // the fields from the arguments.
        initDays();
        readFromBundle(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_recycler_view_with_title, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        TextView titleText = (AppCompatTextView) view.findViewById(R.id.title_textview);
        // An empty or null title hides the title view instead of leaving a blank line.
        if (TextUtils.isEmpty(mTitle)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(mTitle);
        }

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.recyclerview);
        rv.addItemDecoration(new VerticalSpaceItemDecoration
                (rv.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        rv.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rv.setHasFixedSize(true);
        // The adapter is kept in a field so that onResume and onNext can reach the selection.
        rv.setAdapter(mAdapter = new DaysAdapter(mSelectedDays));
        return view;
    }

    private void initDays() {
        mDays = new ArrayList<>();
        mDays.add(R.string.sunday);
        mDays.add(R.string.monday);
        mDays.add(R.string.tuesday);
        mDays.add(R.string.wednesday);
        mDays.add(R.string.thursday);
        mDays.add(R.string.friday);
        mDays.add(R.string.saturday);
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
     * Both onAttach overloads route here. A host that does not implement the listener interface
     * fails at once with a RuntimeException naming the host.
     */
    private void attachListener(Context context) {
        if (!(context instanceof OnSelectDaysInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnSelectDaysInteractionListener");
        }
        mListener = (SelectDaysFragment.OnSelectDaysInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a detached host; onResume and onNext both check for
        // null.
        mListener = null;
    }

    @Override
    public void onNext() {
        // Converts the adapter's resource IDs back to day numbers. With nothing selected the user
        // sees a toast and the host is not called.
        ArrayList<Integer> selectedDays = mAdapter.getSelectedDays();
        if (selectedDays.isEmpty()) {
            Toast.makeText(getActivity(), R.string.select_at_least_one_day, Toast.LENGTH_LONG).show();
            return;
        }

        if (mListener != null) {
            mListener.onDaysSelected(selectedDays);
        }
    }

    /**
     * Host contract: getDataFor, inherited from DataProviderInterface, supplies a prior selection;
     * onDaysSelected receives day numbers 1 to 7 in the order they were picked; setNextButtonText
     * takes a string resource ID.
     */
    public interface OnSelectDaysInteractionListener extends DataProviderInterface {
        void onDaysSelected(ArrayList<Integer> days);

        void setNextButtonText(int string);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private AppCompatRadioButton groupRadioButton;
        /**
         * Resource ID of the day name this row shows; it is set on every bind, so the click
         * handler always acts on the row's current day.
         */
        public int day;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            groupRadioButton = itemView.findViewById(R.id.group_name_radiobutton);
        }
    }

    private class DaysAdapter extends RecyclerView.Adapter<ViewHolder> {
        /**
         * A separate list that shadows the fragment's field. Clicks change only this list, and the
         * constructor copies the passed list instead of keeping a reference to it.
         */
        private List<Integer> mSelectedDays = new ArrayList<>();

        public DaysAdapter(List<Integer> selectedDays) {
            this.mSelectedDays.addAll(selectedDays);
        }

        /**
         * Replaces the whole selection and redraws every row so that the radio states match it.
         */
        public void updateData(List<Integer> data) {
            mSelectedDays.clear();
            mSelectedDays.addAll(data);

            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_listitem_groups, parent, false);
            FontUtil.overrideFonts(parent.getContext(), v);
            final ViewHolder vh = new ViewHolder(v);

            // In single-select mode the list is cleared before toggling, so selecting a row leaves
            // only that day. Checking a row calls notifyDataSetChanged so that the previously
            // checked row is redrawn unchecked. Unchecking needs no redraw because only this row
            // changed.
            vh.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAllowMultiSelect == false) {
                        mSelectedDays.clear();
                    }

                    vh.groupRadioButton.setChecked(!vh.groupRadioButton.isChecked());

                    if (vh.groupRadioButton.isChecked()) {
                        mSelectedDays.add(vh.day);
                        notifyDataSetChanged();
                    } else {
                        // The cast makes this remove(Object), which removes by value; without it
                        // the int would be read as a list position.
                        mSelectedDays.remove((Integer) vh.day);
                    }
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.day = mDays.get(position);
            holder.groupRadioButton.setText(holder.day);
            // The checked state comes from the selection list, not from the recycled view, so
            // reused holders show the correct state.
            holder.groupRadioButton.setChecked(mSelectedDays.contains(holder.day));
        }

        @Override
        public int getItemCount() {
            return mDays.size();
        }

        /**
         * Maps resource IDs back to 1 to 7 in selection order, so [saturday, monday] gives [7, 2];
         * unknown IDs are skipped.
         */
        public ArrayList<Integer> getSelectedDays() {
            ArrayList<Integer> list = new ArrayList<>();

            for (int result : mSelectedDays) {
                switch (result) {
                    case R.string.sunday:
                        list.add(1);
                        break;
                    case R.string.monday:
                        list.add(2);
                        break;
                    case R.string.tuesday:
                        list.add(3);
                        break;
                    case R.string.wednesday:
                        list.add(4);
                        break;
                    case R.string.thursday:
                        list.add(5);
                        break;
                    case R.string.friday:
                        list.add(6);
                        break;
                    case R.string.saturday:
                        list.add(7);
                        break;
                    default:
                        break;
                }
            }
            return list;
        }
    }
}
