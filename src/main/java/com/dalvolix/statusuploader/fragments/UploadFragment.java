/*
 * Lets the user pick a video, optionally narrow it to a range that loops during playback, cut it
 * into pieces of at most about 30 seconds with FFmpeg, and pass the pieces to a share chooser.
 * Picking returns through onActivityResult, which starts playback and shows the trim toggle once
 * the player is prepared. The prepare button checks the slice length and calls startWork. With
 * trimming visible, startWork first stream-copies the range to a cache file and trimCallback then
 * slices that file; otherwise it slices the picked video directly. Success of the slicing run
 * opens the share chooser, and filePath, set by that run, is what the upload button reuses.
 */
package com.dalvolix.statusuploader.fragments;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.SeekBarState;
import com.dalvolix.statusuploader.R;
import com.dalvolix.statusuploader.Utils;
import com.ixroria.nixonplayer.ads.AdsUtils;

import java.io.File;
import java.util.Objects;

public class UploadFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code that links the chooser's result to onActivityResult.
     */
    private static final int REQUEST_SELECT_VIDEO = 32;
    private static final String TAG = "UploadFragment";
    /**
     * Trim output in the app's external files directory: startWork writes it, overwriting any
     * earlier copy because of -y, and executeCutVideoCommand reads it when useTrimmedFile is true.
     */
    public static final String TRIMMED_FILE_NAME = "trimmed_cache.mp4";
    static final long SPLIT_EXECUTION_ID = 444;
    static final long TRIM_EXECUTION_ID = 333;
    private TextView btnToggleTrimming;
    private TextView tvSeekStart, tvSeekEnd, tvSelectedLength;
    /**
     * Context from onAttach, used for the dialog, toasts, file directories and the share chooser;
     * uploadSlices casts it to Activity.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Context context;

    /**
     * Output pattern of the last slicing run, with a %03d placeholder that the segment muxer
     * numbers; only its parent directory is used afterwards, and it stays null until a slicing run
     * starts.
     */
    private String filePath;
    @SuppressWarnings("unused")
    private boolean libraryReady = false;
    private Button buttonUpload;
    private Button buttonPrepare;
    private ProgressDialog progressDialog;
    private EditText editTime;
    /**
     * Segment length in seconds handed to the slicer, already reduced at input; onFileTrimmed
     * reads it after the trim, so onClick stores it before startWork runs.
     */
    private int sliceTime = 25;
    private VideoView videoView;
    /**
     * Null until a pick succeeds; while null, prepare and a tap on the player open the picker
     * instead.
     */
    private Uri selectedVideoUri;
    RangeSeekBar rangeSeekBar;
    /**
     * Its visibility is the trimming switch: startWork trims only when it is VISIBLE.
     */
    View seekContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // Built here, before any view exists, because the callbacks of both FFmpeg runs close it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Preparing");
        progressDialog.setCancelable(false);
        progressDialog.setMessage("This can take upto 30 seconds, depending on your phone's performance");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        videoView = view.findViewById(R.id.video_view);
        editTime = view.findViewById(R.id.edit_segment_time);
        Button buttonSelectVideo = view.findViewById(R.id.button_select_video);
        buttonPrepare = view.findViewById(R.id.button_prepare);
        buttonUpload = view.findViewById(R.id.button_upload);

        tvSelectedLength = view.findViewById(R.id.tv_selected_length);
        tvSeekStart = view.findViewById(R.id.tv_seek_start);
        tvSeekEnd = view.findViewById(R.id.tv_seek_end);
        rangeSeekBar = view.findViewById(R.id.range_seekbar);
        btnToggleTrimming = view.findViewById(R.id.btn_toggle_triming);
        // Tapping the placeholder thumbnail also opens the picker.
        view.findViewById(R.id.iv_thumbnail).setOnClickListener((v)->pickVideo());

        seekContainer = view.findViewById(R.id.seek_container);
        buttonUpload.setOnClickListener(this);
        buttonSelectVideo.setOnClickListener(this);
        buttonPrepare.setOnClickListener(this);
        videoView.setOnClickListener(this);
        btnToggleTrimming.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller is set up after inflation so it can anchor to the player view.
        MediaController mediaController = new MediaController(context);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
    }

    void pickVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_SELECT_VIDEO);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toggle_triming:
                // Invisible and gone both count as off, so the toggle enables trimming from either
                // state; turning it off also pauses playback.
                if (seekContainer.getVisibility() == View.INVISIBLE || seekContainer.getVisibility() == View.GONE) {
                    setTrimingEnabled();
                } else {
                    setTrimingDisabled();
                    videoView.pause();
                    AdsUtils.Companion.showHomeScreenInter(context);
                }
                break;
            case R.id.button_select_video:
                pickVideo();
                break;
            case R.id.video_view:
                // The player only opens the picker while no video is loaded; otherwise this
                // listener does nothing.
                if (selectedVideoUri == null) {
                    pickVideo();
                }
                break;
            case R.id.button_prepare:
                if (selectedVideoUri == null) {
                    pickVideo();
                } else {
                    // An empty field is rejected here; text that is not an int counts as 0 and
                    // gets the range message below.
                    if ("".equals(editTime.getText().toString())) {
                        Toast.makeText(context, "Slice time must be set", Toast.LENGTH_SHORT).show();
                    } else {
                        int sliceTime;
                        try {
                            sliceTime = Integer.parseInt(editTime.getText().toString());
                        } catch (NumberFormatException e) {
                            sliceTime = 0;
                        }
                        // Accepts 1 to 30 inclusive, so "0", "31" and "abc" all get the range
                        // toast.
                        if (sliceTime <= 30 && sliceTime > 0) {
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // The field keeps one second less than entered, but at least 1, and that
                            // reduced value is what the segmenter gets as -segment_time; for example
                            // an entry of 30 becomes 29, so with stream copy the pieces, which can
                            // only end on keyframes, are less likely to run past the entered length.
                            this.sliceTime = Math.max(sliceTime - 1, 1);
                            startWork(this.sliceTime);
                        } else {
                            Toast.makeText(context, "slice time must be a number greater than 0 and lesser than 31", Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                break;
            case R.id.button_upload:
                // Shown only once a slicing run has set filePath.
                uploadSlices(Objects.requireNonNull(new File(filePath).getParentFile()));
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @SuppressWarnings("NullableProblems") Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without a data Uri is ignored and the previous video stays loaded.
                if (data != null && data.getData() != null) {
                    videoView.setVisibility(View.VISIBLE);
                    try {
                        //noinspection ConstantConditions
                        getView().findViewById(R.id.iv_thumbnail).setVisibility(View.INVISIBLE);
                    } catch (Throwable ignored) {
                    }
                    selectedVideoUri = data.getData();
                    // A new pick hides the upload button until a slicing run on it succeeds.
                    buttonUpload.setVisibility(View.GONE);
                    buttonPrepare.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(selectedVideoUri);
                    videoView.start();
                    // The duration is known only once the player is prepared, so the trimming
                    // controls are reset to the full length and the toggle is shown from here.
                    videoView.setOnPreparedListener((mp) -> {
                        setTrimingDisabled();
                        btnToggleTrimming.setVisibility(View.VISIBLE);
                        buttonPrepare.setVisibility(View.VISIBLE);
                    });
                }
            }
        }
    }

    private void setTrimingDisabled() {
        // Stops the range loop posted by setTrimingEnabled.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        seekContainer.setVisibility(View.GONE);
        // Resets the bar to the whole video so the next enable starts from the full range; errors
        // from the bar or player are ignored.
        try {
            rangeSeekBar.setRange(0, videoView.getDuration());
            rangeSeekBar.setProgress(0, videoView.getDuration());
        } catch (Throwable ignored) {
        }
        btnToggleTrimming.setText("Enable Trimming");
    }

    /**
     * Created on the first enable and reused; it only carries seekRunnable, so clearing its
     * callbacks ends the loop.
     */
    Handler handler;
    /**
     * Reposts itself every 100 ms while trimming is on.
     */
    Runnable seekRunnable;

    private void setTrimingEnabled() {
        btnToggleTrimming.setText("Disable Trimming");
        seekContainer.setVisibility(View.VISIBLE);

        // Range and thumbs are in milliseconds, from 0 to the player's duration, so both thumbs
        // start at the ends.
        rangeSeekBar.setRange(0, videoView.getDuration());
        rangeSeekBar.setProgress(0, videoView.getDuration());

        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Labels follow the thumbs; with thumbs at 1500 and 4900 ms the selected length is
                // 3400 ms, formatted by Utils.formatMillis.
                tvSeekStart.setText(Utils.formatMillis((long) leftValue));
                tvSeekEnd.setText(Utils.formatMillis((long) rightValue));
                tvSelectedLength.setText("Selected: " + Utils.formatMillis(((long) (rightValue - leftValue))));

                // Playback behind the left thumb jumps forward to it; a position past the right
                // thumb is left to the loop below.
                if (leftValue > videoView.getCurrentPosition()) {
                    videoView.seekTo((int) leftValue);
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        tvSeekStart.setText("0:00");
        tvSeekEnd.setText(Utils.formatMillis(videoView.getDuration()));
        tvSelectedLength.setText("Selected: " + Utils.formatMillis(videoView.getDuration()));

        // An earlier loop is removed before a new one is posted, so repeated enabling never runs
        // two loops.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        else
            handler = new Handler();
        // Loop playback within the selected range
        handler.postDelayed(seekRunnable = () -> {
            SeekBarState[] rangeSeekBarState = rangeSeekBar.getRangeSeekBarState();
            // Index 0 is the left thumb and 1 the right; with a range of 2000 to 5000 ms, playback
            // reaching 5000 jumps back to 2000, checked every 100 ms.
            if (videoView.getCurrentPosition() >= rangeSeekBarState[1].value) {
                videoView.seekTo((int) rangeSeekBarState[0].value);
            }
            handler.postDelayed(seekRunnable, 100);
        }, 100);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the range loop, which would otherwise keep reposting itself after the views are gone.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    void log(String message) {
        Log.d(TAG, "log: " + message);
    }

    private void startWork(int sliceTime) {
        // The preview is paused before the FFmpeg work starts.
        videoView.pause();
        if (seekContainer.getVisibility() == View.VISIBLE) {
            SeekBarState[] rangeSeekBarState = rangeSeekBar.getRangeSeekBarState();
            long startMs = (long) rangeSeekBarState[0].value;
            long endMs = (long) rangeSeekBarState[1].value;
            long selectedLength = endMs - startMs;

            // Equal thumbs give a length of 0; no FFmpeg callback will run, so the dialog opened
            // by onClick is closed here.
            if (selectedLength <= 0) {
                progressDialog.dismiss();
                Utils.showToast(context, "You must select length longer than 0");
                return;
            }

            // Utils.getPath turns the content Uri into a path for FFmpeg; -ss before -i seeks the
            // input, and -codec copy with -map 0 copies every stream without re-encoding.
            final String input = Utils.getPath(context, selectedVideoUri);
            //noinspection ConstantConditions
            final String output = new File(context.getExternalFilesDir(null), TRIMMED_FILE_NAME).getAbsolutePath();
            // Start and length are in seconds with their fractions, so a range of 1500 ms to
            // 4900 ms becomes "-ss 1.5 -t 3.4".
            String[] commands = {"-ss", "" + startMs/1000.0,"-y", "-i", input, "-t", "" + selectedLength/1000.0, "-codec", "copy", "-map", "0", "-preset","ultrafast",output};

            // Runs asynchronously; trimCallback then starts slicing, and only when the return code
            // is 0. On failure it closes the progress dialog and says so.
            FFmpeg.executeAsync(commands, trimCallback);
        } else {
            // Without trimming, the slicer reads the picked video directly.
            executeCutVideoCommand(sliceTime, false);
        }
    }

    /**
     * Clears old pieces, then slices either the trimmed cache file or the picked video into
     * numbered files under the vids directory.
     */
    private void executeCutVideoCommand(int segmentTime, boolean useTrimmedFile) {
        //noinspection ConstantConditions
        File dirs = new File(context.getExternalFilesDir(null), "vids");
        // The mkdirs result is ignored; an existing directory is fine.
        dirs.mkdirs();
        final String input;
        if (useTrimmedFile) {
            //noinspection ConstantConditions
            input = new File(context.getExternalFilesDir(null), TRIMMED_FILE_NAME).getAbsolutePath();
        } else {
            input = Utils.getPath(context, selectedVideoUri);
        }

        // Deletes every file whose name contains "cut_video", so the share step finds only this
        // run's pieces; delete failures are ignored.
        File[] files = dirs.listFiles();
        if (files != null) {
            try {
                for (File file1 : files) {
                    if (file1.getName().contains("cut_video")) {
                        //noinspection ResultOfMethodCallIgnored
                        file1.delete();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // The segment muxer fills %03d, giving cut_video_000.mp4, cut_video_001.mp4 and so on.
        filePath = new File(dirs, "cut_video" + "_%03d.mp4").getAbsolutePath();

        // The segment format starts a new file about every segmentTime seconds; with a value of
        // 29, a 70-second input gives pieces starting near 0, 29 and 58 seconds, with copied
        // streams cut where keyframes fall.
        String[] complexCommand = new String[]{"-i", input, "-codec", "copy", "-map", "0", "-segment_time", String.valueOf(segmentTime), "-preset", "ultrafast", "-force_key_frames", "expr:gte(t,n_forced*" + segmentTime + ")", "-f", "segment", filePath};
        execFFmpegBinary(complexCommand);
    }

    /**
     * Executing ffmpeg binary
     */
    private void execFFmpegBinary(final String[] command) {
        // On success the dialog is made cancelable so cancel() closes it, the upload button
        // appears and the share chooser opens at once.
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long id, int returnCode) {
                // Only success opens the share sheet; a non-zero code closes the dialog with an
                // error message.
                if (returnCode == RETURN_CODE_SUCCESS) {
                    progressDialog.setCancelable(true);
                    progressDialog.cancel();
                    Toast.makeText(context, "success", Toast.LENGTH_SHORT).show();
                    buttonUpload.setVisibility(View.VISIBLE);
                    // The parent of filePath is the vids directory holding the pieces.
                    uploadSlices(Objects.requireNonNull(new File(filePath).getParentFile()));
                } else {
                    progressDialog.dismiss();
                    Utils.showToast(context, "Some error occurred, try again :(");
                }
            }
        });
    }

    /**
     * The slicing step never runs on a failed trim; a non-zero return code closes the dialog with
     * an error message.
     */
    ExecuteCallback trimCallback = (id, returnCode) -> {
        // On success the cache file is sliced with the slice time onClick already stored.
        if (returnCode == RETURN_CODE_SUCCESS) {
            onFileTrimmed();
        } else {
            progressDialog.dismiss();
            Utils.showToast(context, "Some error occurred, try again :(");
        }
    };

    private void onFileTrimmed() {
        // Uses the sliceTime field, not the argument given to startWork.
        executeCutVideoCommand(sliceTime, true);
    }

    /**
     * Builds one share intent with a stream for each cut piece; FileProvider.getUriForFile uses
     * the package name as authority, so a provider covering the vids directory must be declared
     * under it or the call throws.
     */
    private void uploadSlices(File directory) {
        ShareCompat.IntentBuilder shareIntentBuilder = new ShareCompat.IntentBuilder((Activity) context)
                .setType("video/*");
        File[] files = directory.listFiles();
        // If the directory cannot be listed, the chooser still opens, with no streams attached.
        if (files != null)
            for (File file : files) {
                if (file.getName().contains("cut_video")) {
                    shareIntentBuilder.addStream(FileProvider.getUriForFile(context, context.getPackageName(), file));
                }
            }
        // The same message goes into the text, subject and HTML extras, so targets reading any of
        // them get it.
        shareIntentBuilder.setText("Uploaded using this app: https://play.google.com/store/apps/details?id=com.dalvolix.statusuploader");
        shareIntentBuilder.setSubject("Uploaded using this app: https://play.google.com/store/apps/details?id=com.dalvolix.statusuploader");
        shareIntentBuilder.setHtmlText("Uploaded using this app: https://play.google.com/store/apps/details?id=com.dalvolix.statusuploader");
        Intent shareIntent = shareIntentBuilder.getIntent();

        // The read grant lets the receiving app open the content Uris.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "Choose WhatssApp"));
        AdsUtils.Companion.showHomeScreenInter(context);
    }
}
