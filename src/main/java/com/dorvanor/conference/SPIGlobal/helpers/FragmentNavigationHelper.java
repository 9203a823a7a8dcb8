/*
 * Sends fragment swaps and toolbar title changes from any Activity to DashboardActivity, the only
 * host these helpers act on. Each call checks the host's runtime type. Swaps asked of other hosts
 * are logged and dropped, and title changes for them are ignored without a log.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;

public class FragmentNavigationHelper {

    private static final String TAG = FragmentNavigationHelper.class.getSimpleName();

    public static void changeFragment(Activity hostActivity, Fragment fragment){
        if (hostActivity instanceof DashboardActivity){
            ((DashboardActivity) hostActivity).changeFragment(fragment, null, true);
        } else {
            Log.w(TAG, "Activity instance has no implementation yet: " + hostActivity.getClass().getSimpleName());
        }

    }

    /**
     * Same as the two-argument form, but passes the tag through where that form passes null; both
     * pass true as the third argument.
     */
    public static void changeFragment(Activity hostActivity, Fragment fragment, String tag){
        if (hostActivity instanceof DashboardActivity){
            ((DashboardActivity) hostActivity).changeFragment(fragment, tag, true);
        } else {
            Log.w(TAG, "Activity instance has no implementation yet: " + hostActivity.getClass().getSimpleName());
        }
    }

    public static void setToolbarTitle(Activity hostActivity, String title, boolean isCenter){
        if (hostActivity instanceof DashboardActivity){
            ((DashboardActivity) hostActivity).setToolbarTitle(title, isCenter);
        }
    }


}
