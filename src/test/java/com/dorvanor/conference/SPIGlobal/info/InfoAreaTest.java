package com.dorvanor.conference.SPIGlobal.info;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.dorvanor.conference.SPIGlobal.AppTest;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Reaches the Dashboard (Info is its first tab) through the real sign-in screen and drives its screens. */
public abstract class InfoAreaTest extends AppTest {

	/** Alice, whose profile was set up earlier, signs in from the start. */
	protected static DashboardActivity openDashboard() {
		ConstantsHelper.setPrefsSkipWelcomePage(RuntimeEnvironment.getApplication(), true);
		DashboardActivity dashboard = signInFromStart(ALICE, ALICE_CODE);
		idle();
		return dashboard;
	}

	/** Taps the drawer entry with the given title. */
	protected static void openDrawerEntry(DashboardActivity dashboard, String title) {
		MenuBuilder menu = (MenuBuilder) ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				menu.performItemAction(item, 0);
				wait(1);
				return;
			}
		}
		throw new AssertionError("No drawer entry " + title);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T shown(DashboardActivity dashboard) {
		return (T) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The row at position of a laid-out list. */
	protected static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 5000);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		if (holder == null) {
			throw new AssertionError("No row " + position + " of " + list.getAdapter().getItemCount());
		}
		return holder.itemView;
	}

	protected static String text(View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	/** A browser is installed that opens address. */
	protected static void browserHandles(String address) {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "org.example.browser.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), browser);
	}

	/** The value stored at path, read through the database. */
	protected static Object read(String path) {
		final Object[] value = {null};
		FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		idle();
		return value[0];
	}
}
