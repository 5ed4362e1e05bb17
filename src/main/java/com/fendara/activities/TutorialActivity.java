/*
 * Pages through the tutorial and, on its button, records that the tutorial is done, so
 * SplashActivity's check sends later launches straight to MainActivity.
 */
package com.fendara.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fendara.R;
import com.fendara.views.adapters.TutorialPagerAdapter;

/**
 * The tutorial pages of the flavour. Its button ends the tutorial: from Settings it only closes,
 * otherwise the app starts again from SplashActivity.
 */
public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to true by a caller that opened the tutorial from Settings; absent or false means a
     * first-run launch.
     */
    public static final String KEY_INTENT_FROM_SETTINGS = "KEY_INTENT_FROM_SETTINGS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager viewPager = (ViewPager) findViewById(R.id.tutorial_viewPager);
        viewPager.setAdapter(new TutorialPagerAdapter(this));
        findViewById(R.id.tutorial_btn_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // commit writes the flag before returning, so the SplashActivity started just below reads
        // false and opens MainActivity instead of this screen again.
        getSharedPreferences(getString(R.string.SharedPrefTuto), Context.MODE_PRIVATE).edit()
                .putBoolean(getString(R.string.SharedPrefShowTuto), false).commit();
        if (!getIntent().getBooleanExtra(KEY_INTENT_FROM_SETTINGS, false)) {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }
}
