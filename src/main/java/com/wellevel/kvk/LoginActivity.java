package com.wellevel.kvk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.facebook.Session;
import com.wellevel.kvk.fragment.LoginFragment;
import com.wellevel.kvk.utilities.CheckConnection;

/**
 * Login aktivitas.
 */
public class LoginActivity extends FragmentActivity implements CheckConnection.IConnectionFoundHandler {

    private static final int
            LBL_CLOSE = R.string.label_close,
            LBL_TRY_AGAIN = R.string.label_try_again,
            NO_CONNECTION_MSG = R.string.connection_error,
            NO_CONNECTION_TITLE = R.string.connection_error_title;

    private LoginFragment loginFragment;
    private Bundle extras, _savedInstanceState;

    /**
     * Login aktivitetas ģenerēšana
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set. Here that happens in
        // openLoginFragment.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Kept so that retry, onConnected and onResume can choose between adding a new fragment
        // and finding the restored one.
        _savedInstanceState = savedInstanceState;

        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();

        // This activity is passed as the IConnectionFoundHandler, whose onConnected opens the
        // login fragment.
        if (!CheckConnection.isInternetAvailable(this, this)) {
            showNoConnectionDialog();
            //Lietotājam tiek radīts dialogs, ka nav iespējams piekļūt internetam
        }
    }


    /**
     * Shown again after every failed retry. Only "Close" leaves the loop, by going to the home
     * screen and finishing.
     */
    private void showNoConnectionDialog() {
        final Activity activity = this;

        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(NO_CONNECTION_TITLE))
            .setMessage(getResources().getString(NO_CONNECTION_MSG))
            .setPositiveButton(getResources().getString(LBL_CLOSE),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Lietotājs tiek novirzīts uz sākuma ekrānu un aktivitāte tiek aizvērta
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(home);
                        LoginActivity.this.finish();
                    }
                }

            )
            .setNegativeButton(getResources().getString(LBL_TRY_AGAIN),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This one-argument check registers no handler, so the fragment is opened
                        // directly here.
                        if (CheckConnection.isInternetAvailable(activity)) {
                            LoginActivity.this.openLoginFragment(_savedInstanceState);
                        } else {
                            LoginActivity.this.showNoConnectionDialog();
                        }
                    }
                }

            ).show();
    }


    @Override
    public void onConnected() {
        openLoginFragment(_savedInstanceState);
    }

    /**
     * Each call with a null bundle creates and adds a new LoginFragment and sets the content view.
     * With a bundle, the fragment the framework restored is looked up instead, and the content,
     * which holds its view, stays.
     */
    private void openLoginFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            loginFragment = new LoginFragment();

            if (extras != null) {
                String targetActivity = getParam(extras, "targetActivity");
                String matchid = getParam(extras, "matchid");

                // getParam never returns null, so a missing key compares as "" and leaves
                // targetIntent unset.
                if (targetActivity.equals("MatchDetailActivity")) {
                    Intent targetIntent = new Intent(getApplicationContext(), MatchDetailActivity.class);
                    // matchid is "" when the extra is absent.
                    targetIntent.putExtra("matchid", matchid);

                    loginFragment.targetIntent = targetIntent;
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, loginFragment);
            ft.commit();

            //Tiek iestatīts satura skats, kuram tiks norādīts login_activity.xml failā informācija
            setContentView(R.layout.login_activity);
        } else {
            //Fragments jau ir atjaunots no saglabātā stāvokļa
            loginFragment = (LoginFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * params must be non-null, which the caller ensures by checking extras first. The result is ""
     * for a missing key.
     */
    private String getParam(Bundle params, String key) {
        String result = "";

        if (params.getString(key) != null) {
            result = params.getString(key);
        }

        return result;
    }

    /**
     * The Facebook login dialog that the login fragment's session starts reports back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Ja ir saglabāts stāvoklis, login fragments tiek atjaunots
        if (_savedInstanceState != null) {
            openLoginFragment(_savedInstanceState);
        }
    }
}
