/*
 * Shows a vertical list of themes to choose from, either a flat list or a sectioned one depending
 * on a flag, and hands the chosen theme and its brightness to the host activity when onNext is
 * called. The selected id, brightness and flag come from the fragment arguments or saved state,
 * are pushed into whichever single adapter gets created, and are updated by adapter clicks through
 * onItemClick. The host must implement OnSelectThemeInteractionListener, and it shares state
 * through getDataFor/setDataFor with key 523 holding the theme id and key 894 the brightness.
 * Adapter clicks are only wired between onResume and onPause.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.SelectThemeAdapter;
import com.velnovex.adapters.ThemeParentAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.models.Effect;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.models.effects.risenshine.RiseAndShineThemesFactory;
import com.velnovex.models.themes.Theme;
import com.velnovex.models.themes.ThemeImpl;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectThemeFragment extends Fragment implements NextActionProvider, OnItemClickListener<Theme> {

    protected String mThemeId;
    private String mTitle;
    protected Theme mSelectedTheme;
    private int mBrightness;
    private boolean mIsMultipleSections;
    protected OnSelectThemeInteractionListener mListener;
    private SelectThemeAdapter mSelectThemeAdapter;
    private ThemeParentAdapter mSelectThemeParentAdapter;

    public interface OnSelectThemeInteractionListener extends DataProviderInterface {
        void onThemeSelected(Theme theme);

        void setNextButtonText(int id);
    }

    public SelectThemeFragment() {
        // Required empty public constructor
    }


    /**
     * Brightness is stored as -1; since onCreate runs after onAttach, this replaces the value
     * attachListener read from the host until onResume or a click sets it again.
     */
    public static SelectThemeFragment newInstance(String title, String themeId) {
        SelectThemeFragment fragment = new SelectThemeFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("theme_id", themeId);
        args.putInt("brightness", -1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
            mThemeId = getArguments().getString("theme_id");
            mBrightness = getArguments().getInt("brightness");
            mSelectedTheme = getThemeFor(mThemeId);
            // newInstance never puts this key, so the flag defaults to false and the flat adapter
            // is used unless a caller adds it.
            mIsMultipleSections = getArguments().getBoolean("KEY_IS_MULTIPLE_EFFECTS");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setListener(true);
        if (mListener != null) {
            // The host's values are reloaded only when an id is already known; a null or empty id
            // leaves the screen without a selection.
            if (!TextUtils.isEmpty(mThemeId)) {
                // The host must return a String for key 523 and an Integer for key 894, otherwise
                // these casts throw.
                mThemeId = (String) mListener.getDataFor(523);
                mSelectedTheme = getThemeFor(mThemeId);
                mBrightness = (int) mListener.getDataFor(894);
                // Only one of the two adapters is ever created by setUpRecyclerViewAdapter, so
                // checking the flat one first and the sectioned one second reaches the live
                // adapter.
                if (mSelectThemeAdapter != null) mSelectThemeAdapter.setSelectedId(mThemeId, mBrightness);
                else if (mSelectThemeParentAdapter != null) mSelectThemeParentAdapter.setSelectedId(mThemeId, mBrightness);
            }
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    private void setListener(boolean toSet) {
        if (toSet) {
            if (mSelectThemeAdapter != null) mSelectThemeAdapter.setOnItemClickListener(this);
            else if (mSelectThemeParentAdapter != null) mSelectThemeParentAdapter.setOnItemClickListener(this);
        } else {
            if (mSelectThemeAdapter != null) mSelectThemeAdapter.setOnItemClickListener(null);
            else if (mSelectThemeParentAdapter != null) mSelectThemeParentAdapter.setOnItemClickListener(null);
        }

    }

    /**
     * Looks up the built-in themes first, then a server effect by id, then a server effect
     * treating the id as an index. A server effect becomes a ThemeImpl whose id is its index as
     * text, so an effect at index 3 gets id "3". Returns null when nothing matches, including for
     * a null id if the lookups allow it.
     */
    public Theme getThemeFor(String id) {
        Theme theme = RiseAndShineThemesFactory.getThemeFor(id);
        if (theme == null) {
            Effect effect = ServerEffectManager.sharedInstance().getEffectFor(id);
            if (effect == null) {
                effect = ServerEffectManager.sharedInstance().getEffectForIndex(id);
            }
            if (effect != null) {
                int index = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
                theme = new ThemeImpl(String.valueOf(index), effect.getName(),
                        "", effect.getIcon(), effect.getBackground());
            }
        }
        return theme;
    }

    @Override
    public void onPause() {
        super.onPause();
        setListener(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On recreation the saved values replace those read from the arguments in onCreate.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mIsMultipleSections = savedInstanceState.getBoolean("KEY_IS_MULTIPLE_EFFECTS");
            mThemeId = savedInstanceState.getString("theme_id");
            mBrightness = savedInstanceState.getInt("brightness");
            mSelectedTheme = getThemeFor(mThemeId);
        }
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_recycler_view_with_title, container, false);
        FontUtil.overrideFonts(inflater.getContext(), root);
        AppCompatTextView textView = (AppCompatTextView) root.findViewById(R.id.title_textview);

        // The title row is hidden when the title is null or empty.
        if (TextUtils.isEmpty(mTitle))
            textView.setVisibility(View.GONE);
        else textView.setText(mTitle);

        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerview);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext(),
                LinearLayoutManager.VERTICAL, false));
        list.setHasFixedSize(true);
        list.setAdapter(setUpRecyclerViewAdapter());
        return root;
    }

    /**
     * Creates exactly one adapter, stored in its field for the other methods to use; the boolean
     * tells the adapter whether this instance is a SelectPresetFragment.
     */
    private RecyclerView.Adapter setUpRecyclerViewAdapter() {
        if (mIsMultipleSections) {
            mSelectThemeParentAdapter = new ThemeParentAdapter(this instanceof SelectPresetFragment);
            mSelectThemeParentAdapter.setSelectedId(mThemeId);
            mSelectThemeParentAdapter.setSelectedBrightness(mBrightness);
            mSelectThemeParentAdapter.setData(getParentList());
            return mSelectThemeParentAdapter;
        } else {
            mSelectThemeAdapter = new SelectThemeAdapter(getThemes(), mBrightness, this instanceof SelectPresetFragment);
            mSelectThemeAdapter.setSelectedId(mThemeId);
            mSelectThemeAdapter.setSelectedBrightness(mBrightness);
            return mSelectThemeAdapter;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Falls back to a new Bundle if the framework passes null.
        Bundle bundle = outState != null ? outState : new Bundle();
        if (mSelectedTheme != null) {
            // The id saved is the one taken from the current selection, so a click made after the
            // arguments were read survives recreation.
            mThemeId = mSelectedTheme.getPatternId();
        }
        bundle.putString("title", mTitle);
        bundle.putString("theme_id", mThemeId);
        bundle.putInt("brightness", mBrightness);
        bundle.putBoolean("KEY_IS_MULTIPLE_EFFECTS", mIsMultipleSections);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Both overloads route to attachListener, so the interface check runs whichever one the
     * framework calls.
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

    private void attachListener(Context context) {
        if (!(context instanceof OnSelectThemeInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnSelectThemeInteractionListener");
        }
        mListener = (OnSelectThemeInteractionListener) context;
        // Reads the host's current brightness; onCreate may overwrite it afterwards with the
        // argument value.
        mBrightness = (int) mListener.getDataFor(894);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onNext() {
        // Nothing is reported until a theme has been clicked, restored or resolved from an id.
        if (mSelectedTheme == null) {
            return;
        }
        if (mListener != null) {
            // Brightness is written to the host before onThemeSelected, so the host already holds
            // it when it handles the selection.
            mListener.setDataFor(894, getBrightness());
            mListener.onThemeSelected(mSelectedTheme);
        }
    }

    /**
     * Copies the factory's themes and drops the last entry; the array must be non-empty, since
     * remove(-1) would throw.
     */
    public List<Theme> getThemes() {
        List<Theme> list = new ArrayList<>();
        list.addAll(Arrays.asList(RiseAndShineThemesFactory.getAllRiseAndShineThemes()));
        list.remove(list.size() - 1);
        return list;
    }

    public List<ThemeParentAdapter.ThemeParentItem> getParentList() {
        // A new empty list, so the sectioned adapter shows no items unless a subclass overrides
        // this method.
        return new ArrayList<>();
    }

    @Override
    public void onItemClick(Theme theme) {
        mSelectedTheme = theme;
        mThemeId = theme.getPatternId();
        // Brightness is read back from the adapter at click time, so the adapter's current slider
        // value goes with the chosen theme.
        mBrightness = getBrightness();
    }

    private int getBrightness() {
        if (mSelectThemeAdapter != null) {
            return mSelectThemeAdapter.getBrightness();
        } else if (mSelectThemeParentAdapter != null) {
            return mSelectThemeParentAdapter.getmBrightness();
        }
        // 100 is returned when no adapter exists yet, such as before onCreateView has run.
        return 100;
    }

    /**
     * Scans the built-in themes for an exact, case-sensitive title match and returns the first
     * one, or null if there is none.
     */
    public static Theme getThemeFromName(Context context, String title) {
        Theme[] allRiseAndShineThemes = RiseAndShineThemesFactory.getAllRiseAndShineThemes();
        for (Theme theme : allRiseAndShineThemes) {
            if (theme.getTitle().equals(title)) {
                return theme;
            }
        }
        return null;
    }
}
