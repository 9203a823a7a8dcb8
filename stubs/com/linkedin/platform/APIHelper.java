// Stand-in for the LinkedIn mobile SDK's APIHelper (LinkedIn's API can't be had): answers people/~ with the signed-in seed account's profile.
package com.linkedin.platform;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

public class APIHelper {
    private static APIHelper sInstance;
    public static synchronized APIHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new APIHelper();
        }
        return sInstance;
    }

    public void getRequest(Context context, String url, final ApiListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        LISessionManager manager = LISessionManager.getInstance(context);
        if (!manager.getSession().isValid()) {
            main.post(() -> listener.onApiError(new LIApiError("access token is not set", 401)));
            return;
        }
        String path = Uri.parse(url).getPath();
        // people/~ is the signed-in member, with or without a field selector such as ":(id,first-name)".
        if (path != null && path.matches("/v1/people/~(:\\(.*\\))?/?")) {
            final String body = manager.getAccount().getAsJsonObject("profile").toString();
            main.post(() -> listener.onApiSuccess(new ApiResponse(200, body)));
        } else {
            main.post(() -> listener.onApiError(new LIApiError("Resource not found: " + path, 404)));
        }
    }
}
