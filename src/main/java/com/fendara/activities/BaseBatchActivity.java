package com.fendara.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the stand-alone chat screens.
 */
public class BaseBatchActivity extends AppCompatActivity {
}
