/*
 * Collects a name and an email address for inviting another user, together with an optional photo
 * URI, and shows them in an edit form with the photo loaded into an icon. Values come from the
 * arguments built by newInstance in onCreate, then from any saved state in onCreateView, and
 * onSaveInstanceState writes the edited text back under the same three keys. Pressing next
 * validates the email, asks AccountManager whether that account exists, and only then asks a
 * SharedConfigListActivity host to move on to network selection. Progress and navigation calls
 * reach the host activity only when it is of the expected type.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.SharedConfigListActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.utils.ValidationHelper;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.VelnovexEditText;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class InviteUserFragment extends Fragment implements View.OnClickListener, TextWatcher {

    public static final String TAG = InviteUserFragment.class.getSimpleName();

    /**
     * Filled from the arguments or saved state, then overwritten from the text field on save and
     * on each validation.
     */
    private String mName;

    /**
     * Holds the trimmed field text after validateAllFields, so the account lookup and the hand-off
     * to network selection use it without surrounding spaces.
     */
    private String mEmail;

    private VelnovexEditText mNameEditText;

    private VelnovexEditText mEmailEditText;

    private TextView mMessageTextView;

    private AppCompatImageView mIconImageView;

    /**
     * Kept separately from the icon view so it survives into saved state and is passed on to
     * launchSelectNetworks.
     */
    private Uri mPhotoUri;

    public InviteUserFragment() {
    }

    /**
     * The keys "name", "email" and "photo" must match those read in initNameAndEmail and written
     * in onSaveInstanceState.
     */
    public static InviteUserFragment newInstance(String name, String email, Uri photoUri) {
        InviteUserFragment fragment = new InviteUserFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("email", email);
        args.putParcelable("photo", photoUri);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        initNameAndEmail(bundle);
    }

    /**
     * A null bundle leaves the fields as they are, which lets onCreateView call this with a null
     * savedInstanceState without losing the argument values.
     */
    private void initNameAndEmail(Bundle bundle) {
        if (bundle != null) {
            mName = bundle.getString("name");
            mEmail = bundle.getString("email");
            mPhotoUri = bundle.getParcelable("photo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On recreation the saved bundle replaces the argument values with what the user had
        // typed; on first creation it is null and nothing changes.
        initNameAndEmail(savedInstanceState);

        View parentView = inflater.inflate(R.layout.fragment_invite_user, container, false);
        FontUtil.overrideFonts(inflater.getContext(), parentView);

        mIconImageView = (AppCompatImageView) parentView.findViewById(R.id.icon_imageview);
        // Needs mIconImageView set just above, since the photo is loaded straight into it.
        onPhotoChosen(inflater.getContext(), mPhotoUri);


        mNameEditText = (VelnovexEditText) parentView.findViewById(R.id.name_editText);
        mNameEditText.setText(mName);

        mEmailEditText = (VelnovexEditText) parentView.findViewById(R.id.email_editText);
        mEmailEditText.setText(mEmail);

        mMessageTextView = (TextView) parentView.findViewById(R.id.message_textview);
        mMessageTextView.setText(R.string.invite_message);

        mNameEditText.addTextChangedListener(this);
        mEmailEditText.addTextChangedListener(this);

        View createConfigButton = parentView.findViewById(R.id.next_button);
        createConfigButton.setOnClickListener(this);

        View backButton = parentView.findViewById(R.id.cancel_button);
        backButton.setOnClickListener(this);

        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the listeners added in onCreateView; each new view registers them again.
        mNameEditText.removeTextChangedListener(this);
        mEmailEditText.removeTextChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Reads the live field text so a restored fragment shows edits rather than the original
        // arguments.
        mName = mNameEditText.getText().toString();
        mEmail = mEmailEditText.getText().toString();
        outState.putString("email", mEmail);
        outState.putString("name", mName);
        outState.putParcelable("photo", mPhotoUri);


        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the focused field is passed in, since the keyboard is tied to the view that has
        // focus.
        if (mNameEditText.hasFocus()) {
            UiUtils.hideSoftKeyboard(mNameEditText);
        }

        if (mEmailEditText.hasFocus()) {
            UiUtils.hideSoftKeyboard(mEmailEditText);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel_button) {
            getActivity().onBackPressed();
        } else if (id == R.id.next_button) {
            if (validateAllFields()) {
                checkEmailAndSelectNetwork();
            }
        }
    }

    /**
     * The progress dialog shown here is hidden in both callbacks, before the isAdded check. An
     * absent or false "exists" value takes the warning branch, so only an explicit true moves on
     * to network selection.
     */
    private void checkEmailAndSelectNetwork() {
        showProgressDialog();
        AccountManager.sharedInstance().checkIfAcountExists(mEmail, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                JSONObject response = (JSONObject) result;

                // Hidden before branching, so both outcomes dismiss the progress dialog. A screen
                // left meanwhile shows nothing more.
                hideProgressDialog();
                if (!isAdded()) return;

                if (response.has("exists") && response.optBoolean("exists")) {
                    onSelectNetwork();
                } else {
                    YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_forgot_user_not_exist_invite),
                            getString(R.string.warning), getString(R.string.alert_button_ok), null);
                    yesNoDialog.show(getChildFragmentManager(), null);
                }

            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                // Dialogs need an attached fragment for getString and getChildFragmentManager, so
                // a detached fragment stops here.
                if (!isAdded()) return;
                YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.server_error_session),
                        getString(R.string.warning), getString(R.string.alert_button_ok), null);
                yesNoDialog.show(getChildFragmentManager(), null);
                super.onFailure(e);
            }
        });
    }

    private void showProgressDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgressDialog();
        }
    }

    private void hideProgressDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    /**
     * With any other host activity, nothing happens after a successful account check.
     */
    private void onSelectNetwork() {
        if (getActivity() instanceof SharedConfigListActivity) {
            ((SharedConfigListActivity) getActivity()).launchSelectNetworks(mName, mEmail, mPhotoUri);
        }
    }

    private boolean validateAllFields() {
        mName = mNameEditText.getText().toString();
        mEmail = mEmailEditText.getText().toString().trim();
        boolean ret = false;
        if (TextUtils.isEmpty(mEmail)) {
            mEmailEditText.requestFocus();
            mEmailEditText.setError(getString(R.string.error_email_empty));
        } else if (!ValidationHelper.isValidEmailAddress(mEmail)) {
            mEmailEditText.requestFocus();
            mEmailEditText.setError(getString(R.string.error_invalid_email));
        } else if(mEmail.equals(AccountManager.sharedInstance().account.emailAddress)){
            mEmailEditText.requestFocus();
            mEmailEditText.setError(getString(R.string.err_own_email));
        } else {
            // Clears any earlier error so the field looks valid once the input passes.
            mEmailEditText.setError(null);
            ret = true;
        }
        return ret;
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Also called from onCreateView with the stored URI; the placeholder drawable shows while
     * loading and on error, and the image is cropped to a square of icon_width on both sides.
     */
    public void onPhotoChosen(Context context, Uri uri) {
        mPhotoUri = uri;
        Picasso.get()
                .load(mPhotoUri)
                .error(R.drawable.ic_user_place_holder)
                .placeholder(R.drawable.ic_user_place_holder)
                .resizeDimen(R.dimen.icon_width, R.dimen.icon_width)
                .centerCrop()
                .into(mIconImageView);
    }
}
