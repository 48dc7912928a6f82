package com.belroto.partneratarikafa.utils.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.belroto.core.dblib.LocalStorage;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Asks the user to sign in with a social account; a completed sign-in logs into the channel API, which stores
 * the user under belroto_user_*.
 */
public class LoginUserInterface {

    /** Shows the prompt with the message; services is "all" or the one sign-in to offer ("twitter", "facebook", "google"). */
    public static void show(final Activity activity, final RequestHelper requestHelper, final TwitterAuthClient twitterAuthClient,
                            String message, String services, LocalStorage localStorage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("Giriş yap").setMessage(message);
        if (services.equals("all") || services.equals("twitter")) {
            dialog.setPositiveButton("Twitter", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    twitterAuthClient.authorize(activity, new TwitterAuthClient.Callback() {
                        @Override
                        public void success(TwitterSession session) {
                            requestHelper.login("twitter", String.valueOf(session.getUserId()), session.getUserName(), session.getToken());
                        }

                        @Override
                        public void failure(Exception e) {
                            Toast.makeText(activity, "Twitter girişi olmadı.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
        if (services.equals("all") || services.equals("facebook")) {
            dialog.setNeutralButton("Facebook", unavailable(activity, "Facebook"));
        }
        if (services.equals("all") || services.equals("google")) {
            dialog.setNegativeButton("Google", unavailable(activity, "Google"));
        }
        dialog.show();
    }

    /** Facebook and Google sign-in need the channel's own apps registered with them, which this build has not. */
    private static DialogInterface.OnClickListener unavailable(final Activity activity, final String service) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Toast.makeText(activity, service + " girişi bu sürümde yok.", Toast.LENGTH_SHORT).show();
            }
        };
    }
}
