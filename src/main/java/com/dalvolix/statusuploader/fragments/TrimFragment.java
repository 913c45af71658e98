/*
 * Lets the user pick a video, preview it, choose a start and end on a range seek bar, and cut that
 * span into a new file with FFmpeg. The chooser's result sets the URI and starts playback, and
 * once the player is prepared the seek bar is filled with the video's duration in milliseconds.
 * While trimming is shown, a handler loop keeps playback inside the selected span;
 * setTrimingDisabled and onDestroyView clear it. The prepare button reads both thumbs, builds a
 * stream-copy command, runs it asynchronously and reports the result in a dialog that can share
 * the output.
 */
package com.dalvolix.statusuploader.fragments;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.SeekBarState;
import com.dalvolix.statusuploader.R;
import com.dalvolix.statusuploader.Utils;
import com.ixroria.nixonplayer.ads.AdsUtils;

import java.io.File;

public class TrimFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "UploadFragment";

    /**
     * Request code that onActivityResult matches to recognise the chooser's answer.
     */
    private static final int REQUEST_SELECT_VIDEO = 32;
    private VideoView videoView;
    private Uri selectedVideoUri;
    private Button buttonPrepare;
    private TextView tvSeekStart, tvSeekEnd;
    RangeSeekBar rangeSeekBar;
    View seekContainer;
    private TextView tvSelectedLength;
    private ProgressDialog progressDialog;
    private Context context;
    private String filePath;
    private boolean libraryReady = false;

    /**
     * Keeps the host context for dialogs, toasts and sharing, and builds the progress dialog once
     * so startWork can show and dismiss the same instance.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Preparing");
        progressDialog.setCancelable(false);
        progressDialog.setMessage("This can take upto 30 seconds, depending on your phone's performance");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trim, container, false);
        videoView = view.findViewById(R.id.video_view);
        Button buttonSelect = view.findViewById(R.id.button_select_video);
        buttonPrepare = view.findViewById(R.id.button_prepare);
        tvSeekStart = view.findViewById(R.id.tv_seek_start);
        tvSeekEnd = view.findViewById(R.id.tv_seek_end);
        rangeSeekBar = view.findViewById(R.id.range_seekbar);
        // The thumbnail, the select button and the video view all open the picker, so the user can
        // start from any of them.
        view.findViewById(R.id.iv_thumbnail).setOnClickListener((v) -> {
            pickVideo();
        });
        seekContainer = view.findViewById(R.id.seek_container);
        tvSelectedLength = view.findViewById(R.id.tv_selected_length);

        buttonSelect.setOnClickListener(this);
        buttonPrepare.setOnClickListener(this);
        videoView.setOnClickListener(this);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MediaController mediaController = new MediaController(context);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
    }

    /**
     * ACTION_GET_CONTENT with a video MIME type lets any app that offers videos answer; the chosen
     * URI comes back in onActivityResult under REQUEST_SELECT_VIDEO.
     */
    void pickVideo() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_SELECT_VIDEO);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_select_video:
                pickVideo();
                break;
            // Trimming needs a picked video, so without one this button opens the picker instead.
            case R.id.button_prepare:
                if (selectedVideoUri != null) {
                    startWork();
                } else {
                    pickVideo();
                }
                break;
            case R.id.btn_toggle_triming:
                if (seekContainer.getVisibility() == View.INVISIBLE || seekContainer.getVisibility() == View.GONE) {
                    setTrimingEnabled();
                } else {
                    setTrimingDisabled();
                }
                 break;
            // Tapping the video only opens the picker before a video is chosen; afterwards taps
            // are left to the media controller.
            case R.id.video_view:
                if (selectedVideoUri == null) {
                    pickVideo();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a URI leave the screen
        // unchanged.
        if (requestCode == REQUEST_SELECT_VIDEO && resultCode == Activity.RESULT_OK && data != null) {
            if (data.getData() != null) {
                videoView.setVisibility(View.VISIBLE);
                // getView() can be null here, so any failure while hiding the thumbnail is
                // ignored.
                try {
                    getView().findViewById(R.id.iv_thumbnail).setVisibility(View.INVISIBLE);
                } catch (Throwable e) {

                }
                selectedVideoUri = data.getData();
                buttonPrepare.setVisibility(View.VISIBLE);
                videoView.setVideoURI(selectedVideoUri);
                videoView.start();
                // The duration is only known once the player is prepared, so the seek bar is set
                // up here; disabling first stops any old loop and resets the range before it is
                // enabled again.
                videoView.setOnPreparedListener((mp) -> {
                    setTrimingDisabled();
                    setTrimingEnabled();
                });
            }
        }
    }

    /**
     * Stops the playback loop, hides the trim controls and resets the bar to the whole video; a
     * failure while resetting the bar is ignored.
     */
    private void setTrimingDisabled() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        seekContainer.setVisibility(View.GONE);
        tvSelectedLength.setVisibility(View.GONE);
        try {
            rangeSeekBar.setRange(0, videoView.getDuration());
            rangeSeekBar.setProgress(0, videoView.getDuration());
        } catch (Throwable e) {

        }
    }

    /**
     * Shows the trim controls with both thumbs at the ends, so the first selection is the whole
     * video, and starts the loop that keeps playback inside the span.
     */
    private void setTrimingEnabled() {
        tvSelectedLength.setVisibility(View.VISIBLE);
        seekContainer.setVisibility(View.VISIBLE);
        rangeSeekBar.setRange(0, videoView.getDuration());
        rangeSeekBar.setProgress(0, videoView.getDuration());
        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                tvSeekStart.setText(Utils.formatMillis((long) leftValue));
                tvSeekEnd.setText(Utils.formatMillis((long) rightValue));
                tvSelectedLength.setText("Selected: " + Utils.formatMillis((long) (rightValue - leftValue)));
                // Playback only jumps forward: moving the start to 5000 while playing at 2000
                // seeks to 5000, while moving it back leaves the position alone.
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

        // Reusing one handler and clearing its queue first means repeated calls never leave two
        // loops running.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            handler = new Handler();
        }

        // Loops playback back to the selected start once it passes the selected end
        seekRunnable = () -> {
            SeekBarState[] seekStates = rangeSeekBar.getRangeSeekBarState();
            if (videoView.getCurrentPosition() >= seekStates[1].value) {
                videoView.seekTo((int) seekStates[0].value);
            }
            // Reposts itself every second until handler callbacks are removed, at the latest when
            // the view is destroyed.
            handler.postDelayed(seekRunnable, 1000);
        };
        handler.postDelayed(seekRunnable, 1000);
    }

    /**
     * Shared by setTrimingEnabled, setTrimingDisabled and onDestroyView; handler stays null until
     * trimming is first enabled.
     */
    Runnable seekRunnable;
    Handler handler;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the playback loop, which would otherwise keep reposting itself after the views are
        // gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    static final long TRIM_EXECUTION_ID = 333;

    void log(String msg) {
        Log.d(TAG, "log: " + msg);
    }


    /**
     * Pauses playback, then turns the two thumb values, in milliseconds, into an FFmpeg cut
     * written to a new file in the public Movies folder.
     */
    private void startWork() {
        videoView.pause();
        SeekBarState[] seekBarStates = rangeSeekBar.getRangeSeekBarState();
        final long seekStartTime = (long) seekBarStates[0].value;
        final long seekEndTime = (long) seekBarStates[1].value;
        final long length = seekEndTime - seekStartTime;
        // Equal thumbs, for example 3000 and 3000, give a length of 0 and are refused before the
        // progress dialog appears.
        if (length <= 0) {
            Utils.showToast(context, "You must select length longer than 0");
            return;
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
        String path = Utils.getPath(context, selectedVideoUri);
        // A path with no dot gives index -1, substring throws and ".mp4" is kept; "/x/clip.mkv"
        // yields ".mkv", so the copy keeps the source container.
        int index = path.lastIndexOf(".");
        String ext = ".mp4";
        try {
            ext = path.substring(index);
        } catch (Throwable e) {
        }
        // The current time in milliseconds keeps names apart, so earlier trims are not replaced.
        String fileName = "Trim_" + System.currentTimeMillis() + ext;
        trimmedFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName);
        String outputName = trimmedFile.getAbsolutePath();
        // Times are seconds with their fractions; a 1500 to 4900 ms selection becomes -ss 1.5 and
        // -t 3.4. Placing -ss before -i seeks the input, and stream copy cuts at keyframes, so
        // edges may shift.
        String cmd[] = {
                "-ss", "" + (seekStartTime / 1000.0),
                "-y",
                "-i",
                path,
                "-t",
                "" + (length / 1000.0),
                "-codec",
                "copy",
                "-map",
                "0",
                "-preset",
                "ultrafast",
                outputName
        };
        // The callback reports only success or failure; both paths dismiss the progress dialog
        // before showing a message.
        FFmpeg.executeAsync(cmd, (executionId, returnCode) -> {
            if (returnCode == RETURN_CODE_SUCCESS) {
                progressDialog.dismiss();
                if (trimmedFile != null) {
                    showMessage("Video trimmed", "Saved at:\n", trimmedFile);
                } else {
                    showMessage("Error", "Some error occurred, try again :(");
                }
            } else {
                progressDialog.dismiss();
                showMessage("Error", "Some error occurred, try again :(");
            }
        });
    }

    /**
     * Set by startWork just before the command runs and read by its callback, so it names the
     * latest output.
     */
    File trimmedFile;

    /**
     * The message is msg followed by the file's absolute path. Share wraps the file in a
     * FileProvider URI whose authority is the package name and grants read access to the receiving
     * app; the cast assumes the host context is an Activity. The interstitial is requested right
     * after the dialog is shown.
     */
    void showMessage(String title, String msg, File file) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg + file.getAbsolutePath())
                .setCancelable(false)
                .setPositiveButton("Share", (dialog, which) -> {
                    ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder((Activity) context)
                            .setType("video/*");
                    builder.addStream(FileProvider.getUriForFile(context, context.getPackageName(), file));
                    builder.setText("Uploaded using this app: https://play.google.com/store/apps/details?id=com.dalvolix.statusuploader");
                    Intent intent = builder.getIntent();
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, "Share via..."));
                })
                .setNegativeButton("Done", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create().show();
        AdsUtils.Companion.showHomeScreenInter(context);
    }

    /**
     * Plain message dialog that only the Ok button can close.
     */
    void showMessage(String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create().show();
    }
}
