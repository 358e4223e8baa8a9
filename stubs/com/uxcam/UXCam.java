/*
 * Stand-in for the UXCam analytics service, which is not served: it logs each tag.
 */
package com.uxcam;

import android.util.Log;

public class UXCam {

    public static void addTagWithProperties(String tag) {
        Log.d("UXCam", tag);
    }
}
