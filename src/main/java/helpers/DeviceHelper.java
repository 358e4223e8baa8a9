package helpers;

import android.content.Context;
import android.os.Build;

import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;
import com.brarilor.mobile.mathforkids.utils.SkuUtils;

import java.util.UUID;

/**
 * Identifies this device and tells whether it holds the pro version.
 */
public class DeviceHelper {

    private static final String PRO_DEVICE_ID = "proDeviceId";

    /**
     * Built from the hardware's build fields, so it stays the same across launches and installs.
     */
    public static String getDeviceId() {
        String hardware = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(hardware.getBytes()).toString();
    }

    public static void saveProDeviceId(Context context, String deviceId) {
        PreferenceUtils.saveString(context, PRO_DEVICE_ID, deviceId);
    }

    public static boolean isProDevice(Context context, String deviceId) {
        return deviceId.equals(PreferenceUtils.getString(context, PRO_DEVICE_ID));
    }

    /**
     * Locked while none of the pro purchases is bought.
     */
    public static boolean isLocked(Context context) {
        return !(SkuUtils.isPurchased(SkuUtils.PRO_LIFETIME)
                || SkuUtils.isPurchased(SkuUtils.PRO_LIFETIME_SALE)
                || SkuUtils.isPurchased(SkuUtils.PRO_LIFETIME_FREE));
    }
}
