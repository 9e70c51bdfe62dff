/*
 * Drives two cold starts of MainActivity under Robolectric against the stub server. A launch with
 * no stored sign-in must hand off to LogonOnBoardingActivity, whose pager and tab strip must match
 * the onboarding page list in the application settings. A signed-in launch must load the wall page
 * in the WebView with the platform header.
 */
package com.elnedor.okulaile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallLaunchEndsOnTheOnboardingPager() {
        TestSupport.server();
        // Builds the same intent the launcher sends, so MainActivity starts down its normal launch
        // path rather than from a bare intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // getNextStartedActivity pops the intent MainActivity started during setup; a fresh
        // sandbox holds no sign-in, so it must be the onboarding screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LogonOnBoardingActivity.class.getName(), next.getComponent().getClassName());

        // Turning the device builds the pages again.
        LogonOnBoardingActivity onboarding = Robolectric.buildActivity(LogonOnBoardingActivity.class, next).setup().recreate().get();
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.onBoardDefaultSignBtn).getVisibility());
        ViewPager pager = onboarding.findViewById(R.id.photos_viewpager);
        TabLayout tabs = onboarding.findViewById(R.id.tab_layout);
        // The expected count is read from the same settings the activity uses, so pager and tabs
        // are checked against that data, while the literal 3 pins the seed settings.
        int pages = com.elnedor.okulaile.Helpers.JsonHelpers.getApplicationSettings(onboarding).onboardPages.size();
        assertEquals(3, pages);
        assertEquals(pages, pager.getAdapter().getCount());
        assertEquals(pages, tabs.getTabCount());
    }

    @Test
    public void signedInLaunchLoadsTheWallWithHeaders() {
        TestSupport.server();
        MainActivity main = TestSupport.signedInMain();
        android.webkit.WebView web = main.findViewById(R.id.sosyal_webView);
        // The URL is the configured domain plus /duvar, the page MainActivity opens once signed
        // in.
        assertEquals("https://" + TestSupport.DOMAIN + "/duvar", shadowOf(web).getLastLoadedUrl());
        assertEquals("android", shadowOf(web).getLastAdditionalHttpHeaders().get("su-platform"));
    }
}
