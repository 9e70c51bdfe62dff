package com.elnedor.okulaile.OnBoarding;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSettings {
    // yöneltim sayfaları
    public List<ApplicationOnboardPage> onboardPages;

    // yöneltim sayfalarının farklı çözünürlükler için boyutlandırma katsayıları
    public OnBoardPagesSizeRates onBoardPagesSizeRates;

    /**
     * The page list starts empty so a pager can count it. The size rates stay null until assigned.
     */
    public ApplicationSettings() {
        onboardPages = new ArrayList<>();
    }
}
