package com.dorvanor.conference.SPIGlobal.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Helpers of the Dashboard tests: a signed-in user reaches the Dashboard through the real screens. */
public abstract class DashboardAppTest extends AppTest {

    /** A new process: no screen of an earlier test counts as open for the push service. */
    @Before
    public void noScreensOpen() {
        DashboardActivity.dashboardActivityWeakReference = null;
        MainNotificationFragment.mainNotificationFragmentWeakReference = null;
        MainNotificationActivity.mainNotificationActivityWeakReference = null;
    }

    /** The app's own dialog (NegativeCustomDialog) on screen. */
    protected static Dialog appDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.text_button_positive) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("No dialog is shown");
    }

    /** Taps the toolbar's button with this title (menu items without art show as such buttons). */
    protected static void tapToolbarButton(Activity activity, String title) {
        View button = findButton(activity.findViewById(R.id.toolbar), title);
        if (button == null) {
            throw new AssertionError("No toolbar button " + title);
        }
        click(button);
    }

    private static View findButton(View view, String title) {
        if (view instanceof Button && title.contentEquals(((Button) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
