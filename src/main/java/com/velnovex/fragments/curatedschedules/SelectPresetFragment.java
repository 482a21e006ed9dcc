package com.velnovex.fragments.curatedschedules;

import android.os.Bundle;
import android.widget.Toast;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.models.Preset;
import com.velnovex.models.themes.Theme;
import com.velnovex.models.themes.ThemeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link SelectThemeFragment} that lists the server presets as themes.
 */
public class SelectPresetFragment extends SelectThemeFragment {

    /**
     * False until onCreate reads the arguments; getThemes uses it to filter the presets.
     */
    private boolean mIsWhiteOnly;

    public SelectPresetFragment() {
        super();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title String title to be displayed inside the list.
     * @param selectedThemeId String selected theme id
     * @return A new instance of fragment SelectPresetFragment.
     */
    public static SelectPresetFragment newInstance(String title, String selectedThemeId, int brightness, boolean isWhiteOnly) {
        SelectPresetFragment fragment = new SelectPresetFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("theme_id", selectedThemeId);
        args.putInt("brightness", brightness);
        // Only KEY_IS_WHITE_ONLY is read in this class.
        args.putBoolean("KEY_IS_WHITE_ONLY", isWhiteOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsWhiteOnly = getArguments().getBoolean("KEY_IS_WHITE_ONLY");
        }
    }

    @Override
    public List<Theme> getThemes() {
        List<Preset> presets = ServerPresetManager.sharedInstance().getPresets(mIsWhiteOnly);
        List<Theme> themes = new ArrayList<>();
        for (Preset preset: presets) {
            // Each preset becomes a theme whose id is the preset uid, so ids given to getThemeFor
            // must be preset uids. The third argument is always empty.
            Theme theme = new ThemeImpl(preset.getUid(), preset.getName(), "", preset.getIcon(), preset.getBackground());
            themes.add(theme);
        }
        return themes;
    }

    @Override
    public Theme getThemeFor(String themeId) {
        Preset preset = ServerPresetManager.sharedInstance().getPresetFor(themeId);
        // Returns null when the server manager has no preset for the id.
        return preset == null ? null : new ThemeImpl(preset.getUid(), preset.getName(), "", preset.getIcon(), preset.getBackground());
    }

    @Override
    public void onNext() {
        if (mSelectedTheme == null) {
            Toast.makeText(getActivity(), R.string.select_preset, Toast.LENGTH_SHORT).show();
        }
        super.onNext();
    }
}
