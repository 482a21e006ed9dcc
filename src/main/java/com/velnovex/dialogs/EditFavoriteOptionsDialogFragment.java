/*
 * Shows rename, delete and cancel actions for one favourite and reports the chosen action to a
 * listener that the host must supply. Only the favourite ID travels in the arguments. onCreate
 * resolves it against the current configuration and dismisses at once if it is no longer found.
 * The dismiss overrides defer closing while the fragment has no activity: they record the request,
 * and onStart carries it out later with the same state-loss choice.
 */
package com.velnovex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.models.VelnovexFavorite;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;

public class EditFavoriteOptionsDialogFragment extends DialogFragment implements View.OnClickListener {
    private OnEditFavoriteOptionsInteractionListener mListener;
    private ILFavorite mWrapper;
    private boolean allowStateLoss = false;
    /**
     * Set when a dismiss was requested with no activity attached; onStart acts on it and
     * allowStateLoss picks the variant.
     */
    private boolean shouldDismiss = false;

    public interface OnEditFavoriteOptionsInteractionListener {
        void renameFavorite(VelnovexWrapper mWrapper);

        void removeFavorite(ILFavorite wrapper);
    }

    public static EditFavoriteOptionsDialogFragment newInstance(ILFavorite wrapper) {
        EditFavoriteOptionsDialogFragment fragment = new EditFavoriteOptionsDialogFragment();
        Bundle args = new Bundle();
        // Only the ID is stored, so the favourite is looked up again on recreation and not carried
        // in the bundle.
        args.putInt("ARG_FAVORITE_ID", wrapper.getFavoriteId());
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        if (getArguments() != null) {
            int bulbId = getArguments().getInt("ARG_FAVORITE_ID");
            ILFavorite wrapper = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId(bulbId);
            if (wrapper != null) {
                this.mWrapper = wrapper;
                return;
            }
            // A favourite that can no longer be found is logged and closed. mWrapper stays null,
            // so delete skips the listener call.
            Log.w("EditFavoriteOptionsDialogFragment", "Favorite " + bulbId + " is most likely deleted. Dismissing!");
            dismissAllowingStateLoss();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_favorite_dialog, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        // The root view also gets this listener, so taps on it that match no button case fall to
        // default and dismiss the dialog.
        view.setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.rename_favorite_button).setOnClickListener(this);
        view.findViewById(R.id.delete_favorite_button).setOnClickListener(this);
        view.findViewById(R.id.title_layout).setOnClickListener(this);
        return view;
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
     * The host context takes precedence over the target fragment. Attaching with neither
     * implementing the interface throws, so a listener is present whenever the fragment is
     * attached.
     */
    private void attachListener(Context context) {
        if (context instanceof OnEditFavoriteOptionsInteractionListener) {
            this.mListener = (OnEditFavoriteOptionsInteractionListener) context;
        } else if (getTargetFragment() instanceof OnEditFavoriteOptionsInteractionListener) {
            this.mListener = (OnEditFavoriteOptionsInteractionListener) getTargetFragment();
        } else {
            throw new RuntimeException(context.toString() + " must implement EditFavoriteOptionsDialogFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is not kept; clicks are only expected while attached.
        this.mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.shouldDismiss) {
            if (this.allowStateLoss) {
                dismissAllowingStateLoss();
            } else {
                dismiss();
            }
        }
    }

    /**
     * With an activity, it dismisses normally and clears any pending request. Without one, it only
     * records the request so that onStart can finish it.
     */
    public void dismiss() {
        if (getActivity() != null) {
            this.shouldDismiss = false;
            super.dismiss();
            return;
        }
        this.shouldDismiss = true;
        this.allowStateLoss = false;
    }

    public void dismissAllowingStateLoss() {
        if (getActivity() != null) {
            this.shouldDismiss = false;
            super.dismissAllowingStateLoss();
            return;
        }
        this.shouldDismiss = true;
        this.allowStateLoss = true;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                // Cancel breaks out of the switch so that the final dismiss call closes the
                // dialog.
                break;
            case R.id.delete_favorite_button:
                if (this.mWrapper != null) {
                    this.mListener.removeFavorite(this.mWrapper);
                }
                dismissAllowingStateLoss();
                return;
            case R.id.rename_favorite_button:
                // Rename wraps the favourite in a VelnovexFavorite before handing it over.
                this.mListener.renameFavorite(new VelnovexFavorite(this.mWrapper));
                dismissAllowingStateLoss();
                return;
            case R.id.title_layout:
                // Taps on the title area do nothing, so the dialog stays open.
                return;
            default:
                dismiss();
                return;
        }
        dismiss();
    }
}
