/*
 * Startup screen that requests the Firebase Messaging token and stores it when the request
 * succeeds, then opens MainActivity after 1.5 s and closes itself. When preferences hold data, it
 * also sends the app version name and the stored token to the server before leaving, using a
 * handler that ignores both outcomes. The delay starts only after the token task completes, so the
 * screen stays up for the token wait plus 1.5 s.
 */
package com.jalvatra.android.controlmed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.android.controlmed.data.ServerClient;
import com.jalvatra.android.controlmed.data.UserPreferences;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds, counted from when the token task ends.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1500;

    private Context context;

    /**
     * Stores the token, and its isEmpty result chooses whether the server calls are made.
     */
    UserPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        try
        {
            getSupportActionBar().hide();
        }
        catch (NullPointerException e)
        {}

        context = this;

        prefs = new UserPreferences(context);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // Leaving this screen runs once the token request ends. Without a token,
                        // the one stored earlier is kept.
                        if (task.isSuccessful()) {
                            Log.d("PUNTO DE CONTROL", "Token obtenido");
                            prefs.setToken(task.getResult());
                        }

                        // The listener is added without an executor, so it runs on the main
                        // thread. This Handler posts to that thread's looper, where starting an
                        // activity is allowed.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // When preferences report no stored data, MainActivity opens
                                // directly with no server calls.
                                if(prefs.isEmpty())
                                {
                                    Intent mainIntent = new Intent(context, MainActivity.class);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(mainIntent);
                                }
                                else
                                {
                                    // Stays null if the package lookup fails, and logIngreso is
                                    // still called with that null.
                                    String versionName = null;
                                    try
                                    {
                                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                        versionName = pInfo.versionName;

                                    }
                                    catch (PackageManager.NameNotFoundException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // Both requests are fired without waiting. The activity starts
                                    // and this one finishes right away, and the replies are
                                    // discarded. saveToken sends whatever token is stored,
                                    // including one just saved above.
                                    ServerClient.logIngreso(prefs.getUserId(), versionName, responseHandler);
                                    ServerClient.saveToken(prefs.getUserId(), prefs.getToken(), responseHandler);
                                    Intent mainIntent = new Intent(context, MainActivity.class);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(mainIntent);

                                }
                                // Runs on both branches, so going back does not return to the
                                // splash screen.
                                finish();
                            }
                        }, SPLASH_DISPLAY_LENGTH);
                    }
                });
    }

    /**
     * Shared by both startup requests; both callbacks are empty, so success and failure are
     * ignored.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        }
    };
}
