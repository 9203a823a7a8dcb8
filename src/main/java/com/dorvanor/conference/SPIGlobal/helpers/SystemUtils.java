package com.dorvanor.conference.SPIGlobal.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.themed.utils.ThemeUtil;

public class SystemUtils {

    private static final String TAG = SystemUtils.class.getSimpleName();

    /**
     * Must run before setContentView, because requestWindowFeature throws once content has been
     * added.
     */
    public static void setFullScreen(AppCompatActivity activity){
        //Requesting to make fullscreen
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Setting activity fullscreen
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    /**
     * Sets up the app bar for the given activity
     *
     * @param activity         The activity will perform the action
     * @param showUpNavigation Wether this view is a parent view or it has one parent more. Let say a second level view
     * @return
     */
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean showUpNavigation) {
        // Expects a Toolbar with id toolbar in the activity's current layout.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showUpNavigation);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.btn_back_purple_24px);

        // The built-in title is hidden, so the title color set below shows only if the title is
        // enabled again.
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        //Setting title color
        toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.colorMessageRed));

        ThemeUtil.tintToolbarNavigationIcon(activity, toolbar);

        return toolbar;
    }

    /**
     * Only URLs accepted by URLUtil.isValidUrl are opened; others are logged and dropped.
     * startActivity throws if no installed app can handle the intent.
     */
    public static void goToWebsiteIntent(Context context, String url){
        if (URLUtil.isValidUrl(url)){
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        }else {
            Log.w(TAG, "Invalid url");
        }

    }

}
