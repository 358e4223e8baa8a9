package helpers;

import android.content.Context;
import android.util.Log;

import com.brarilor.mobile.mathforkids.utils.PreferenceUtils;

/**
 * Keeps this install's push token. No push server is named, so a new token is only marked as
 * waiting to be registered.
 */
public class TokenHelper {

    public static final String TOKEN_NEEDS_REGISTRATION = "tokenNeedsRegistration";

    public static void registerToken(Context context) {
        PreferenceUtils.saveBoolean(context, TOKEN_NEEDS_REGISTRATION, true);
        Log.d("TokenHelper", "Token waits for registration");
    }
}
