/*
 * Static helpers that size, tint and pad IconicsDrawable icons in dp, with white as the default
 * colour for standard and toolbar icons, plus a long toast.
 */
package com.brarilor.mobile.mathforkids.utils;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.mikepenz.iconics.IconicsDrawable;

public class UiUtils {
    /**
     * In dp, as passed to sizeDp.
     */
    public static final int STANDARD_ICON_SIZE = 28;

    private static final int ANDROID_ACTIONBAR_ICON_SIZE_PADDING_DP = 1;

    /**
     * Alpha values on the 0–255 scale; 50 is about 20% opaque.
     */
    public static final int DEFAULT_OPACITY = 255;

    public static final int INACTIVE_OPACITY = 50;

    public static void setStandardIconAttributes(final IconicsDrawable icon) {
        setIconColorAndStandardSize(icon, Color.parseColor("#FFFFFFFF"));
    }

    public static void setIconColorAndStandardSize(final IconicsDrawable icon, final int colour) {
        setIconSize(icon, UiUtils.STANDARD_ICON_SIZE);
        icon.color(colour);
    }

    public static void setIconSize(IconicsDrawable icon, int iconSizeDp) {
        icon.sizeDp(iconSizeDp);
    }

    /**
     * 50dp white icon with 1dp padding.
     */
    public static void setToolbarIconSize(final IconicsDrawable icon) {
        final int iconSizeDp = 50;
        icon.sizeDp(iconSizeDp);
        icon.paddingDp(ANDROID_ACTIONBAR_ICON_SIZE_PADDING_DP);
        icon.color(Color.parseColor("#FFFFFFFF"));
    }

    /**
     * Shows message as a long toast; nothing here detects taps.
     */
    public static void showDoubleTabToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void setIconSizeAndColor(IconicsDrawable icon, int iconSizeDp, int colour) {
        setIconSize(icon, iconSizeDp);
        icon.color(colour);
    }
}
