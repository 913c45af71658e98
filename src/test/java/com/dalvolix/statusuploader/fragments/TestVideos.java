package com.dalvolix.statusuploader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.dalvolix.statusuploader.R;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test inputs made with the machine's ffmpeg, and the user's and the device's part in picking one.
 */
final class TestVideos {
    /**
     * This keeps the testsrc length and the duration that pick() reports in step.
     */
    static final int SECONDS = 12;

    /**
     * A 12 s video with a keyframe every second.
     */
    static File make(File dir) throws Exception {
        File video = new File(dir, "input.mp4");
        // lavfi makes the input, so no source file is needed. -g 10 at rate 10 puts a keyframe
        // every second. ffmpeg must be on the PATH.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=" + SECONDS + ":size=160x120:rate=10",
                "-c:v", "mpeg4", "-g", "10", video.getAbsolutePath());
        return video;
    }

    static double durationSeconds(File video) throws Exception {
        // csv=p=0 prints only the number, such as "12.000000".
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", video.getAbsolutePath()).trim());
    }

    /**
     * Taps "Select video", picks the file in the system's chooser, and lets the player prepare
     * when the file is a video.
     */
    static void pick(Activity activity, File file, boolean prepares) {
        activity.findViewById(R.id.button_select_video).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("video/*", getContent.getType());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Cleared so that later reads see only what the fragment starts after the pick.
        shadow.clearNextStartedActivities();

        VideoView videoView = activity.findViewById(R.id.video_view);
        // The shadow VideoView does not decode the file, so duration and onPrepared are supplied
        // by hand. Pass false for a file that is not a video.
        if (prepares) {
            shadowOf(videoView).setDuration(SECONDS * 1000);
            shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        }
    }

    /**
     * Runs the main looper until the condition holds, while ffmpeg works on its own thread.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 60 s cap makes a hung ffmpeg fail the test instead of blocking it.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep leaves time to the ffmpeg thread between idles.
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Robolectric keeps static fields from one test to the next but gives each test new
     * directories, so the roots that FileProvider cached for an earlier test are dropped.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // This is a private field of androidx FileProvider. A renamed field fails here with
        // NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin keeps the program from waiting for input.
        process.getOutputStream().close();
        // stderr is merged and read to the end before waitFor, so a full pipe cannot stall the
        // process.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // The output becomes the failure message, so ffmpeg's errors show in the report.
        assertEquals(output, 0, process.exitValue());
        return output;
    }

    private TestVideos() {
    }
}
