/*
 * Robolectric test of the signed-in user's own profile and QR code screen. It signs in as BOB
 * through the NetworkingAppTest helpers, opens the profile from the dashboard and checks the name,
 * position, topics and points. It then taps the QR button and polls until two things are true: the
 * app has written an image into an in-memory media store, and the image view shows a drawable that
 * is not the logo placeholder. The shadow content resolver must be set up before the dashboard
 * opens, so that the app's insert, write and read all use one byte stream.
 */
package com.dorvanor.conference.SPIGlobal.networking;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.dorvanor.conference.SPIGlobal.R;
import com.dorvanor.conference.SPIGlobal.activities.DashboardActivity;
import com.dorvanor.conference.SPIGlobal.fragments.info.ProfileFragment;
import com.dorvanor.conference.SPIGlobal.fragments.info.ViewProfileQrCodeFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnProfileTest extends NetworkingAppTest {

    @Test
    public void ownProfileFromInfoAndItsQrCode() {
        // The host's media store, which keeps the picture the app saves and hands it back.
        final ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // With the next insert id set to 1, an image inserted into external media comes back as
        // this Uri, so the registered streams are the ones the app uses.
        Uri picture = Uri.parse("content://media/external/images/media/1");
        ShadowContentResolver media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        media.setNextDatabaseIdForInserts(1);
        media.registerOutputStream(picture, saved);
        // The supplier runs on every open, so each read gets a new stream over whatever has been
        // written so far, not an empty snapshot taken at setup.
        media.registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(saved.toByteArray()));
        // Storage permissions are granted up front so the app saves the picture without stopping
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = ownProfile(dashboardAs(BOB, BOB_CODE));
        shown(dashboard, ProfileFragment.class);
        assertEquals("Bob Brennan", text(dashboard, R.id.text_user_name));
        assertEquals("Engineer at Contoso", text(dashboard, R.id.edit_text_position));
        assertEquals("Data, Cloud", text(dashboard, R.id.text_interested_topics));
        assertEquals("15", text(dashboard, R.id.text_points_earned));

        click(dashboard, R.id.button_scan_my_qr_code);
        shown(dashboard, ViewProfileQrCodeFragment.class);
        // The code is drawn on a background thread and loaded by the image loader's threads.
        ImageView qrCode = dashboard.findViewById(R.id.image_user_qr_code);
        // Polls at most 50 times and stops as soon as bytes were saved and the view holds a
        // drawable that is neither null nor the logo. If both happen early, the loop ends after a
        // few passes.
        for (int i = 0; i < 50 && (saved.size() == 0 || isLogo(qrCode.getDrawable())); i++) {
            wait(1);
        }
        assertTrue(saved.size() > 0);
        // A drawable built from the logo resource would mean the generated code never replaced the
        // placeholder.
        assertNotEquals(R.drawable.img_digicon_logo_large, shadowOf(qrCode.getDrawable()).getCreatedFromResId());
    }

    /**
     * Counts a missing drawable the same as the logo, so the poll keeps waiting while the view is
     * still empty.
     */
    private static boolean isLogo(Drawable shown) {
        return shown == null || shadowOf(shown).getCreatedFromResId() == R.drawable.img_digicon_logo_large;
    }
}
