/*
 * Serves one onboarding fragment per page in ApplicationSettings, picking a single size rate from
 * the screen density when the adapter is built. The rate is taken from onBoardPagesSizeRates for
 * the HDPI through XXXHIGH buckets and passed to every fragment it creates.
 */
package com.elnedor.okulaile.OnBoarding;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class OnBoardFragmentPagerAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT = 0;
    private Context mContext;
    ApplicationSettings _appSettings;
    float _sizeRate = 0f;

    public OnBoardFragmentPagerAdapter(FragmentManager fm, Context context, ApplicationSettings appSettings) {
        super(fm);
        mContext = context;
        _appSettings = appSettings;
        // The count is fixed here; pages added to the list later are not shown.
        PAGE_COUNT = _appSettings.onboardPages.size();

        // Densities outside the four matched buckets, including LDPI, MDPI and in-between values
        // such as 420 dpi, leave the rate at 0, which the fragment treats as no cover width cap.
        String resolution = getDeviceResulation();
        if (resolution == "XHDPI") {
            _sizeRate = _appSettings.onBoardPagesSizeRates.xhdpi;
        } else if (resolution == "HDPI") {
            _sizeRate = _appSettings.onBoardPagesSizeRates.hdpi;
        } else if (resolution == "XXHIGH") {
            _sizeRate = _appSettings.onBoardPagesSizeRates.xxhigh;
        } else if (resolution == "XXXHIGH") {
            _sizeRate = _appSettings.onBoardPagesSizeRates.xxxhigh;
        }
    }

    @Override
    public Fragment getItem(int position) {
        ApplicationOnboardPage onBoardPage = _appSettings.onboardPages.get(position);

        // Only OnBoardDefaultFragment is a known page type; any other name yields null.
        switch (onBoardPage.fragment) {
            case "OnBoardDefaultFragment":
                return new OnBoardDefaultFragment(onBoardPage, _sizeRate);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    private String getDeviceResulation() {
        int density = mContext.getResources().getDisplayMetrics().densityDpi;

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHIGH";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "XXXHIGH";
        }

        return "";
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages have no titles.
        return "";
    }
}
