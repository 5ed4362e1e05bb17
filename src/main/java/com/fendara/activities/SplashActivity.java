package com.fendara.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fendara.R;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Launcher: makes sure a current user exists on the server, then shows the tutorial on the first
 * run, else the main screen.
 */
public class SplashActivity extends Activity {

    /**
     * The app flavour: 1, 2 or 3.
     */
    public static int GOSSIP_APP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ParseUser.getCurrentUser() != null) {
            goOn();
            return;
        }
        ParseAnonymousUtils.logIn(new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user == null) {
                    Toast.makeText(SplashActivity.this, R.string.ErrorNetwork, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                goOn();
            }
        });
    }

    private void goOn() {
        boolean showTuto = getSharedPreferences(getString(R.string.SharedPrefTuto), Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.SharedPrefShowTuto), true);
        startActivity(new Intent(this, showTuto ? TutorialActivity.class : MainActivity.class));
        finish();
    }
}
