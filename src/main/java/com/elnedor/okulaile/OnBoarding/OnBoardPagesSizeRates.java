package com.elnedor.okulaile.OnBoarding;

/**
 * Per-density divisors for the onboarding cover width and font sizes.
 */
public class OnBoardPagesSizeRates {
    /**
     * Field names are the JSON keys, spelled as they stand, including xxhigh and xxxhigh.
     */
    public float hdpi;
    public float xhdpi;
    public float xxhigh;
    public float xxxhigh;
}
