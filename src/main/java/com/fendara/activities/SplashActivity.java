package com.fendara.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fendara.R;
import com.fendara.models.LocationAuthorised;
import com.fendara.networks.ApiWsService;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Launcher: makes sure a current user exists on the server and is up to date, then shows the
 * tutorial on the first run, else the main screen.
 */
public class SplashActivity extends Activity {

    /**
     * The app flavour: 1, 2 or 3.
     */
    public static int GOSSIP_APP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkLocation();
    }

    /**
     * Asks the location check; only a "not authorised" answer stops the app, with its message.
     */
    private void checkLocation() {
        ApiWsService service = new Retrofit.Builder()
                .baseUrl(getString(R.string.location_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiWsService.class);
        service.getIsAuthorised().enqueue(new Callback<LocationAuthorised>() {
            @Override
            public void onResponse(Call<LocationAuthorised> call, Response<LocationAuthorised> response) {
                LocationAuthorised answer = response.body();
                if (answer != null && !answer.isAuthorised()) {
                    Toast.makeText(SplashActivity.this, answer.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                start();
            }

            @Override
            public void onFailure(Call<LocationAuthorised> call, Throwable t) {
                start();
            }
        });
    }

    /**
     * The device's copy of a current user is brought up to date from the server first; with no
     * network the app goes on with it as it is.
     */
    private void start() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    goOn();
                }
            });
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
