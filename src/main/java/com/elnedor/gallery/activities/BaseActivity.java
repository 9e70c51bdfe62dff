package com.elnedor.gallery.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.elnedor.okulaile.BaseActionBarActivity;

/**
 * Gallery screens: the action bar with the up arrow and the intent's extras, set in onCreate.
 */
public class BaseActivity extends BaseActionBarActivity {

    protected ActionBar actionBar;
    protected Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        extras = getIntent().getExtras();
    }
}
