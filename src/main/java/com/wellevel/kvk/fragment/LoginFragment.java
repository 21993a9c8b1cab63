/*
 * Runs sign-in as a chain of callbacks: a tap opens a Facebook session, an opened state starts the
 * profile task, and each task reports to this fragment through the handler interface it
 * implements, which then starts the next task with the user it received. Nothing here waits on a
 * task, so the order comes only from these callbacks. After authentication the user rides on the
 * next screen's intent, the activity is finished, and push registration carries on in the
 * background with values captured beforehand.
 */
package com.wellevel.kvk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.wellevel.kvk.MainActivity;
import com.wellevel.kvk.R;
import com.wellevel.kvk.model.User;
import com.wellevel.kvk.task.AuthUserTask;
import com.wellevel.kvk.task.LoadFacebookUserTask;
import com.wellevel.kvk.task.LoginUserTask;
import com.wellevel.kvk.task.SetGCMRegistrationIdTask;
import com.wellevel.kvk.task.handler.IAuthUserTaskCompleteHandler;
import com.wellevel.kvk.task.handler.ILoadFacebookUserTaskCompleteHandler;
import com.wellevel.kvk.task.handler.ILoginUserTaskCompleteHandler;
import com.wellevel.kvk.task.handler.ISetGCMRegistrationIdTaskCompleteHandler;

import java.io.IOException;

/**
 * Signs the user in: the Facebook session, then the Facebook profile, then the app's login and
 * authentication, each task starting the next. Ends on targetIntent when it is set, else on
 * MainActivity, with the user.
 */
public class LoginFragment extends Fragment implements ILoadFacebookUserTaskCompleteHandler,
        ILoginUserTaskCompleteHandler, IAuthUserTaskCompleteHandler,
        ISetGCMRegistrationIdTaskCompleteHandler {

    /**
     * Read only in onUserAuthed; when set before authentication ends, it replaces the MainActivity
     * intent and gets the "user" extra added in place.
     */
    public Intent targetIntent;

    private Session.StatusCallback _callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // The callback can fire for several state changes; only an opened state moves on, so a
            // closed or failed session and its exception end the flow silently, leaving the button
            // for another tap.
            if (state.isOpened()) {
                new LoadFacebookUserTask(LoginFragment.this).execute(session);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = new Session.Builder(getActivity()).build();
                // Made active so that Session.getActiveSession returns this session elsewhere in
                // the app.
                Session.setActiveSession(session);
                session.openForRead(new Session.OpenRequest(getActivity()).setCallback(_callback));
            }
        });
        return view;
    }

    @Override
    public void onFacebookUserLoaded(User user) {
        new LoginUserTask(this).execute(user);
    }

    @Override
    public void onUserLoggedIn(User user) {
        new AuthUserTask(this).execute(user);
    }

    /**
     * The app's login failed: the login button stays for another try.
     */
    @Override
    public void onError(Object error) {
        Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUserAuthed(User user) {
        registerForPushMessages(user);

        Intent intent = targetIntent != null ? targetIntent : new Intent(getActivity(), MainActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // does not return here.
        getActivity().finish();
    }

    /**
     * The registration id is fetched off the main thread, then sent to the backend for this user.
     */
    private void registerForPushMessages(final User user) {
        // Both values are read here on the main thread, while the activity still exists; the
        // background step uses only these captured values.
        final Context context = getActivity().getApplicationContext();
        final String senderId = getString(R.string.gcm_sender_id);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(senderId);
                } catch (IOException e) {
                    android.util.Log.e("LoginFragment", "Push registration failed: " + e.getMessage());
                    // Null tells onPostExecute to send nothing; there is no retry.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) {
                    new SetGCMRegistrationIdTask(LoginFragment.this, user).execute(registrationId);
                }
            }
        }.execute();
    }

    @Override
    public void onGCMRegistrationIdSet() {
    }
}
