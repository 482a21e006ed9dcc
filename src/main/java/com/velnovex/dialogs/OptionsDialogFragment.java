/*
 * Base for option menus: a subclass supplies an OptionsAdapter that lists an optional Title row
 * followed by Option rows, and tapping a row runs that row's CodeBlock with the owning fragment.
 * Tapping the root view or the cancel button dismisses the dialog. Dismiss requests made while the
 * fragment has no activity are recorded in shouldDismiss and allowStateLoss and replayed from
 * onStart, so the dialog still closes once it is attached and started.
 */
package com.velnovex.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.utils.DividerItemDecoration;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class OptionsDialogFragment extends DialogFragment implements
        View.OnClickListener {

    /**
     * Records which dismiss variant to replay in onStart; it only matters while shouldDismiss is
     * true.
     */
    private boolean allowStateLoss = false;
    private boolean shouldDismiss = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME,
                 R.style.EditVelnovexDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_options, container, false);
        FontUtil.overrideFonts(inflater.getContext(), rootView);

        // A click on the root view itself, like one on the cancel button, goes to onClick and
        // closes the dialog.
        rootView.setOnClickListener(this);
        rootView.findViewById(R.id.cancel_button).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(inflater.getContext(), R.drawable.divider_drawable_1dp)));
        // The adapter is requested each time the view is created, so a recreated view gets
        // whatever getAdapter returns at that moment.
        recyclerView.setAdapter(getAdapter(rootView.getContext()));

        return rootView;
    }

    /**
     * The adapter's constructor takes the fragment that each row's CodeBlock will receive when
     * clicked.
     */
    protected abstract OptionsAdapter getAdapter(Context context);

    @Override
    public void onStart() {
        super.onStart();

        // Replays a dismiss that arrived while getActivity() was null, using the variant that was
        // requested.
        if (shouldDismiss) {
            if (allowStateLoss) {
                dismissAllowingStateLoss();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // With no activity, the request is only recorded here; onStart performs it later.
        if (getActivity() != null) {
            shouldDismiss = false;
            super.dismiss();
        } else {
            shouldDismiss = true;
            allowStateLoss = false;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (getActivity() != null) {
            shouldDismiss = false;
            super.dismissAllowingStateLoss();
        } else {
            shouldDismiss = true;
            allowStateLoss = true;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // close dialog
        dismissAllowingStateLoss();
    }

    /**
     * Uses view type 0 for the title row at position 0 when mTitle is set and type 1 for options.
     * When a title exists, option positions are shifted by one.
     */
    public static final class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder> {

        private final OptionsDialogFragment mOptionsFragment;
        /**
         * Optional header; null removes both the title row and the position offset.
         */
        private Title mTitle;

        public OptionsAdapter(OptionsDialogFragment optionsFragment) {
            super();

            mOptionsFragment = optionsFragment;
        }

        public void setTitle(@Nullable Title title) {
            mTitle = title;
            notifyDataSetChanged();
        }

        /**
         * codeBlock is required; a titleResId of 0 means the plain title string is used instead.
         */
        public static class Option {

            int titleResId;
            int titleColor;

            String title;

            CodeBlock codeBlock;

            public Option(int titleResId, int titleColor, CodeBlock codeBlock) {
                this(titleResId, titleColor, (String) null, codeBlock);
            }

            public Option(String title, int titleColor, CodeBlock codeBlock) {
                this(0, titleColor, title, codeBlock);
            }

            public Option(int titleResId, int titleColor, String title, CodeBlock codeBlock) {

                // Rejecting null here lets ViewHolder.onClick call codeBlock.run without a check.
                if (codeBlock == null) {
                    throw new IllegalArgumentException("codeBlock cannot be null");
                }

                this.titleResId = titleResId;
                this.titleColor = titleColor;
                this.title = title;
                this.codeBlock = codeBlock;
            }
        }

        public static class Title extends Option {

            int subTitleResId;
            int subTitleColor;

            String subTitle;

            public Title(int titleResId, int titleColor, int subTitleResId, int subTitleColor, CodeBlock codeBlock) {
                this(titleResId, subTitleResId, null, null, titleColor, subTitleColor, codeBlock);
            }

            public Title(String title, int titleColor, String subTitle, int subTitleColor, CodeBlock codeBlock) {
                this(0, 0, title, subTitle, titleColor, subTitleColor, codeBlock);
            }

            /**
             * Delegates to Option so the null codeBlock check applies, then adds the subtitle
             * resource id, string and color.
             */
            public Title(int titleResId, int subTitleResId, String title, String subTitle, int titleColor, int subTitleColor, CodeBlock codeBlock) {
                super(titleResId, titleColor, title, codeBlock);
                this.titleResId = titleResId;
                this.subTitleResId = subTitleResId;
                this.titleColor = titleColor;
                this.subTitleColor = subTitleColor;
                this.title = title;
                this.subTitle = subTitle;
                this.codeBlock = codeBlock;
            }
        }

        public interface CodeBlock {
            void run(OptionsDialogFragment optionsFragment);
        }

        /**
         * Adds the given entries to mOptions instead of keeping a reference to the caller's list;
         * null clears all options. Every row is then rebound.
         */
        public void setOptions(@Nullable List<Option> options) {
            mOptions.clear();
            if (options != null) {
                mOptions.addAll(options);
            }

            notifyDataSetChanged();
        }

        private List<Option> mOptions = new ArrayList<Option>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 0) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.layout_options_title_list_item, parent , false);

                FontUtil.overrideFonts(inflater.getContext(), view);

                TitleViewHolder vh = new TitleViewHolder(view);

                return vh;
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.layout_options_list_item, parent , false);

                FontUtil.overrideFonts(inflater.getContext(), view);

                ViewHolder vh = new ViewHolder(view);

                return vh;
            }
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Holders get the fragment only while attached and lose it on detach, so a detached
            // holder keeps no reference to the fragment.
            holder.optionsFragment = mOptionsFragment;
        }

        @Override
        public void onViewDetachedFromWindow(ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            holder.optionsFragment = null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The cast relies on getItemViewType returning 0 for this same case, which makes
            // onCreateViewHolder build a TitleViewHolder.
            if (mTitle != null && position == 0) {
                TitleViewHolder tvh = (TitleViewHolder) holder;
                tvh.updateView(mTitle);
            } else {
                // Example: with a title and three options, getItemCount is 4 and position 2 binds
                // mOptions.get(1); without a title, position 2 binds mOptions.get(2).
                int index = mTitle == null ? 0 : 1;

                holder.updateView(mOptions.get(position - index));
            }
        }

        @Override
        public int getItemCount() {
            int count = mTitle == null ? 0 : 1;

            return mOptions.size() + count;
        }

        @Override
        public int getItemViewType(int position) {
            return mTitle != null && position == 0 ? 0 : 1;
        }

        public static class TitleViewHolder extends ViewHolder {

            AppCompatTextView subTitleTextView;

            public TitleViewHolder(View v) {
                super(v);

                subTitleTextView = (AppCompatTextView) v.findViewById(R.id.sub_title_textview);
            }

            public void updateView(Title title) {
                super.updateView(title);

                // The subtitle comes from the resource id first, then a non-empty string, then a
                // default string resource.
                if (title.subTitleResId != 0) {
                    subTitleTextView.setText(title.subTitleResId);
                } else if (!TextUtils.isEmpty(title.subTitle)) {
                    subTitleTextView.setText(title.subTitle);
                } else {
                    subTitleTextView.setText(R.string.textview_sub_title_select_your_choice);
                }

                // A subTitleColor of 0 keeps the layout's color, whereas updateView applies the
                // title color whatever its value.
                if (title.subTitleColor != 0) {
                    subTitleTextView.setTextColor(title.subTitleColor);
                }

                // Hides the view when the resulting text is empty, so it takes no space.
                if (TextUtils.isEmpty(subTitleTextView.getText())) {
                    subTitleTextView.setVisibility(View.GONE);
                } else {
                    subTitleTextView.setVisibility(View.VISIBLE);
                }
            }
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            OptionsDialogFragment optionsFragment;

            AppCompatTextView titleTextView;

            Option item;

            public ViewHolder(View v) {
                super(v);

                // The whole row is clickable, not just the text.
                v.setOnClickListener(this);

                titleTextView = (AppCompatTextView) v.findViewById(R.id.title_textview);
            }

            public void updateView(Option item) {

                this.item = item;

                // A non-zero titleResId takes precedence over the string title.
                if (item.titleResId == 0) {
                    titleTextView.setText(item.title);
                } else {
                    titleTextView.setText(item.titleResId);
                }

                titleTextView.setTextColor(item.titleColor);

                // An empty title collapses the text view with GONE.
                if (TextUtils.isEmpty(titleTextView.getText())) {
                    titleTextView.setVisibility(View.GONE);
                } else {
                    titleTextView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                // Runs the action bound at the last updateView, passing the fragment set on
                // attach. Whether the dialog closes is up to the CodeBlock; the row click itself
                // does not dismiss.
                item.codeBlock.run(optionsFragment);
            }
        }
    }
}
