package com.dorvanor.conference.SPIGlobal.data;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.welcome.ProfileSessionsSetupActivity;
import com.dorvanor.conference.SPIGlobal.models.Keyword;
import com.dorvanor.conference.SPIGlobal.models.Session;
import com.dorvanor.conference.SPIGlobal.repositories.SessionsRepository;
import com.dorvanor.conference.SPIGlobal.viewmodels.SessionViewModel;
import com.dorvanor.conference.SPIGlobal.views.CustomDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Who has joined which session, and the rules that decide whether a session can be joined. */
public class SessionJoiningTest extends DataTest {

    private static SessionViewModel sessions() {
        SessionViewModel viewModel = new SessionViewModel();
        viewModel.init(new SessionsRepository(SUMMIT));
        return viewModel;
    }

    private static Session startingAt(String id, long start) {
        Session session = new Session();
        session.setSessionId(id);
        session.setStartTimestamp(start);
        session.setEndTimestamp(start + 3600000L);
        return session;
    }

    private static Dialog joinDialog(ProfileSessionsSetupActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CustomDialog) return ((CustomDialog) fragment).getDialog();
        }
        throw new AssertionError("No dialog is shown");
    }

    @Test
    public void aJoinedSessionBlocksOnlyStartsWithinItsTime() {
        // Bob's seed joins are marked joined the way the screens mark them.
        SessionViewModel viewModel = sessions();
        List<String> joined = read(viewModel.getJoinedSessionsId("uBob0002", SUMMIT));
        ArrayList<Session> list = new ArrayList<>(read(viewModel.getSessionsList()));
        for (Session session : list) session.setJoined(joined.contains(session.getSessionId()));
        Session s2 = list.get(1);
        assertTrue(s2.isJoined());

        assertTrue(Session.isSessionConflict(startingAt("x", s2.getStartTimestamp()), list));
        assertTrue(Session.isSessionConflict(startingAt("x", s2.getEndTimestamp() - 60000L), list));
        assertFalse(Session.isSessionConflict(startingAt("x", s2.getEndTimestamp()), list));
        // The joined session itself, its id in another case, is no conflict.
        assertFalse(Session.isSessionConflict(startingAt("S2", s2.getStartTimestamp()), list));
        // Sessions not joined block nothing: s1 is open to all, not joined.
        assertFalse(Session.isSessionConflict(startingAt("x", list.get(0).getStartTimestamp() - 1), list));
        s2.setJoined(false);
        assertFalse(Session.isSessionConflict(startingAt("x", s2.getStartTimestamp()), list));
    }

    @Test
    public void joiningClosesTenMinutesBeforeTheStart() {
        long now = Calendar.getInstance().getTimeInMillis();
        assertFalse(Session.isSessionJoiningPeriodExpired(startingAt("a", now + 11 * 60000L + 30000L)));
        assertTrue(Session.isSessionJoiningPeriodExpired(startingAt("b", now + 10 * 60000L + 30000L)));
        assertTrue(Session.isSessionJoiningPeriodExpired(startingAt("c", now - 60000L)));
    }

    @Test
    public void aSessionJoinedOnTheTopicsScreenShowsAmongTheJoined() {
        signInFromStart(ALICE, ALICE_CODE);
        assertEquals(SUMMIT, ConferenceApplication.getInstance().getEvent().getEventId());
        SessionViewModel viewModel = sessions();
        assertNull(read(viewModel.getJoinedSessionsId("uAlice01", SUMMIT)));

        Keyword cloud = new Keyword("k4", "Cloud");
        ProfileSessionsSetupActivity screen = launch(ProfileSessionsSetupActivity.class,
                ProfileSessionsSetupActivity.newIntent(ConferenceApplication.getInstance(), cloud,
                        new ArrayList<>(Collections.singletonList(cloud))));
        RecyclerView rows = screen.findViewById(R.id.recycler_view_sessions);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals(2, rows.getChildCount());
        View workshop = rows.getChildAt(1);
        assertEquals("Hands-on Cloud Workshop", ((TextView) workshop.findViewById(R.id.text_session_name)).getText().toString());

        click(workshop.findViewById(R.id.image_button_join_session));
        click(joinDialog(screen).findViewById(R.id.text_button_positive));

        assertEquals(Arrays.asList("s4"), read(viewModel.getJoinedSessionsId("uAlice01", SUMMIT)));
    }
}
