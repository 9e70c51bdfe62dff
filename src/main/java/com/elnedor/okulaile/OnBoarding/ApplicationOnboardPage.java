/*
 * Plain data holder for one onboarding page: background, logo and cover image placement, title and
 * description styling, and the bottom bar. Because it is Serializable, a page can be put in an
 * Intent or Bundle extra.
 */
package com.elnedor.okulaile.OnBoarding;

/**
 * One onboarding page from the app settings JSON; the field names are the JSON keys.
 */
public class ApplicationOnboardPage implements java.io.Serializable {
    public String fragment;
    public String backgroundColor;
    public String logoImage;
    public int logoImageMarginTop;
    public int logoImageMarginBottom;
    public String coverImage;
    public int coverImageMaxHeight;
    public String coverImageScaleType;
    public String title;
    public String titleFontStyle;
    public int titleFontSize;
    public String titleTextColor;
    public String description;
    public String descriptionFontStyle;
    public int descriptionFontSize;
    public String descriptionTextColor;
    public boolean showPowerdBy;
    public String bottomBarTextColor;
    public String bottomBarBackgroundColor;
}
