/*
 * Static helpers for Android UI code: snackbars, keyboard control, time formatting, time-picker
 * minute steps, alert and password dialogs, fragment replacement and dialog cleanup, and
 * conversion of ILColor light colors to screen colors. Color display flows from getUiColor, which
 * checks named white presets, to getBgColorFromVelnovexColor for everything else. Each alert
 * helper sends every button of a dialog to one listener, which tells the buttons apart by its
 * which argument.
 */
package com.velnovex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.velnovex.VelnovexApp;
import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.customlistener.InputAlertDialogListener;
import com.velnovex.data.managers.WhitesManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.utils.tsnackbar.TSnackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UiUtils {
  public static int sScreenWidth;
  public static int sScreenHeight;

  /**
   * Shows a top snackbar with the given background and white text centered both ways, and returns
   * the shown snackbar to the caller.
   */
  public static TSnackbar showSnackBar(View v, String str, int color) {
      TSnackbar snackbar = TSnackbar.make(v, str, 0);
      View snackbarView = snackbar.getView();
      snackbarView.setBackgroundColor(color);
      TextView textView = snackbarView.findViewById(R.id.snackbar_text);
      textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    textView.setTextColor(Color.WHITE);
      snackbar.show();
      return snackbar;
  }

  /**
   * Closes the input method for the window holding view; the view must be attached, because its
   * window token identifies that window.
   */
  public static void hideSoftKeyboard(TextView view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
        Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  public static void hideSoftKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
            Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  public static void showSoftKeyboard(TextView view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }
  /**
   * Calls setVisibility only when the value differs, which avoids a redundant call on the view.
   */
  public static void setVisibility(View v , int visibility) {
    if (v.getVisibility() != visibility)
      v.setVisibility(visibility);
  }
  /**
   * Formats only the time of day, choosing 24-hour or 12-hour form from the device setting; 14:05
   * shows as 14:05 or as 02:05 PM in an English locale, and a null date gives an empty string.
   */
  public static String getDateString(Date date) {
    //	HH is the hour in 24 hours format (0-23)
    String format;
    if (DateFormat.is24HourFormat(VelnovexApp.sharedInstance())) {
      format = "HH:mm";
    } else {
      format = "hh:mm a";
    }

    SimpleDateFormat sdf = new SimpleDateFormat(format);
    sdf.setTimeZone(TimeZone.getDefault());
    return ((date!=null)?sdf.format(date):"");
  }

  /**
   * Gives the platform time picker's minute spinner index values labelled by step; with
   * minuteInterval 15, the spinner gets indices 0 to 3 shown as 00, 15, 30, 45. Any failure, such
   * as a missing minute spinner or an interval of zero, is caught and logged.
   */
  public static void setMinuteInterval(TimePicker tp, int minuteInterval) {
    try {
      NumberPicker nonGreedyTimePickerMinuteSpinner = (NumberPicker) tp.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
      nonGreedyTimePickerMinuteSpinner.setMinValue(0);
      nonGreedyTimePickerMinuteSpinner.setMaxValue((60 / minuteInterval) - 1);
      List<String> displayedValues = new ArrayList<String>();
      for (int i = 0; i < 60; i += minuteInterval) {
        displayedValues.add(String.format("%02d", i));
      }
      nonGreedyTimePickerMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
    } catch (Exception e) {
      Log.e("ScheduleActivity", "Exception: " + e);
    }
  }

  /**
   * The dialog is cancelable, so Back can close it without listener being called.
   */
  public static void showOkAlert(final Context context,
                                 final String title, final String text, final DialogInterface.OnClickListener listener) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.VelnovexLightDialog);
    alertDialogBuilder.setTitle(title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setCancelable(true);
    AlertDialog dialog = alertDialogBuilder.create();
    dialog.show();
  }
  /**
   * Same dialog, but its OK button only dismisses it.
   */
  public static void showOkAlert(final Context context,
                                 final String title, final String text) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.VelnovexLightDialog);
    alertDialogBuilder.setTitle(title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.dismiss())
            .setCancelable(true);
    AlertDialog dialog = alertDialogBuilder.create();
    dialog.show();
  }
  /**
   * Yes and No both go to listener; compare which with DialogInterface.BUTTON_POSITIVE or
   * BUTTON_NEGATIVE to tell them apart.
   */
  public static void showAlert(final Context context,
                               final String title, final String text, final DialogInterface.OnClickListener listener) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.VelnovexLightDialog);
    alertDialogBuilder.setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.alert_button_yes, listener)
            .setNegativeButton(R.string.alert_button_no, listener)
            .setCancelable(true);
    AlertDialog dialog = alertDialogBuilder.create();
    dialog.show();
  }
  public static void showAlert(final Context context, final String title, final String text,
                               final String positiveMsg, final String negativeMsg, final DialogInterface.OnClickListener listener) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.VelnovexLightDialog); // setting the style in dialog
    alertDialogBuilder.setTitle(title)
            .setMessage(text)
            .setPositiveButton(positiveMsg, listener)
            .setNegativeButton(negativeMsg, listener)
            .setCancelable(true);
    AlertDialog dialog = alertDialogBuilder.create();
    dialog.show();
  }
  /**
   * The third label goes on the neutral button, so listener sees three distinct which values.
   */
  public static void showAlert(final Context context, final String title, final String text,
                               final String positiveMsg, final String negativeMsg, String negativeMsg2, final DialogInterface.OnClickListener listener) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.VelnovexLightDialog); // setting the style in dialog
    alertDialogBuilder.setTitle(title)
            .setMessage(text)
            .setPositiveButton(positiveMsg, listener)
            .setNegativeButton(negativeMsg, listener)
            .setNeutralButton(negativeMsg2, listener)
            .setCancelable(true);
    AlertDialog dialog = alertDialogBuilder.create();
    dialog.show();
  }

  /**
   * Shows a password entry dialog with a visibility toggle, revealing the message line only when
   * it is non-empty. The listener receives the dialog and the typed text, and must dismiss the
   * dialog itself to close it.
   */
  public static void showPasswordInputAlert(final Context context, final String title, final String message, final String hint,
                                            final String button, final InputAlertDialogListener listener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.VelnovexLightDialog);
    LayoutInflater inflater = LayoutInflater.from(context);
    View dialogView = inflater.inflate(R.layout.layout_dialog_input, null);
    builder.setView(dialogView);
    TextView tvTitle = dialogView.findViewById(R.id.tv_enter_password);
    tvTitle.setText(title);
    if (!TextUtils.isEmpty(message)) {
      TextView tvMessage = dialogView.findViewById(R.id.tv_sub_title);
      tvMessage.setVisibility(View.VISIBLE);
      tvMessage.setText(message);
    }
    TextInputLayout til_input = dialogView.findViewById(R.id.til_input);
    til_input.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
    EditText input = (EditText) dialogView.findViewById(R.id.et_password);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    input.setHint(hint);
    // click listener is attached on show so the dialog stays open after a positive click
    builder.setPositiveButton(button, null);
    builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
      dialog.dismiss();
    });

    AlertDialog alertDialog = builder.create();

    // getButton gives the positive button only once the dialog is shown, which is why the click
    // listener is attached in onShow.
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            listener.onPositiveClick(alertDialog, input.getText().toString());
          }
        });
      }
    });
    // Runs on every dismissal, including Cancel; if listener.onDismiss throws, the exception is
    // swallowed and the keyboard stays up.
    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        try {
          listener.onDismiss();
          hideSoftKeyboard(input);
        }catch (Exception ignored){}
      }
    });

    alertDialog.show();
  }
  /**
   * Presets are compared in order, and the first match wins.
   */
  public static int getUiColor(ILColor ilColor) {
    int currColor = Color.WHITE;
    // Named white presets are checked first, each giving a fixed tint. Any other color is
    // converted by getBgColorFromVelnovexColor.
    if (WhitesManager.getColorFor("Cool White").isEqualToColor(ilColor))
      currColor = Color.rgb(188, 218, 245); //BCDAF5
    else if (WhitesManager.getColorFor("Daylight").isEqualToColor(ilColor))
      currColor = Color.rgb(208, 230, 251); //D0E6FB
    else if (WhitesManager.getColorFor("Sunlight").isEqualToColor(ilColor))
      currColor = Color.rgb(237, 246, 255); //EDF6FF
    else if (WhitesManager.getColorFor("Natural White").isEqualToColor(ilColor))
      currColor = Color.rgb(255, 255, 255); //FFFFFF
    else if (WhitesManager.getColorFor("Early Morning").isEqualToColor(ilColor))
      currColor = Color.rgb(255, 255, 239); //FFFFEF
    else if (WhitesManager.getColorFor("Sunrise").isEqualToColor(ilColor))
      currColor = Color.rgb(255, 247, 208); //FFF7D0
    else if (WhitesManager.getColorFor("Edison Bulb").isEqualToColor(ilColor))
      currColor = Color.rgb(255, 239, 175); //FFEFAF
    else if (WhitesManager.getColorFor("Candle Light").isEqualToColor(ilColor))
      currColor = Color.rgb(255, 228, 121); //FFE479
    else
      currColor = getBgColorFromVelnovexColor(ilColor);
    return currColor;
  }
  /**
   * Turns an ILColor, whose channels act as fractions from 0 to 1, into a display color. Full
   * white or full RGB gives white; black RGB gives white when any white is mixed in, and
   * transparent otherwise.
   */
  public static int getBgColorFromVelnovexColor(ILColor currColor) {
    float totalIntensity = 255.0f;
    int bgColor;

    if (currColor.white == 1.0f) {
      bgColor = Color.WHITE;
    } else if (currColor.red == 1.0f && currColor.green == 1.0f && currColor.blue == 1.0f) {
      bgColor = Color.WHITE;
    } else if (currColor.red == 0.0f && currColor.green == 0.0f && currColor.blue == 0.0f) {
        if(currColor.white > 0.0f)
                bgColor = Color.WHITE;
      else
         bgColor = Color.TRANSPARENT;
    } else {

      // With no white, colors whose three channels all exceed 50 of 255 use ILColor's own
      // conversion. The rest are scaled to 0 to 255 directly, so red 0.5 gives 127.
      if (currColor.white == 0.0f && (currColor.red*255)> 50 && (currColor.green*255)> 50 && (currColor.blue*255)> 50) {
        bgColor = currColor.getColor();
      } else if (currColor.white == 0.0f) {
         bgColor = Color.argb(255, (int)(currColor.red * totalIntensity), (int)(currColor.green * totalIntensity), (int)(currColor.blue * totalIntensity));
      } else {
          // With partial white, the RGB part is divided by 1 minus white to recover the hue, and
          // the result is drawn at full brightness with saturation 1 minus white. For example, red
          // 0.4 with white 0.5 gives r = 204, hue 0, saturation 0.5, roughly (255, 128, 128).
          float tw = 1f-currColor.white;
          int r = (int) (currColor.red / tw * totalIntensity);
          int g = (int) (currColor.green / tw * totalIntensity);
          int b = (int) (currColor.blue / tw * totalIntensity);

        float[] hsv = new float[3]; // array that stores hue, saturation, value
        Color.RGBToHSV(r, g, b, hsv);
        double d = currColor.white;
        float dd = (float) (1.0d-d);
        hsv[1] = dd;
        hsv[2] = 1.0f;
        bgColor =Color.HSVToColor(255,hsv);

      }
    }
    return bgColor;
  }
    /**
     * A color that mixes white with any RGB channel is never a default; any other color is a
     * default only if getColor gives exactly opaque white, green, blue or red.
     */
    public static boolean isDefaultSwatch(ILColor color) {
    if(color.white > 0.0f && (color.red > 0 || color.green > 0 || color.blue > 0)){
      return false;
    }
    int c = color.getColor();
    return (c == Color.WHITE || c == Color.GREEN || c == Color.BLUE || c == Color.RED);
  }

  /**
   * Swaps the fragment in container layoutId with fades, setting extras as its arguments when they
   * are non-null. addToBackStack is unboxed, so null throws. commit schedules the transaction
   * rather than running it at once.
   */
  public static void replaceFragment(BaseActivity activity, int layoutId, Fragment fragment, String tag,
                                     Bundle extras, Boolean addToBackStack) {
    FragmentManager fm =  activity.getSupportFragmentManager();

    if (extras != null)
      fragment.setArguments(extras);

    FragmentTransaction xact = fm.beginTransaction();
    xact.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out );
    xact.replace(layoutId, fragment, tag);
    if(addToBackStack) {
      xact.addToBackStack(tag);
    }
    xact.commit();
  }

  /**
   * Same as replaceFragment, but the new fragment slides in from the right, and popping the back
   * stack plays the reverse slides.
   */
  public static void replaceFragmentWithSlide(BaseActivity activity, int layoutId, Fragment fragment, String tag,
                                              Bundle extras, Boolean addToBackStack) {
    FragmentManager fm =  activity.getSupportFragmentManager();

    if (extras != null)
      fragment.setArguments(extras);

    FragmentTransaction xact = fm.beginTransaction();
    xact.setCustomAnimations(
        R.anim.slide_from_right, R.anim.slide_to_left, // enter, exit
        R.anim.slide_from_left, R.anim.slide_to_right); // pop enter, pop exit
    xact.replace(layoutId, fragment, tag);
    if(addToBackStack) {
      xact.addToBackStack(tag);
    }
    xact.commit();
  }

  /**
   * Walks the fragment tree depth-first and dismisses each DialogFragment at every level,
   * including inside child managers; dismissAllowingStateLoss lets this run after the activity
   * state is saved.
   */
  public static void dismissAllDialogs(FragmentManager fm) {
    List<Fragment> frags = fm.getFragments();
    if (frags == null) {
      return;
    }
    for (Fragment frag : frags) {
      if (frag instanceof DialogFragment) {
        ((DialogFragment) frag).dismissAllowingStateLoss();
      }
      FragmentManager childFm = frag.getChildFragmentManager();
      if (childFm != null) {
        dismissAllDialogs(childFm);
      }
    }
  }

  /**
   * Looks only at fragments directly in fm, unlike dismissAllDialogs, so a dialog nested inside a
   * child fragment is not found.
   */
  public static boolean isDialogAlreadyPresent(FragmentManager fm) {
    List<Fragment> frags = fm.getFragments();
    if (frags == null) {
      return false;
    }
    for (Fragment frag : frags) {
      if (frag instanceof DialogFragment) {
        return true;
      }
    }
    return false;
  }
  /**
   * Converts dp to pixels with densityDpi / 160, so 10 dp at 480 dpi is 30 px.
   */
  public static float dpToPix(float value, Context context){
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    float fpixels = metrics.densityDpi/160f;
    return fpixels * value;
  }
  /**
   * Decides whether text on the given color should be dark, using luminance 0.299 r + 0.587 g +
   * 0.114 b on channels from 0 to 1. The answer is dark when luminance exceeds 0.5 or white is
   * exactly 1. Pure yellow (1, 1, 0) has luminance 0.886, so its text is dark; pure red has 0.299,
   * so its text is light; black gives dVal 1, so its text is light.
   */
  public static boolean isDarkFontWith(float r, float g, float b, float white) {
    if(white == 1) {
      return true;
    }else {
      double dVal = (1d-((0.299d * r) + (0.587d * g) + (0.114d * b)));
      if(dVal == 1d) {
        return false;
      }
      else if (dVal < 0.5) {
        return true;
      }

      return false;
    }
  }
  /**
   * Same four-color check as above, applied to an already converted color int and without the
   * white-mix test.
   */
  public static boolean isDefaultSwatch(int currColor) {
    return (currColor == Color.WHITE || currColor == Color.GREEN || currColor == Color.BLUE || currColor == Color.RED);
  }
}
