/*
 * Shows either a sign-in form or a registration form from one layout, switching between them with
 * an integer mode held in mCurrentView, where 1 means registration and any other value means
 * sign-in. The mode comes from the fragment arguments in onCreate, is overridden by saved state in
 * onCreateView and is changed by the two switch links. Each submit is checked locally and then
 * handed to the host activity, which must implement OnLoginInteractionListener. The host also
 * supplies the Facebook CallbackManager: this fragment registers its login callback with it and
 * forwards every activity result to it.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velnovex.activities.TermsOfServiceActivity;
import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.PasswordValidator;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.CenteredLeftDrawableButton;
import com.velnovex.widgets.VelnovexEditText;
import com.velnovex.widgets.VelnovexTextInputLayout;

import java.util.Arrays;

public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener
{

  private static final String ARG_VIEW = "arg_view";

  private static final String CURRENT_VIEW = "current_view";

  /**
   * Stores the mode under ARG_VIEW. Passing 1 opens the registration form, and any other value
   * opens the sign-in form.
   */
  public static LoginFragment newInstance(int view)
  {
    LoginFragment loginFragment;
    Bundle args;

    args = new Bundle();
    args.putInt(ARG_VIEW, view);

    loginFragment = new LoginFragment();
    loginFragment.setArguments(args);
    return (loginFragment);
  }

  private OnLoginInteractionListener mListener;
  private VelnovexEditText mEmailEditText;
  private VelnovexEditText mPasswordEditText;
  private VelnovexEditText mRepeatPasswordEditText;
  private Button mLoginButton;
  private Button mSignunButton;
  private VelnovexTextInputLayout mRepeatPasswordInputLayout;
  private TextView mIhaveAccountTextView;
  private TextView mForgotPasswordTextView;
  private CenteredLeftDrawableButton mFacebookLoginButton;
  private CenteredLeftDrawableButton mFacebookSignupButton;
  /**
   * Current form mode: 1 is registration and anything else is sign-in. It also decides which
   * password rules validatePassword applies.
   */
  private int mCurrentView;
  private TextView mTosTextView;
  private TextView mCreateAccountTextView;

  /**
   * Contract the host activity must fulfil; attachListener enforces it on attach by throwing when
   * it is missing.
   */
  public interface OnLoginInteractionListener
  {
    CallbackManager getCallbackManager();

    void onLoginRequested(CharSequence email, CharSequence password, boolean remember);

    void onForgotPasswordClicked(CharSequence text);

    void onFacebookLoginResult(LoginResult result);

    void onSignupRequested(CharSequence text, CharSequence text1);
  }

  public LoginFragment()
  {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle args;

    args = getArguments();
    // Without arguments mCurrentView keeps its default of 0, which shows the sign-in form.
    if (args != null)
    {
      mCurrentView = args.getInt(ARG_VIEW);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if(outState == null)
    {
      outState = new Bundle();
    }
    // Saving the mode lets onCreateView restore the form the user was on after recreation, rather
    // than the one from the arguments.
    outState.putInt(CURRENT_VIEW, mCurrentView);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View view;

    // Inflate the layout for this fragment
    view = inflater.inflate(R.layout.fragment_login, container, false);
    FontUtil.overrideFonts(inflater.getContext(), view);
    mEmailEditText = (VelnovexEditText) view.findViewById(R.id.email_editText);
    mPasswordEditText = (VelnovexEditText) view.findViewById(R.id.password_editText);
    mRepeatPasswordEditText = (VelnovexEditText) view.findViewById(R.id.repeat_password_editText);
    mRepeatPasswordInputLayout = (VelnovexTextInputLayout) view.findViewById(R.id.repeat_password_textinputlayout);
    mTosTextView = (AppCompatTextView) view.findViewById(R.id.tos_textview);
    mTosTextView.setOnClickListener(this);
    mIhaveAccountTextView = (AppCompatTextView) view.findViewById(R.id.i_have_account_textview);
    mIhaveAccountTextView.setOnClickListener(this);
    mForgotPasswordTextView = (AppCompatTextView) view.findViewById(R.id.forgot_password_textview);
    mForgotPasswordTextView.setOnClickListener(this);
    mCreateAccountTextView = (AppCompatTextView) view.findViewById(R.id.create_account_textview);
    mCreateAccountTextView.setOnClickListener(this);
    mLoginButton = (Button) view.findViewById(R.id.login_button);
    mLoginButton.setOnClickListener(this);
    mSignunButton = (Button) view.findViewById(R.id.signup_button);
    mSignunButton.setOnClickListener(this);
    mFacebookLoginButton = (CenteredLeftDrawableButton) view.findViewById(R.id.login_with_facebook_button);
    mFacebookLoginButton.setOnClickListener(this);
    mFacebookSignupButton = (CenteredLeftDrawableButton) view.findViewById(R.id.signup_with_facebook_button);
    mFacebookSignupButton.setOnClickListener(this);
    // Relies on mListener already being set, which holds because onAttach runs before
    // onCreateView. The callback is registered again each time the view is created.
    LoginManager.getInstance().registerCallback(mListener.getCallbackManager(), new FacebookCallback<LoginResult>()
    {
      @Override
      public void onSuccess(LoginResult loginResult)
      {
        mListener.onFacebookLoginResult(loginResult);
      }

      @Override
      public void onCancel()
      {
        Log.w("LoginFragment", "Facebook login cancelled!");
      }

      @Override
      public void onError(FacebookException e)
      {
        Log.e("LoginFragment", "Error while logging in to facebook!" + e.getLocalizedMessage());
        Log.e("LoginFragment", "Error while logging in to facebook!", e);
      }
    });
    // A saved mode takes priority over the argument value; the current value is the fallback when
    // the key is absent.
    if(savedInstanceState != null)
    {
      mCurrentView = savedInstanceState.getInt(CURRENT_VIEW, mCurrentView);
    }
    // Must come after every field is bound, because showViewsFor clears and reconfigures all of
    // them.
    showViewsFor(mCurrentView);
    return view;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    attachListener(activity);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    attachListener(context);
  }

  /**
   * Shared by both onAttach overloads. It throws a RuntimeException when the host does not
   * implement the listener, so a wrong host fails on attach.
   */
  private void attachListener(Context context)
  {
    if (context instanceof OnLoginInteractionListener)
    {
      mListener = (OnLoginInteractionListener) context;
    }
    else
    {
      throw new RuntimeException(context.toString() + " must implement OnLoginInteractionListener");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Drops the host reference so the fragment does not keep the detached activity.
    mListener = null;
  }

  @Override
  public void onClick(View v)
  {
    Intent openLink;

    switch (v.getId())
    {
      case R.id.tos_textview:
          openLink = new Intent(getActivity(), TermsOfServiceActivity.class);
        startActivity(openLink);
        break;
      case R.id.i_have_account_textview:
        // Any value other than 1 selects sign-in; 2 is the value this link uses.
        showViewsFor(2);
        break;
      case R.id.forgot_password_textview:
        // A password reset needs only a well-formed email, so the password field is not checked.
        if(!validateEmail(mEmailEditText))
        {
          return;
        }
        mListener.onForgotPasswordClicked(mEmailEditText.getText());
        break;
      case R.id.create_account_textview:
        showViewsFor(1);
        break;
      case R.id.login_button:
        if(!validateEmail(mEmailEditText))
        {
          return;
        }
        if(!validatePassword(mPasswordEditText))
        {
          return;
        }
        signin();
        break;
      case R.id.signup_with_facebook_button:
      case R.id.login_with_facebook_button:
       // Both Facebook buttons start the same login, asking for the public_profile and email
       // permissions. The result comes back through onActivityResult to the callback manager and
       // then to the callback registered in onCreateView.
       LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        break;
      case R.id.signup_button:
        if(!validateEmail(mEmailEditText))
        {
          return;
        }
        if(!validatePassword(mPasswordEditText))
        {
          return;
        }
        // The checks run in order and stop at the first failure, so only the first invalid field
        // shows an error. For example, with a bad email the password fields are not checked.
        if(!validateRepeatPassword(mRepeatPasswordEditText, mPasswordEditText))
        {
          return;
        }
        signup();
        break;
    }
  }

  /**
   * Sends email and password to the host only when the listener and both texts are present;
   * otherwise the tap does nothing.
   */
  private void signup()
  {
    if(mListener != null && mEmailEditText != null && mPasswordEditText != null && mEmailEditText.getText() != null && mPasswordEditText.getText() != null)
    {
      mListener.onSignupRequested(mEmailEditText.getText(), mPasswordEditText.getText());
    }
  }

  private void signin()
  {
    if(mListener != null && mEmailEditText != null && mPasswordEditText != null && mEmailEditText.getText() != null && mPasswordEditText.getText() != null)
    {
      // The remember flag passed to the host is fixed at false here.
      mListener.onLoginRequested(mEmailEditText.getText(), mPasswordEditText.getText(), false);
    }
  }

  /**
   * An empty repeat field gets its own message. Otherwise the texts must match exactly, character
   * for character, so "abc123" and "abc124" give the mismatch message.
   */
  private boolean validateRepeatPassword(VelnovexEditText repeatPassword, VelnovexEditText password)
  {
    boolean isValid;
    if(TextUtils.isEmpty(repeatPassword.getText()))
    {
      isValid = false;
      repeatPassword.setErrorMessage(repeatPassword.getContext().getString(R.string.login_error_enter_repeat_password));
    }
    else
    {
      isValid = TextUtils.equals(repeatPassword.getText(), password.getText());
      if(!isValid)
      {
        repeatPassword.setErrorMessage(repeatPassword.getContext().getString(R.string.login_error_password_and_repeat_password_no_match));
      }
    }
    return (isValid);
  }

  private boolean validatePassword(VelnovexEditText password)
  {
    final CharSequence passwordText;
    boolean isValid;

    passwordText = password.getText();
    if(TextUtils.isEmpty(passwordText))
    {
      isValid = false;
      password.setErrorMessage(password.getContext().getString(R.string.login_error_enter_password));
    }
    else
    {
      // Only registration checks strength: at least 6 characters and at least one digit. For
      // example, "abc12" fails on length, and "abcdef" passes length but fails the digit check.
      // Both fail with the same message. Sign-in accepts any non-empty password.
      if(mCurrentView == 1) //signup password validation
      {
        isValid = passwordText.length() >= 6;
        if(!isValid)
        {
          password.setErrorMessage(password.getContext().getString(R.string.login_error_invalid_password));
        }
        else
        {
          isValid = PasswordValidator.containsDigit(passwordText.toString());
          if(!isValid)
          {
            password.setErrorMessage(password.getContext().getString(R.string.login_error_invalid_password));
          }
        }
      }
      else
      {
        isValid = true;
      }
    }
    return (isValid);
  }

  private boolean validateEmail(VelnovexEditText email)
  {
    final Editable emailText;
    boolean isValid;

    emailText = email.getText();
    if(TextUtils.isEmpty(emailText))
    {
      isValid = false;
      email.setErrorMessage(email.getContext().getString(R.string.error_email_cannot_be_empty));
    }
    else
    {
      // The whole text must match Android's built-in email pattern, not just part of it.
      isValid = Patterns.EMAIL_ADDRESS.matcher(emailText).matches();
      if(!isValid)
      {
        email.setErrorMessage(email.getContext().getString(R.string.login_error_invalid_email));
      }
    }
    return (isValid);
  }

  /**
   * Records the mode, empties all three fields and clears errors on the email and password fields.
   * It then sets keyboard actions so the last field of the visible form shows Done and carries the
   * editor listener. In registration that is the repeat field, and in sign-in it is the password
   * field.
   */
  private void showViewsFor(int view)
  {
    mCurrentView = view;
    mEmailEditText.setText("");
    mEmailEditText.clearFocus();
    mPasswordEditText.setText("");
    mPasswordEditText.clearFocus();
    mRepeatPasswordEditText.setText("");
    mRepeatPasswordEditText.clearFocus();
    mEmailEditText.setErrorMessage(null);
    mPasswordEditText.setErrorMessage(null);
    if(1 == view) //Registration
    {
      setSignupViewsVisibility(View.VISIBLE);
      setSigninViewsVisibility(View.GONE);
      mRepeatPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      mRepeatPasswordEditText.setImeActionLabel(mRepeatPasswordEditText.getContext().getString(R.string.ime_action_label_done), mRepeatPasswordEditText.getImeActionId());
      mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      mPasswordEditText.setImeActionLabel(mPasswordEditText.getContext().getString(R.string.ime_action_label_next), mPasswordEditText.getImeActionId());
      mRepeatPasswordEditText.setOnEditorActionListener(this);
      mPasswordEditText.setOnEditorActionListener(null);
    }
    else //sign in
    {
      setSignupViewsVisibility(View.GONE);
      setSigninViewsVisibility(View.VISIBLE);
      mRepeatPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      mRepeatPasswordEditText.setImeActionLabel(mRepeatPasswordEditText.getContext().getString(R.string.ime_action_label_next), mRepeatPasswordEditText.getImeActionId());
      mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      mPasswordEditText.setImeActionLabel(mPasswordEditText.getContext().getString(R.string.ime_action_label_done), mPasswordEditText.getImeActionId());
      mRepeatPasswordEditText.setOnEditorActionListener(null);
      mPasswordEditText.setOnEditorActionListener(this);
    }
  }

  /**
   * Views shown only in registration: the repeat password field, the terms link, the "have
   * account" link and the sign-up button.
   */
  private void setSignupViewsVisibility(int mode)
  {
    mRepeatPasswordInputLayout.setVisibility(mode);
    mTosTextView.setVisibility(mode);
    mIhaveAccountTextView.setVisibility(mode);
    mSignunButton.setVisibility(mode);
  }

  /**
   * Views shown only in sign-in: the forgot-password link, the create-account link and the login
   * button.
   */
  private void setSigninViewsVisibility(int mode)
  {
    mForgotPasswordTextView.setVisibility(mode);
    mCreateAccountTextView.setVisibility(mode);
    mLoginButton.setVisibility(mode);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwarding the result to the callback manager is what delivers the Facebook login outcome to
    // the registered callback.
    mListener.getCallbackManager().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
  {
    // Acts only on the field set to Done. It reacts to the Done action or to IME_NULL from a
    // hardware Enter key, and with a key event only on ACTION_DOWN, so one press does not submit
    // twice. It then submits through onClick with the matching button, so the same validation
    // runs.
    if(v.getImeOptions() == EditorInfo.IME_ACTION_DONE && (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL)
        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
    {
      if(v == mPasswordEditText) //login
      {
        UiUtils.hideSoftKeyboard(mPasswordEditText);
        onClick(mLoginButton);
      }
      else if(v == mRepeatPasswordEditText) //signup
      {
        UiUtils.hideSoftKeyboard(mRepeatPasswordEditText);
        onClick(mSignunButton);
      }
    }
    return (true);
  }
}
