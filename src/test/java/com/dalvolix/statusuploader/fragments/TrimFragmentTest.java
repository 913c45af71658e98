/*
 * Robolectric tests of the trim screen, reached through MainActivity. Picking a video shows the
 * range bar, and the range drives the start, end and length labels. Prepare writes a
 * Trim_<digits>.mp4 into the public Movies folder and offers to share it through a content URI. A
 * non-video or an empty range is reported with no output file, and the loop that keeps playback
 * inside the range stops once the screen is left. Trimming runs on another thread, so the tests
 * poll the main looper until the result dialog appears.
 */
package com.dalvolix.statusuploader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrimFragmentTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private MainActivity activity;
    private File video;

    @Before
    public void setUp() throws Exception {
        // Needs ffmpeg on the machine's path; the TemporaryFolder rule deletes the video after
        // each test.
        video = TestVideos.make(temporaryFolder.getRoot());
        // Must run before the activity starts, so the share URI is built against this test's
        // directories.
        TestVideos.forgetFileProviderRoots();
        // As on a device, Movies lies on external storage and exists.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Movies must exist beforehand; listFiles on a missing folder returns null, and the
        // empty-range test expects zero files.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_show_trim).performClick();
        // Idling runs the fragment transaction, so the trim screen's views exist before pick looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trimsTheSelectedRangeIntoMoviesAndSharesIt() throws Exception {
        TestVideos.pick(activity, video, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seek_container).getVisibility());
        // Before any range is set, the end label shows the whole 12000 ms duration that pick
        // reports.
        assertEquals("0:12", text(R.id.tv_seek_end));
        ((RangeSeekBar) activity.findViewById(R.id.range_seekbar)).setProgress(2000, 7000);
        // Progress is in milliseconds: 2000 and 7000 give "0:02" and "0:07", and their difference
        // of 5000 gives the selected "0:05".
        assertEquals("0:02", text(R.id.tv_seek_start));
        assertEquals("0:07", text(R.id.tv_seek_end));
        assertEquals("Selected: 0:05", text(R.id.tv_selected_length));

        activity.findViewById(R.id.button_prepare).performClick();
        AlertDialog dialog = waitForResultDialog();
        assertEquals("Video trimmed", shadowOf(dialog).getTitle().toString());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File[] trimmed = movies.listFiles();
        // Exactly one file, so the run wrote its output once and nothing else lands in Movies.
        assertEquals(1, trimmed.length);
        assertTrue(trimmed[0].getName().matches("Trim_\\d+\\.mp4"));
        assertEquals("Saved at:\n" + trimmed[0].getAbsolutePath(), shadowOf(dialog).getMessage().toString());
        double seconds = TestVideos.durationSeconds(trimmed[0]);
        // Allows a second either way around the selected 5 s; the test video has a keyframe every
        // second.
        assertTrue(seconds >= 4 && seconds <= 6);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts a chooser that wraps the send intent, and the stream is a
        // content URI under an authority equal to the package name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        assertEquals(activity.getPackageName(), stream.getAuthority());
        // The read grant lets the receiving app open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFileThatIsNoVideoOrAnEmptyRangeIsReported() throws Exception {
        File notAVideo = temporaryFolder.newFile("notes.txt");
        Files.writeString(notAVideo.toPath(), "not a video");
        // The player is not reported prepared here, since the file is no video.
        TestVideos.pick(activity, notAVideo, false);
        activity.findViewById(R.id.button_prepare).performClick();
        AlertDialog dialog = waitForResultDialog();
        // The same result dialog carries the failure, titled "Error".
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resetting lets the null check further down prove that no new dialog appeared.
        ShadowAlertDialog.reset();

        TestVideos.pick(activity, video, true);
        ((RangeSeekBar) activity.findViewById(R.id.range_seekbar)).setProgress(3000, 3000);
        // Start equals end, a length of 0, which is rejected with a toast before any trimming
        // starts.
        activity.findViewById(R.id.button_prepare).performClick();
        assertEquals("You must select length longer than 0", ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        // A second of waiting, then idling, gives any trimming that did start the chance to post a
        // dialog; none may appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Movies still exists from setUp and stays empty, so neither the failed run nor the
        // rejected one left a file.
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles().length);
    }

    @Test
    public void thePlaybackLoopEndsWithTheScreen() {
        TestVideos.pick(activity, video, true);
        ((RangeSeekBar) activity.findViewById(R.id.range_seekbar)).setProgress(2000, 7000);
        // The seek to 8000 passes the range end of 7000, and within 2 s of looper time the loop
        // sets the position back to the range start of 2000.
        VideoView videoView = activity.findViewById(R.id.video_view);
        videoView.seekTo(8000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, videoView.getCurrentPosition());

        videoView.seekTo(8000);
        // After switching screens, the same seek stays at 8000, so the loop's callbacks stop with
        // the trim fragment; the VideoView reference outlives the fragment.
        activity.findViewById(R.id.button_show_upload).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(8000, videoView.getCurrentPosition());
    }

    /**
     * Polls for up to 60 s through TestVideos.waitFor, ignoring the progress dialog.
     */
    private AlertDialog waitForResultDialog() throws InterruptedException {
        // The progress dialog is an AlertDialog too.
        TestVideos.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
