package com.dorvanor.conference.SPIGlobal.data;

import com.dorvanor.conference.SPIGlobal.ConferenceApplication;
import com.dorvanor.conference.SPIGlobal.helpers.ConstantsHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The e-mail and access code that sign-in keeps for re-authentication. */
public class StoredCredentialsTest extends DataTest {

    @Test
    public void signInKeepsTheCredentialsUnreadableOnDiskAndSignOutDropsThem() {
        ConferenceApplication app = ConferenceApplication.getInstance();
        assertNull(ConstantsHelper.getPrefsUserEmail(app));

        signInFromStart(ALICE, ALICE_CODE);
        assertEquals(ALICE, ConstantsHelper.getPrefsUserEmail(app));
        assertEquals(ALICE_CODE, ConstantsHelper.getPrefsUserAccessCode(app));
        String onDisk = ConstantsHelper.getPreference(app).getString(ConstantsHelper.PREFS_USER_EMAIL, "");
        assertFalse(onDisk.isEmpty() || onDisk.contains("alice"));

        app.logout(app);
        assertNull(ConstantsHelper.getPrefsUserEmail(app));
        assertNull(ConstantsHelper.getPrefsUserAccessCode(app));
    }
}
