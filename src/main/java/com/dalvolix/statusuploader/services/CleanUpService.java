package com.dalvolix.statusuploader.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dalvolix.statusuploader.Utils;

import java.io.File;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CleanUpService extends IntentService {

    /**
     * The action strings must match between the start helpers and onHandleIntent, or the intent is
     * ignored.
     */
    private static final String ACTION_CLEAN_UP = "com.dalvolix.statusuploader.services.action.CLEAN_UP";
    private static final String ACTION_BAZ = "com.dalvolix.statusuploader.services.action.BAZ";

    private static final String EXTRA_PARAM1 = "com.dalvolix.statusuploader.services.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.dalvolix.statusuploader.services.extra.PARAM2";

    public CleanUpService() {
        super("CleanUpService");
    }

    /**
     * Starts this service to perform action CleanUp with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionCleanUp(Context context, String param1, String param2) {
        Intent intent = new Intent(context, CleanUpService.class);
        intent.setAction(ACTION_CLEAN_UP);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Baz with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionBaz(Context context, String param1, String param2) {
        Intent intent = new Intent(context, CleanUpService.class);
        intent.setAction(ACTION_BAZ);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CLEAN_UP.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                // Both parameters are read but not used.
                handleActionCleanUp(param1, param2);
            } else if (ACTION_BAZ.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                // This path always throws UnsupportedOperationException.
                handleActionBaz(param1, param2);
            }
        }
    }

    private void handleActionCleanUp(String param1, String param2) {
        try {

            // Can return null when external storage is unavailable; the catch below then covers
            // the resulting exception.
            File targetLocation = this.getExternalFilesDir(null);

            // Deletes files one level deep; files in nested subdirectories stay, and a non-empty
            // directory is not removed by delete.
            for (File f : targetLocation.listFiles()) {
                if (f.isDirectory()) {
                    for (File f2 : f.listFiles())
                        f2.delete();
                } else
                    f.delete();
            }
        } catch (Throwable e) {
            // The message is null for exceptions created without one.
            Utils.showToast(this, e.getMessage());
        }

            // The service is not started in the foreground here, and IntentService stops itself
            // once its queue is empty anyway.
            stopForeground(true);
            stopSelf();
    }

    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
