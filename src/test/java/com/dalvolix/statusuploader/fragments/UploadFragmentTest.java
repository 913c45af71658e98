/*
 * Robolectric tests of the upload screen. A picked video is cut with the machine's ffmpeg into
 * pieces of the entered slice length under vids in the app's external files folder. All pieces are
 * shared in one send-multiple chooser with content URIs, and the upload button can share them
 * again. With trimming on, the selected range is first written to the trimmed cache file. Bad
 * slice times and an empty range are toasted before anything runs, and an unreadable file gives an
 * error toast and closes the dialog. Cutting runs on another thread, so the tests poll the main
 * looper.
 */
package com.dalvolix.statusuploader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dalvolix.statusuploader.R;
import com.dalvolix.statusuploader.activities.MainActivity;
import com.jaygoo.widget.RangeSeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadFragmentTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private MainActivity activity;
    private File video;
    private File vids;

    @Before
    public void setUp() throws Exception {
        video = TestVideos.make(temporaryFolder.getRoot());
        TestVideos.forgetFileProviderRoots();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the path is built here; nothing creates the folder, so the input-error test can
        // check that it stays missing.
        vids = new File(activity.getExternalFilesDir(null), "vids");
    }

    @Test
    public void cutsThePickedVideoIntoPiecesAndSharesThemAll() throws Exception {
        TestVideos.pick(activity, video, true);
        // After a pick, the trimming toggle shows but upload stays hidden until pieces exist.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_toggle_triming).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_upload).getVisibility());

        prepare("5");
        Intent share = waitForShare();
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        File[] pieces = vids.listFiles();
        // listFiles promises no order; sorting by name puts the 000 piece first.
        Arrays.sort(pieces);
        // A 12 s video cut at 5 s gives at least two pieces; the exact count is left open because
        // the cuts follow keyframes.
        assertTrue(pieces.length >= 2);
        assertEquals("cut_video_000.mp4", pieces[0].getName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One stream per file proves every piece is shared.
        assertEquals(pieces.length, streams.size());
        for (Uri stream : streams) {
            assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
            assertEquals(activity.getPackageName(), stream.getAuthority());
        }

        View upload = activity.findViewById(R.id.button_upload);
        assertEquals(View.VISIBLE, upload.getVisibility());
        upload.performClick();
        // The upload button re-sends the same list of URIs, in the same order.
        assertEquals(streams, sharedStreams(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void withTrimmingOnlyTheSelectedRangeIsCut() throws Exception {
        TestVideos.pick(activity, video, true);
        // Toggling trimming on shows the range bar.
        activity.findViewById(R.id.btn_toggle_triming).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek_container).getVisibility());
        ((RangeSeekBar) activity.findViewById(R.id.range_seekbar)).setProgress(2000, 6000);

        // The 30 s slice exceeds the 4 s range from 2000 to 6000, so each piece can last at most
        // the trimmed length; the check allows half a second over.
        prepare("30");
        waitForShare();
        // The trimmed cache file stays in place after the run.
        File trimmed = new File(activity.getExternalFilesDir(null), UploadFragment.TRIMMED_FILE_NAME);
        assertTrue(trimmed.exists());
        for (File piece : vids.listFiles()) {
            assertTrue(TestVideos.durationSeconds(piece) <= 4.5);
        }
    }

    @Test
    public void wrongInputIsToastedAndRunsNoFfmpeg() throws Exception {
        TestVideos.pick(activity, video, true);
        // An empty field gets its own message, separate from the range check.
        prepare("");
        assertEquals("Slice time must be set", ShadowToast.getTextOfLatestToast());
        prepare("31");
        // The message implies that only 1 to 30 is accepted; 31 is rejected.
        assertEquals("slice time must be a number greater than 0 and lesser than 31", ShadowToast.getTextOfLatestToast());
        // Reset so the next check proves a new toast, since its text equals the one just shown.
        ShadowToast.reset();
        // A value beyond int range gets the same range message rather than failing.
        prepare("99999999999");
        assertEquals("slice time must be a number greater than 0 and lesser than 31", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_toggle_triming).performClick();
        ((RangeSeekBar) activity.findViewById(R.id.range_seekbar)).setProgress(3000, 3000);
        // The slice time is valid here, so the toast comes from the empty range alone.
        prepare("5");
        assertEquals("You must select length longer than 0", ShadowToast.getTextOfLatestToast());

        Thread.sleep(1000);
        // After a second and an idle, any cutting that did start would have shown a dialog or left
        // files.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(vids.exists());
        assertFalse(new File(activity.getExternalFilesDir(null), UploadFragment.TRIMMED_FILE_NAME).exists());
        // Nothing was started, so no chooser was shared from a rejected input.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aVideoThatFfmpegCannotReadIsReportedAndTheDialogCloses() throws Exception {
        File notAVideo = temporaryFolder.newFile("notes.mp4");
        Files.writeString(notAVideo.toPath(), "not a video");
        // The player is reported prepared even though the file is text, so the cutting reaches
        // ffmpeg, which then fails.
        TestVideos.pick(activity, notAVideo, true);
        prepare("5");
        waitForError(1);

        // Repeats the failure on the trimming route, which writes the trimmed cache first.
        activity.findViewById(R.id.btn_toggle_triming).performClick();
        prepare("5");
        waitForError(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * shownToastCount counts every toast of the test, so callers pass a running total.
     */
    private void waitForError(int errors) throws InterruptedException {
        TestVideos.waitFor(() -> ShadowToast.shownToastCount() == errors);
        assertEquals("Some error occurred, try again :(", ShadowToast.getTextOfLatestToast());
        // The progress dialog must be dismissed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sets the field before clicking, since the fragment reads it on the click.
     */
    private void prepare(String sliceTime) {
        ((EditText) activity.findViewById(R.id.edit_segment_time)).setText(sliceTime);
        activity.findViewById(R.id.button_prepare).performClick();
    }

    private Intent waitForShare() throws InterruptedException {
        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda keep the chooser; getNextStartedActivity consumes
        // it, so the poll that finds it must store it.
        TestVideos.waitFor(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static ArrayList<Uri> sharedStreams(Intent chooser) {
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
}
