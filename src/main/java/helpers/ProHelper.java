package helpers;

import android.content.Context;

import com.brarilor.mobile.mathforkids.R;
import com.brarilor.mobile.mathforkids.utils.CommonUtils;
import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;

/**
 * The pro version discount that a push message offers. Activating it opens the store's sale; the
 * discount itself expires halfway through that sale, so its reminder still leads to an open sale.
 */
public class ProHelper {

    private static final String DISCOUNT_MODE = "discountMode";
    private static final String DISCOUNT_REMINDER_TIME = "discount_reminder_time";
    private static final int BIG_PROMO_MODE = 2;
    private static final String DISCOUNT_PREFIX = "\uD83C\uDF81 ";

    private static long discountExpirationTime;

    public static void setDiscountMode(Context context, int discountMode) {
        PreferenceUtils.saveInteger(context, DISCOUNT_MODE, discountMode);
    }

    public static int getDiscountMode(Context context) {
        return PreferenceUtils.getInteger(context, DISCOUNT_MODE, 0);
    }

    public static void activateDiscount(Context context) {
        long now = System.currentTimeMillis();
        PreferenceUtils.saveLong(context, PreferenceUtils.END_OF_SALE, now + CommonUtils.SALE_PERIOD);
        discountExpirationTime = now + CommonUtils.SALE_PERIOD / 2;
    }

    /**
     * When the discount activated last expires; 0 before any activation.
     */
    public static long getDiscountExpirationTime() {
        return discountExpirationTime;
    }

    public static boolean isDiscountActive(Context context) {
        return System.currentTimeMillis() < PreferenceUtils.getLong(context, PreferenceUtils.END_OF_SALE);
    }

    /**
     * True while the discount's reminder is still to come.
     */
    public static boolean isDiscountScheduled(Context context) {
        return System.currentTimeMillis() < PreferenceUtils.getLong(context, DISCOUNT_REMINDER_TIME);
    }

    public static String getDiscountPrefix() {
        return DISCOUNT_PREFIX;
    }

    public static String getDiscountText(Context context) {
        return context.getString(getDiscountMode(context) == BIG_PROMO_MODE
                ? R.string.discountBigPromo : R.string.discountPromo);
    }
}
