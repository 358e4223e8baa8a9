/*
 * Lists the app stores the app can recognise. Each store carries a numeric id, the installer
 * package name, an app-link URL prefix and a web URL prefix. getMarketType asks the PackageManager
 * which package installed this app and passes that name to getItem. getItem returns BBW when
 * CommonUtils.isBB is set. Otherwise it returns DEFAULT for a null or empty name, matches GOOGLE,
 * YANDEX, AMAZON and SAMSUNG by exact name, matches BBW by the "com.rim" prefix, and falls back to
 * DEFAULT for anything else.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.content.Context;

public enum MarketType {
    GOOGLE(0, "com.android.vending", "market://details?id=", "http://play.google.com/store/apps/details?id="),
    /**
     * YANDEX uses the same web prefix as GOOGLE, and only its intent prefix differs.
     */
    YANDEX(1, "com.yandex.store", "yastore://details?id=", "http://play.google.com/store/apps/details?id="),
    AMAZON(2, "com.amazon.venezia", "amzn://apps/android?p=", "http://www.amazon.com/gp/mas/dl/android?p="),
    SAMSUNG(3, "com.sec.android.app.samsungapps", "samsungapps://ProductDetail/", "http://www.samsungapps.com/appquery/appDetail.as?appId="),
    DEFAULT(4, "", "market://details?id=", "http://play.google.com/store/apps/details?id="),
    BBW(5, "com.rim", "appworld://", "https://appworld.blackberry.com/webstore/");

    private int id;
    private String packageName;
    private String intentURLPrefix;
    private String webURLPrefix;


    private MarketType(int id, String packageName, String intentURLPrefix, String webURLPrefix) {
        this.id = id;
        this.packageName = packageName;
        this.intentURLPrefix = intentURLPrefix;
        this.webURLPrefix = webURLPrefix;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIntentURLPrefix() {
        return intentURLPrefix;
    }

    public String getWebURLPrefix() {
        return webURLPrefix;
    }

    public static MarketType getItem(String packageName) {

        if (CommonUtils.isBB) {
            return BBW;
        }
        if (packageName == null || packageName.isEmpty()) {
            return DEFAULT;
        } else {
            if (GOOGLE.getPackageName().equals(packageName)) {
                return GOOGLE;
            } else if (YANDEX.getPackageName().equals(packageName)) {
                return YANDEX;
            } else if (AMAZON.getPackageName().equals(packageName)) {
                return AMAZON;
            } else if (SAMSUNG.getPackageName().equals(packageName)) {
                return SAMSUNG;
            } else if (packageName.startsWith(BBW.getPackageName())) {
                return BBW;
            } else {
                return DEFAULT;
            }
        }
    }

    public static MarketType getMarketType(Context context) {
        // The installer name can be null, for example for a sideloaded app, and getItem then
        // returns DEFAULT.
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return getItem(installerPackageName);
    }
}
