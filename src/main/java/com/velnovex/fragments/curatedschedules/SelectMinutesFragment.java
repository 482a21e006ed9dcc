/*
 * Offers a single-choice list of minute values as one step of a multi-step flow and reports the
 * chosen value to the host activity when Next is pressed. The title and starting minute arrive as
 * arguments from newInstance and are saved back under the same keys. onCreateView then reads any
 * saved state over them. The inner MinutesAdapter shares the fragment's fields: it shows
 * mMinuteValues and writes mSelectedMinute when a row is checked, and onNext reads that field.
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

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnSelectMinuteInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SelectMinutesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SelectMinutesFragment extends Fragment implements NextActionProvider {
    /**
     * Bundle key for the selected minute, used for both the arguments and the saved state; the
     * title uses "title".
     */
    private static final String ARG_SELECTED_MINUTES = "ARG_SELECTED_MINUTES";
    private String mTitle;

    private OnSelectMinuteInteractionListener mListener;

    /**
     * Selected minute, or 0 when none is chosen. getInt yields 0 when the key is missing, and 0 is
     * never one of the listed values.
     */
    private int mSelectedMinute;
    /**
     * Choices shown by MinutesAdapter. The list is built in onCreate only when arguments exist, so
     * the fragment must be created with arguments, as newInstance does, for getItemCount to have a
     * list.
     */
    private ArrayList<Integer> mMinuteValues;
    private MinutesAdapter mAdapter;

    public SelectMinutesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Title shown above the list.
     * @param selectedMinute Initially selected minute value.
     * @return A new instance of fragment SelectMinutesFragment.
     */
    public static SelectMinutesFragment newInstance(String title, int selectedMinute) {
        SelectMinutesFragment fragment = new SelectMinutesFragment();
        Bundle args = new Bundle();
        saveToBundle(args, title, selectedMinute);
        fragment.setArguments(args);
        return fragment;
    }

    private static void saveToBundle(Bundle args, String title, int selectedMinute) {
        if (args == null) {
            return;
        }
        args.putString("title", title);
        args.putInt(ARG_SELECTED_MINUTES, selectedMinute);
    }

    private void readFromBundle(Bundle args) {
        if (args == null) {
            return;
        }
        mTitle = args.getString("title");
        mSelectedMinute = args.getInt(ARG_SELECTED_MINUTES);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readFromBundle(getArguments());
            mMinuteValues = new ArrayList<>();
            // Fills 5, 10, ..., 60: twelve values in steps of five.
            for (int i = 5; i <= 60; i += 5) {
                mMinuteValues.add(i);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveToBundle(outState, mTitle, mSelectedMinute);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after onCreate has read the arguments, so a saved selection replaces the starting
        // one; with no saved state it returns at once and the argument values stay.
        readFromBundle(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_recycler_view_with_title, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        TextView titleTextView = (AppCompatTextView) view.findViewById(R.id.title_textview);
        if (TextUtils.isEmpty(mTitle)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(mTitle);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setHasFixedSize(true);
        mAdapter = new MinutesAdapter();
        recyclerView.setAdapter(mAdapter);
        return view;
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

    private void attachListener(Context context) {
        // Fails fast when the host does not implement OnSelectMinuteInteractionListener. Both
        // onAttach overloads call this, which only repeats the assignment.
        if (context instanceof OnSelectMinuteInteractionListener) {
            mListener = (OnSelectMinuteInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSelectMinuteInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onNext() {
        // Zero means no minute was chosen, since every listed value is at least 5.
        if (mSelectedMinute == 0) {
            Toast.makeText(getActivity(), R.string.select_minute, Toast.LENGTH_LONG).show();
            return;
        }

        if (mListener != null) {
            mListener.onMinuteSelected(mSelectedMinute);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSelectMinuteInteractionListener extends DataProviderInterface {
        void onMinuteSelected(int minute);
        void setNextButtonText(int resId);
    }

    private class MinutesAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_groups, parent, false);
            FontUtil.overrideFonts(parent.getContext(), view);
            final ViewHolder vh = new ViewHolder(view);
            vh.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles its radio button. When the button
                    // becomes checked, that row's minute becomes the selection, and a full rebind
                    // unchecks every other row through onBindViewHolder.
                    vh.minuteRadioButton.setChecked(!vh.minuteRadioButton.isChecked());
                    if (vh.minuteRadioButton.isChecked()) {
                        mSelectedMinute = vh.minute;
                        notifyDataSetChanged();
                    }
                }
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The minute is kept on the holder because holders are recycled, and the click handler
            // needs the value of the row the holder currently shows. For example, position 2 binds
            // 15, so a tap there selects 15.
            holder.minute = mMinuteValues.get(position);
            holder.minuteRadioButton.setText(String.valueOf(holder.minute));
            // Only the row whose value equals mSelectedMinute is checked, which keeps the list
            // single-choice.
            holder.minuteRadioButton.setChecked(mSelectedMinute == holder.minute);
        }

        @Override
        public int getItemCount() {
            return mMinuteValues.size();
        }
    }

    /**
     * Holder for a row of the shared groups list-item layout, reused here with its radio button
     * carrying the minute text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private AppCompatRadioButton minuteRadioButton;
        private int minute;

        public ViewHolder(View v) {
            super(v);
            // Forces the row to wrap its content instead of using the layout's own height; the
            // params exist because the row was inflated against its parent.
            v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            rootView = v;
            minuteRadioButton = (AppCompatRadioButton) v.findViewById(R.id.group_name_radiobutton);
            // The groups row's background image is hidden for minute rows.
            rootView.findViewById(R.id.bg_imageview).setVisibility(View.GONE);
        }
    }
}
