/*
 * Shows the _2 and _3 counts of groups, bulbs and scenes held by a MigrationManager and lets the
 * user either migrate or start fresh. newInstance stores the email, both passwords and the manager
 * in static fields, and the view, click handlers and background task all read them later.
 * onCreateView depends on mm being set and removes the fragment when it is null. Migrate runs
 * DoMigration off the UI thread, then onPostExecute posts three handler messages that rewrite the
 * _3 counts and asks the host to log in with usePassword20 false. Start fresh asks the host to log
 * in with usePassword20 true.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.velnovex.blueroots.R;
import com.velnovex.manager.MigrationManager;
import com.velnovex.utils.FontUtil;

public class MigrateFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Host activity, set in attachListener and cleared in onDetach; onPostExecute checks it for
     * null because the task can finish after the fragment has detached.
     */
    private OnLoginInteractionListener mListener;
    /**
     * Three callback/handler pairs, each rewriting one _3 count TextView from mm whenever any
     * message arrives; the message contents are never read.
     */
    private Handler.Callback bulbCntCallback;
    private Handler bulbCntHandler;
    private Handler.Callback groupCntCallback;
    private Handler groupCntHandler;
    private Handler.Callback sceneCntCallback;
    private Handler sceneCntHandler;

    // controls
    private TextView mMigrationVersion2GroupsCnt;
    /**
     * Assigned in onCreateView; the handler callbacks write to the _3 fields, so their messages
     * must only be sent once the view exists, as they are from onPostExecute.
     */
    private TextView mMigrationVersion3GroupsCnt;
    private TextView mMigrationVersion2BulbsCnt;
    private TextView mMigrationVersion3BulbsCnt;
    private TextView mMigrationVersion2SceneCnt;
    private TextView mMigrationVersion3FavCnt;
    private Button mMigrateButton;
    private Button mStartFreshButton;
    /**
     * Set only by newInstance; because it is static, an instance the system recreates without
     * newInstance still sees it while the process lives, and finds it null after a process
     * restart.
     */
    public static MigrationManager mm;
    /**
     * Written by DoMigration: true only when all three count pairs match after migration, false
     * when any pair differs.
     */
    public static boolean startAnimation = false;

    // static members to use in async task
    public static String user_email;
    /**
     * When user_pass_20 is non-empty, DoMigration uses it instead of user_pass for the migrate
     * call; start_fresh and onPostExecute always pass user_pass.
     */
    public static String user_pass;
    public static String user_pass_20;

    /**
     * Used by the framework when it recreates the fragment; no arguments are needed because all
     * inputs live in the static fields.
     */
    public MigrateFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment using the passed parameters.
     *
     * @return A new instance of fragment MigrateFragment.
     */
    public static MigrateFragment newInstance(String user_email_in, String user_pass_in, String user_pass_20_in, MigrationManager migrationManager) {

        // The statics are written before the instance is created, so every MigrateFragment,
        // including a recreated one, shares the values from the most recent call.
        user_email = user_email_in;
        user_pass = user_pass_in;
        user_pass_20 = user_pass_20_in;
        mm = migrationManager;

        return new MigrateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Each callback reads mm when the message is handled rather than when it is sent, so it
        // shows the counts left by DoMigration's re-query.
        groupCntCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mMigrationVersion3GroupsCnt.setText(Integer.toString(mm.getGroup_cnt_3()));

                return true;
            }
        };

        bulbCntCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mMigrationVersion3BulbsCnt.setText(Integer.toString(mm.getBulb_cnt_3()));

                return true;
            }
        };

        sceneCntCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mMigrationVersion3FavCnt.setText(Integer.toString(mm.getFav_cnt_3()));

                return true;
            }
        };

        // The no-argument Handler binds to the looper of the calling thread; onCreate runs on the
        // main thread, so the callbacks can safely touch views.
        groupCntHandler = new Handler(groupCntCallback);
        bulbCntHandler = new Handler(bulbCntCallback);
        sceneCntHandler = new Handler(sceneCntCallback);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState == null) {
            outState = new Bundle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mm == null) {
            // Restored after the process was killed: the login that filled the statics is gone,
            // so this screen leaves for the login screen that the host adds again.
            getParentFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_migrate, container, false);

        FontUtil.overrideFonts(inflater.getContext(), view);

        // get references to controls
        TextView migrationVersion3Text = (TextView) view.findViewById(R.id.migration_version3_textview);
        TextView migrationVersion2Text = (TextView) view.findViewById(R.id.migration_version2_textview);
        View dividerView = view.findViewById(R.id.divider_view);
        TextView migrationVersion3Groups = (TextView) view.findViewById(R.id.migration_version3_groups);
        TextView migrationVersion2Groups = (TextView) view.findViewById(R.id.migration_version2_groups);
        mMigrationVersion2GroupsCnt = (TextView) view.findViewById(R.id.migration_version2_groups_cnt);
        ImageView groupStatusImg = (ImageView) view.findViewById(R.id.migration_group_status_img);
        mMigrationVersion3GroupsCnt = (TextView) view.findViewById(R.id.migration_version3_groups_cnt);
        mMigrationVersion2BulbsCnt = (TextView) view.findViewById(R.id.migration_version2_bulbs_cnt);
        ImageView bulbStatusImg = (ImageView) view.findViewById(R.id.migration_bulb_status_img);
        mMigrationVersion3BulbsCnt = (TextView) view.findViewById(R.id.migration_version3_bulbs_cnt);
        mMigrationVersion2SceneCnt = (TextView) view.findViewById(R.id.migration_version2_scenes_cnt);
        ImageView sceneStatusImg = (ImageView) view.findViewById(R.id.migration_scene_status_img);
        mMigrationVersion3FavCnt = (TextView) view.findViewById(R.id.migration_version3_fav_cnt);
        mMigrateButton = (Button) view.findViewById(R.id.migrate_button);
        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        mMigrateButton.setOnClickListener(this);
        mStartFreshButton = (Button) view.findViewById(R.id.start_fresh_button);
        mStartFreshButton.setOnClickListener(this);

        // assign counts of groups and bulbs found
        mMigrationVersion3GroupsCnt.setText(mm.getGroup_cnt_3()+"");
        mMigrationVersion2GroupsCnt.setText(mm.getGroup_cnt_2()+"");
        mMigrationVersion3BulbsCnt.setText(mm.getBulb_cnt_3()+"");
        mMigrationVersion2BulbsCnt.setText(mm.getBulb_cnt_2()+"");
        mMigrationVersion2SceneCnt.setText(mm.getScene_cnt_2()+"");
        mMigrationVersion3FavCnt.setText(mm.getFav_cnt_3()+"");

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // With the AndroidX Fragment, the Context overload's super call also invokes this Activity
        // overload when the host is an activity, so attachListener can run twice; the second call
        // only reassigns the same reference.
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        attachListener(context);
    }

    /**
     * Fails at attach time with a RuntimeException when the host does not implement
     * OnLoginInteractionListener, instead of failing on the first click.
     */
    private void attachListener(Context activity) {

        if (!(activity instanceof OnLoginInteractionListener)) {
            throw new RuntimeException(activity.toString()
                    + " must implement OnLoginInteractionListener");
        }
        mListener = (OnLoginInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {

        // Ids other than the two buttons fall through without any action.
        switch (v.getId()) {
            case R.id.migrate_button:
                migrate();
                break;
            case R.id.start_fresh_button:
                start_fresh();
                break;
        }
    }

    /**
     * Runs on the main thread from onClick. The migration runs in DoMigration; the three refresh
     * messages and the login request are sent from onPostExecute once it has completed.
     */
    private void migrate() {

        // AsyncTask runs doInBackground on a background thread and onPostExecute back on the main
        // thread; the empty string argument is never read.
        new DoMigration().execute("");
    }

    private void start_fresh() {
        // Passes true for usePassword20, whereas a finished migration passes false.
        mListener.onLoginRequested(user_email, user_pass, true);
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true marks every editor action as handled, so no default action runs.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Forwards every activity result to the CallbackManager supplied by the host; mListener is
        // non-null only between attach and detach.
        mListener.getCallbackManager().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnLoginInteractionListener {
        /**
         * Called with usePassword20 true from start_fresh and false after a migration; both calls
         * pass user_pass as the password.
         */
        public void onLoginRequested(CharSequence email, CharSequence password, boolean usePassword20);

        /**
         * Supplies the CallbackManager that onActivityResult hands activity results to.
         */
        public CallbackManager getCallbackManager();
    }

    // Runs the migration service calls off the UI thread and compares the resulting counts
    class DoMigration extends AsyncTask<String, Void, String>{

        /**
         * Returns null only when building or calling the migrate manager throws, which makes
         * onPostExecute show a toast and stop; in every other case it returns "" even when the
         * counts do not match.
         */
        protected String doInBackground(String... strs) {

            MigrationManager mm_1;

            try {
                // Example: user_pass_20 "" selects user_pass; a null user_pass_20 throws
                // NullPointerException here, which the catch turns into a null result.
                if (user_pass_20.length() > 0) {
                    mm_1 = new MigrationManager("migrate", user_email, user_pass_20);
                }
                else {
                    mm_1 = new MigrationManager("migrate", user_email, user_pass);
                }
                mm_1.callService(getContext());
            }
            catch (Exception e) {
                return null;
            }

            // Re-queries the shared manager after the migrate call so its _2 and _3 counts
            // describe the state after migration.
            mm.callService(getContext());

            // Scenes on the _2 side are compared with favourites on the _3 side. Example: groups
            // 4/4, bulbs 10/10, scenes 2 against favourites 1 gives false and a failure toast, yet
            // the counts still refresh and login is still requested.
            if (mm.getGroup_cnt_3() == mm.getGroup_cnt_2() &&
                mm.getBulb_cnt_3() == mm.getBulb_cnt_2() &&
                mm.getScene_cnt_2() == mm.getFav_cnt_3()) {
                startAnimation = true;
            }
            else {
                startAnimation = false;
                // A toast must be shown on the main thread, and getActivity returns null once the
                // fragment has detached, so the toast is skipped in that case.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,
                                    "Migration failed..", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                if (getContext() != null) {
                    Toast.makeText(getContext(),
                            "Migration failed..", Toast.LENGTH_LONG).show();
                }
                return;
            }

            // These messages are only queued; they are handled after onPostExecute returns, so the
            // login request below reaches the host before the counts are redrawn.
            groupCntHandler.sendEmptyMessage(0);
            bulbCntHandler.sendEmptyMessage(0);
            sceneCntHandler.sendEmptyMessage(0);

            if (mListener != null) {
                mListener.onLoginRequested(user_email, user_pass, false);
            }
        }
    }

}
