/*
 * Shows onboarding pages in a swipeable ViewPager, with the action bar hidden and a TabLayout as
 * the page indicator. The page content comes from an OnBoardFragmentPagerAdapter built from the
 * application settings that JsonHelpers.getApplicationSettings returns.
 */
package com.elnedor.okulaile;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elnedor.okulaile.Helpers.JsonHelpers;
import com.elnedor.okulaile.OnBoarding.ApplicationSettings;
import com.elnedor.okulaile.OnBoarding.OnBoardFragmentPagerAdapter;

public class LogonOnBoardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon_onboarding);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this line depends
        // on the activity's theme providing one.
        actionBar.hide();

        ViewPager viewPager = (ViewPager)findViewById(R.id.photos_viewpager);
        ApplicationSettings applicationSettings = JsonHelpers.getApplicationSettings(this);
        OnBoardFragmentPagerAdapter adapterViewPager = new OnBoardFragmentPagerAdapter(getSupportFragmentManager(), getApplicationContext(), applicationSettings);
        viewPager.setAdapter(adapterViewPager);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        // Passing true makes the tabs rebuild themselves when the adapter's content changes.
        tabLayout.setupWithViewPager(viewPager, true);

    }

}
