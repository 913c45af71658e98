/*
 * Robolectric tests of the start-up path through SplashActivity. With storage permissions already
 * granted, it starts MainActivity and finishes, and MainActivity then swaps from the upload
 * fragment to the trim fragment. With permissions denied, a dialog either requests them again when
 * a rationale applies, or sends the user to the app's settings page and starts MainActivity once
 * they come back granted. Shadows record started activities, permission requests and dialogs, so
 * the tests inspect these instead of a real system.
 */
package com.dalvolix.statusuploader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalvolix.statusuploader.R;
import com.dalvolix.statusuploader.fragments.TrimFragment;
import com.dalvolix.statusuploader.fragments.UploadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Order matters: the request is compared to this array index by index.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Holds one DENIED entry per entry in STORAGE, matching the arrays passed to
     * onRequestPermissionsResult.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void grantedPermissionsOpenMainActivityWhichSwitchesBetweenUploadAndTrim() {
        // Granting before setup lets the splash find both permissions at creation, so it requests
        // nothing.
        shadowOf(application).grantPermissions(STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertStartedMainActivity(splash);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The upload fragment is in place right after setup, from the first-creation branch of
        // onCreate.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UploadFragment);
        main.findViewById(R.id.button_show_trim).performClick();
        // Without running the pending transaction, the container would still hold the upload
        // fragment.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TrimFragment);
    }

    @Test
    public void deniedWithRationaleAsksAgainThroughTheDialog() {
        // No grants here, so the splash requests both permissions during setup.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        assertEquals(STORAGE[1], request.requestedPermissions[1]);

        // A rationale is reported for the second permission only, and that alone is expected to
        // lead to the rationale dialog.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        splash.onRequestPermissionsResult(request.requestCode, STORAGE, DENIED);
        AlertDialog dialog = latestDialog();
        assertEquals("Permissions are required", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper; idling runs it so the new request exists.
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object with the same code proves a second request was made, rather
        // than the first one being read back.
        assertNotSame(request, shadowOf(splash).getLastRequestedPermission());
        assertEquals(request.requestCode, shadowOf(splash).getLastRequestedPermission().requestCode);
    }

    @Test
    public void deniedWithoutRationaleGoesToSettingsAndComesBackGranted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;
        // Draining the permission screen makes the next read below return the settings intent.
        shadowOf(splash).getNextStartedActivityForResult(); // the system's permission screen
        splash.onRequestPermissionsResult(requestCode, STORAGE, DENIED);
        AlertDialog dialog = latestDialog();
        // No rationale is set in this test, so the dialog offers the settings page instead.
        assertEquals("Go to settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI opens this app's own details page.
        assertEquals(Uri.fromParts("package", application.getPackageName(), null), settings.getData());

        // Permissions are granted before the result arrives, so the re-check on return finds them.
        shadowOf(application).grantPermissions(STORAGE);
        // The settings screen reports RESULT_CANCELED, so the splash is expected to re-check
        // permissions rather than trust the result code.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertStartedMainActivity(splash);
    }

    private static AlertDialog latestDialog() {
        // This is the latest dialog of the whole test; the isShowing check keeps a dismissed
        // earlier dialog from passing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertStartedMainActivity(Activity splash) {
        // getNextStartedActivity consumes the entry; isFinishing shows the splash closed itself
        // after starting MainActivity.
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
