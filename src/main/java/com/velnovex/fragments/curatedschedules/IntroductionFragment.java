/*
 * Shows an introduction screen made of an optional header image, a vertical list of text messages
 * and an optional footer, and forwards the host's "next" action to the activity. newInstance packs
 * the three inputs into the arguments bundle; onCreate and onCreateView unpack them into fields,
 * and onSaveInstanceState writes them back with the same keys. MessagesAdapter lays out the
 * messages in one of two ways. When there is an image, rows wrap their text and are centered. When
 * there is no image, the rows share a fixed share of the screen height.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.models.NextActionProvider;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;
import com.squareup.picasso.Picasso;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IntroductionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IntroductionFragment extends Fragment implements NextActionProvider {

    /**
     * Bundle keys shared by saveToBundle and restoreFromBundle, so arguments and saved state use
     * one layout.
     */
    private static final String ARG_IMAGE_URI = "image_url";
    private static final String ARG_MESSAGES = "messages";
    private static final String ARG_SHOW_FOOTER = "show_footer";

    private Uri mImageUri;
    private String[] mMessages;
    private boolean mShowFooter;

    private OnIntroductionInteractionListener mListener;

    public IntroductionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment IntroductionFragment.
     */
    public static IntroductionFragment newInstance(Uri imageUri, String[] messages, boolean showFooter) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle args = new Bundle();
        saveToBundle(args, imageUri, messages, showFooter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the three values under the ARG_ keys; restoreFromBundle reads back exactly these
     * keys.
     */
    private static void saveToBundle(Bundle args, Uri imageUri, String[] messages, boolean showFooter) {
        args.putParcelable(ARG_IMAGE_URI, imageUri);
        args.putStringArray(ARG_MESSAGES, messages);
        args.putBoolean(ARG_SHOW_FOOTER, showFooter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority; the saved-state bundle is only consulted when the fragment was
        // created without arguments.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        restoreFromBundle(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null saved state overwrites the fields that onCreate filled from the arguments;
        // with null nothing changes.
        restoreFromBundle(savedInstanceState);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_introduction, container, false);

        FontUtil.overrideFonts(inflater.getContext(), rootView);

        AppCompatImageView imageView = rootView.findViewById(R.id.imageview);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);


        if (mImageUri != null) {
            // The image is 60% of the screen width tall, e.g. width 1080 gives 648 px, and Picasso
            // resizes and crops to the same box.
            imageView.getLayoutParams().height = (int) ((UiUtils.sScreenWidth) * 0.6f);
            Picasso
                    .get()
                    .load(mImageUri)
                    .resize(UiUtils.sScreenWidth, (int) ((UiUtils.sScreenWidth) * 0.6f))
                    .centerCrop()
                    .placeholder(R.drawable.logo_velnovex)
                    .error(R.drawable.logo_velnovex)
                    .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        // Passing whether an image exists selects the adapter's layout: true keeps rows wrapped,
        // false stretches them over the screen.
        recyclerView.setAdapter(new MessagesAdapter(mMessages, mImageUri != null));

        AppCompatTextView footerTextView = rootView.findViewById(R.id.footer_textview);
        footerTextView.setVisibility(mShowFooter ? View.VISIBLE : View.GONE);
        return rootView;
    }

    /**
     * Null input leaves the current field values untouched, which is what lets onCreateView call
     * it with an absent saved state.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable(ARG_IMAGE_URI);
            mMessages = savedInstanceState.getStringArray(ARG_MESSAGES);
            mShowFooter = savedInstanceState.getBoolean(ARG_SHOW_FOOTER);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle so saveToBundle never writes into null.
        if (outState == null) {
            outState = new Bundle();
        }
        saveToBundle(outState, mImageUri, mMessages, mShowFooter);
        super.onSaveInstanceState(outState);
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
     * Both onAttach overloads route here, so the host is checked whichever one the platform calls;
     * a host without the interface fails at attach time.
     */
    private void attachListener(Context context) {
        if (context instanceof OnIntroductionInteractionListener) {
            mListener = (OnIntroductionInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnIntroductionInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Relies on the fragment being attached, since onDetach sets mListener to null.
     */
    @Override
    public void onNext() {
        mListener.onIntroductionScreenNextButton();
    }

    /**
     * Renders one text row per message. The wrap flag decides between wrapped centered rows and
     * rows of equal fixed height.
     */
    public static class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

        private String[] mMessages;
        private boolean isWrap = true;

        public MessagesAdapter(String[] messages, boolean wrap) {
            mMessages = messages;
            isWrap = wrap;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int height = 0;
            if (!isWrap) {
                // Splits 70% of the screen height evenly across all rows, e.g. height 1920 and 3
                // messages gives 1344 / 3 = 448 px per row.
                height = (int) ((UiUtils.sScreenHeight * 0.7) / getItemCount());
            }
            return new ViewHolder(
                    LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.layout_simple_text_line, parent, false),
                    height);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // In fixed-height mode the first row hugs its top, the last its bottom and the rest
            // are centered. With a single message, the position-0 branch wins, so it is
            // top-aligned.
            if (!isWrap) {
                if (position == 0) {
                    holder.textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                } else if (position == getItemCount() - 1) {
                    holder.textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                } else {
                    holder.textView.setGravity(Gravity.CENTER);
                }
            }
            holder.textView.setText(mMessages[position]);
        }

        @Override
        public int getItemCount() {
            return mMessages.length;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            AppCompatTextView textView;

            /**
             * A height of 0 means wrap mode: the height is left to the layout and the text is
             * centered. A positive height fixes the row size and leaves gravity to
             * onBindViewHolder.
             */
            public ViewHolder(@NonNull View itemView, int height) {
                super(itemView);
                FontUtil.overrideFonts(itemView.getContext(), itemView);
                textView = itemView.findViewById(R.id.text1);
                if (height > 0) {
                    textView.setHeight(height);
                }
                textView.setBackgroundColor(Color.TRANSPARENT);
                if (height == 0) {
                    textView.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnIntroductionInteractionListener {
        void onIntroductionScreenNextButton();
    }
}
