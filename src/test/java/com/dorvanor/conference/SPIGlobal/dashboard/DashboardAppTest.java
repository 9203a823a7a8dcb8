package com.dorvanor.conference.SPIGlobal.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.SPIGlobal.activities.welcome.EventsListActivity;
import com.dorvanor.conference.SPIGlobal.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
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

	/**
	 * Signs in from the start with profile set-up done earlier; a user of several events picks the
	 * summit on the events list. Returns the Dashboard once the event has loaded.
	 */
	protected static DashboardActivity openDashboard(String email, String code) {
		ConstantsHelper.setPrefsSkipWelcomePage(RuntimeEnvironment.getApplication(), true);
		Activity next = signInFromStart(email, code);
		return next instanceof EventsListActivity ? pickSummit((EventsListActivity) next) : (DashboardActivity) next;
	}

	/** Taps the summit on the events list. */
	protected static DashboardActivity pickSummit(EventsListActivity eventsList) {
		RecyclerView events = laidOut((RecyclerView) eventsList.findViewById(R.id.recycler_view_events));
		for (int i = 0; i < events.getChildCount(); i++) {
			if (allText(events.getChildAt(i)).contains("SPI Global Summit 2027")) {
				click(events.getChildAt(i).findViewById(R.id.layout_post_main));
			}
		}
		return next(eventsList);
	}

	/** The seed's database, as the stand-in holds it. */
	protected static DatabaseReference db(String path) {
		return FirebaseDatabase.getInstance().getReference().child(path);
	}

	/** The value stored at a path, read through the stand-in. */
	protected static Object valueAt(String path) {
		final Object[] value = new Object[1];
		db(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(DatabaseError error) {
				throw error.toException();
			}
		});
		idle();
		return value[0];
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

	/** Opens the drawer and taps the entry with this title. */
	protected static void openDrawerEntry(DashboardActivity dashboard, String title) {
		((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		idle();
		RecyclerView rows = laidOut((RecyclerView) ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getChildAt(0));
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (allText(rows.getChildAt(i)).equals(title + "\n")) {
				click(rows.getChildAt(i));
				return;
			}
		}
		throw new AssertionError("No drawer entry " + title);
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

	/** The screen shown in the Dashboard's content area. */
	protected static Fragment screen(DashboardActivity dashboard) {
		return dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Lays a list out tall enough for all its rows to exist. */
	protected static RecyclerView laidOut(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list;
	}

	/** The texts of every TextView below a view, joined by new lines. */
	protected static String allText(View view) {
		StringBuilder out = new StringBuilder();
		collectText(view, out);
		return out.toString();
	}

	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
