/*
 * Finds the user's location, turns it into a place name and shows today's sunrise and sunset times
 * there, then passes the coordinates on to the schedule sending step. On view creation it checks
 * reachability and asks the location helper for a fix. The fix is reverse geocoded on a worker
 * thread and the views are filled back on the UI thread. A city typed into the change dialog takes
 * the same route through forward geocoding. Both routes end in setViewsDetailsFromAddress, the
 * only place that stores coordinates and, through getSunEvents, marks the location as fetched.
 */
package com.velnovex.fragments.astro.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velnovex.blueroots.R;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.utils.LocationManager;
import com.velnovex.utils.UiUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.shredzone.commons.suncalc.SunTimes;
import org.shredzone.commons.suncalc.param.TimeResultParameter;

public class AstroLocationAndAstroEventFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = AstroLocationAndAstroEventFragment.class.getSimpleName();

    private TextView tvDawnTime, tvDuskTime, tvLatLng, tvLocation;
    private Button btnChangeLocation;
    /**
     * Stay at 0 until an address with a city is accepted; mIsLocationFetched keeps these defaults
     * from being passed on.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * Set only after sun times have been shown for stored coordinates, and it gates moving to the
     * next step.
     */
    private boolean mIsLocationFetched = false;
    private boolean mIsAlertVisible;// keeps the location failed alert from being shown twice
    /**
     * True while the next button reads try again, so the next tap restarts the location lookup
     * instead of advancing.
     */
    private boolean isRetry;
    /**
     * Replaced by a new instance each time it is shown, so hiding acts on the most recently shown
     * dialog.
     */
    private ProgressDialogFragment mProgressDialogFragment = new ProgressDialogFragment();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_astro_time_astroevent, container, false);
        setUpBackAndNext(view);
        tvDuskTime = view.findViewById(R.id.tv_dusk_time);
        tvDawnTime = view.findViewById(R.id.tv_dawn_time);
        tvLatLng = view.findViewById(R.id.tv_lat_lng);
        tvLocation = view.findViewById(R.id.tv_place);
        btnChangeLocation = view.findViewById(R.id.btn_change_location);
        btnChangeLocation.setOnClickListener(v -> showChangeLocationAlert());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The lookup starts here because every result path writes into text views that exist only
        // after inflation.
        getTodaySunEvents();
    }

    /**
     * Reuses an input layout for a city name or postal code entry, replacing its title and hint
     * and setting plain text input.
     */
    private void showChangeLocationAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.VelnovexLightDialog);

        String positiveText = getString(R.string.alert_button_change);
        String negativeText = getString(R.string.alert_message_cancel);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_input, null);
        builder.setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.tv_enter_password)).setText(R.string.change_location);

        EditText input = dialogView.findViewById(R.id.et_password);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        input.setHint(R.string.hint_enter_city);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString().trim();
                // A blank or whitespace-only entry starts no lookup.
                if (!text.isEmpty()) {
                    UiUtils.hideSoftKeyboard(input);
                    dialog.dismiss();
                    getAddressFromNameOrPincode(text);
                }
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void getTodaySunEvents() {
        // Without internet no location request is made; the alert's button only turns next into
        // try again.
        if (!ReachabilityManager.sharedInstance().isInternetReachable) {
            showTryAgain();

        } else {
            showProgressDialog();
            LocationManager.getInstance().getLocation(getActivity(), new LocationManager.LocationCallback() {
                @Override
                public void onLocationChanged(Location location) {
                    if (getActivity() != null) {
                        // Reverse geocoding is started on the UI thread and creates its own worker
                        // thread for the blocking call.
                        getActivity().runOnUiThread(() -> getAddressLocation(location.getLatitude(), location.getLongitude()));
                    }

                }

                @Override
                public void onLocationFailed(int status) {
                    // The flag stops a second failure report from opening another alert while one
                    // is showing; either alert button clears it.
                    if (getActivity() != null && !mIsAlertVisible) {
                        getActivity().runOnUiThread(() -> hideProgressDialog());

                        showLocationFailedAlert();
                    }
                }
            });
        }
    }

    /**
     * Callable from worker threads because the work is posted to the UI thread. A dialog that is
     * already added is not shown again, and errors while showing are only logged.
     */
    public void showProgressDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Log.i(TAG, "Showing Progress..");
                try {
                    if (!mProgressDialogFragment.isAdded()) {
                        mProgressDialogFragment = new ProgressDialogFragment();
                        FragmentManager manager = getChildFragmentManager();
                        mProgressDialogFragment.showNow(manager, "ProgressDialogFragment");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Showing Progress Error:" + t.getMessage());
                }
            });

        }
    }

    public void hideProgressDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Log.i(TAG, "Hiding Progress..");
                try {
                    // A showing dialog is dismissed normally. Otherwise dismissAllowingStateLoss
                    // is used, which does not fail when the fragment state has already been saved.
                    if (mProgressDialogFragment.getDialog() != null && mProgressDialogFragment.getDialog().isShowing()) {
                        Log.i(TAG, "Hiding Progress..if");
                        mProgressDialogFragment.dismiss();
                    } else {
                        Log.i(TAG, "Hiding Progress..else");
                        mProgressDialogFragment.dismissAllowingStateLoss();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Hiding Progress..Error:" + t.getMessage());
                }
            });

        }
    }

    private void showTryAgain() {
        UiUtils.showOkAlert(getContext(), getString(R.string.location),
                getString(R.string.msg_internet_not_available), (dialog, which) -> setTryAgain());
    }

    /**
     * Turns the next button into a try-again button; nextEvent checks isRetry to rerun
     * getTodaySunEvents.
     */
    private void setTryAgain() {
        setButtonText(getString(R.string.btn_try_again));
        isRetry = true;
    }

    private void showLocationFailedAlert() {
        mIsAlertVisible = true;
        UiUtils.showAlert(getContext(), getString(R.string.location),
                getString(R.string.msg_failed_location), getString(R.string.alert_button_ok), getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsAlertVisible = false;
                        // Only the OK button retries; cancel closes the alert and leaves the
                        // location unfetched until the user changes it.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            getTodaySunEvents();
                        }
                    }
                });
    }

    /**
     * Computes today's rise and set at the coordinates, truncated to whole seconds and formatted
     * in the device's default time zone. For example, a sunset at 18:05:42 local time shows as
     * 18:05 on a 24-hour clock, or as 06:05 PM otherwise.
     */
    private void getSunEvents(double lat, double lng) {

        // get today's sunrise and sunset times for the given location
        SunTimes times = SunTimes.compute()
                .today()
                .at(lat, lng)   // coordinates in degrees
                .truncatedTo(TimeResultParameter.Unit.SECONDS)
                .execute();     // get the sunrise and sunset
        DateFormat df;
        // Follows the device's clock setting, while Locale.ENGLISH keeps the AM/PM markers in
        // English whatever the device language.
        if (android.text.format.DateFormat.is24HourFormat(getContext())) {
            df = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        } else {
            df = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        }
        df.setTimeZone(TimeZone.getDefault());
        String dawn = df.format(times.getRise());
        String dusk = df.format(times.getSet());
        tvDawnTime.setText(dawn);
        tvDuskTime.setText(dusk);

        mIsLocationFetched = true;

    }

    /**
     * Forward geocoding runs on a new thread because Geocoder lookups block. At most one match is
     * requested, and that match is used.
     */
    private void getAddressFromNameOrPincode(String text) {
        Thread thread = new Thread(() -> {
            List<Address> addresses;
            try {
                Geocoder geocoder = new Geocoder(getActivity());
                showProgressDialog();
                addresses = geocoder.getFromLocationName(text, 1);
                hideProgressDialog();
                tvDawnTime.post(() -> {
                    if (addresses.size() > 0) {
                        setViewsDetailsFromAddress(addresses.get(0));
                    } else {
                        Toast.makeText(getContext(), R.string.err_city_name_or_pin, Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (IOException e) {
                tvDawnTime.post(() -> {
                    // An I/O failure is reported as a connectivity problem only when reachability
                    // says the device is offline; otherwise it is treated as an unknown place.
                    if (!ReachabilityManager.sharedInstance().isInternetReachable) {
                        Toast.makeText(getContext(), "Unable to fetch location Please check your Internet Connection. ", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), R.string.err_city_name_or_pin, Toast.LENGTH_SHORT).show();
                    }

                });
            } catch (Exception ee) {
                // Any other exception is logged and shown as the same unknown-place error.
                tvDawnTime.post(() -> {
                    Log.e(TAG, ee.getMessage());
                    Toast.makeText(getContext(), R.string.err_city_name_or_pin, Toast.LENGTH_SHORT).show();

                });
            } finally {
                // The dialog is hidden again in finally so it closes on every exit, including an
                // exception thrown before the first hide.
                hideProgressDialog();
            }
        });
        thread.start();
    }

    /**
     * Reverse geocodes the device's fix. An empty result or an I/O failure shows an error and
     * switches next to try again, whereas the typed-city path only shows a toast.
     */
    private void getAddressLocation(double lat, double lng) {

        Thread thread = new Thread(() -> {
            List<Address> addresses;
            try {
                Geocoder geocoder = new Geocoder(getActivity());
                addresses = geocoder.getFromLocation(lat, lng, 1);
                hideProgressDialog();
                tvDawnTime.post(() -> {
                    if (addresses.size() > 0) {
                        setViewsDetailsFromAddress(addresses.get(0));
                    } else {
                        Toast.makeText(getContext(), R.string.msg_location_err, Toast.LENGTH_SHORT).show();
                        setTryAgain();
                    }
                });

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                tvDawnTime.post(() -> {
                    Toast.makeText(getContext(), R.string.msg_location_err, Toast.LENGTH_SHORT).show();
                    setTryAgain();
                });

            } finally {
                hideProgressDialog();
            }
        });
        thread.start();
    }

    /**
     * Locality is preferred, then the sub-admin area. If both are null, the address is rejected
     * and no coordinates are stored.
     */
    private void setViewsDetailsFromAddress(Address address) {
        String city = null;

        if (address.getLocality() != null) {
            city = address.getLocality();
        } else if (address.getSubAdminArea() != null) {
            city = address.getSubAdminArea();
        }
        if (city != null) {
            lat = address.getLatitude();
            lng = address.getLongitude();

            // Four decimals: 12.971598, 77.594566 is shown as "12.9716, 77.5946".
            tvLatLng.setText(
                    String.format(Locale.ENGLISH, "%.4f, %.4f", lat, lng));

            // A null admin area is formatted as the text "null" after the city.
            tvLocation.setText(
                    String.format(Locale.ENGLISH, "%s, %s", city, address.getAdminArea()));

            getSunEvents(lat, lng);

        } else {
            Toast.makeText(getContext(), R.string.err_city_name_or_pin, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onDestroy() {
        LocationManager.getInstance().cancelRequest();
        super.onDestroy();
    }

    @Override
    public void nextEvent() {
        // A try-again tap restores the Next label and reruns the location lookup instead of
        // advancing.
        if (isRetry) {
            isRetry = false;
            setButtonText(getString(R.string.button_next));
            getTodaySunEvents();
        } else {
            // The coordinates travel under the keys current_lat and current_lng. Without a fetched
            // location, a toast asks the user to change the location.
            if (mIsLocationFetched) {
                Bundle b = new Bundle();
                b.putDouble("current_lat", lat);
                b.putDouble("current_lng", lng);
                mListener.onNext(new AstroSendingSchedulesFragment(), AstroSendingSchedulesFragment.TAG, b, false);
            } else {
                Toast.makeText(getContext(), "Location data isn't available at the moment, please try changing location.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
