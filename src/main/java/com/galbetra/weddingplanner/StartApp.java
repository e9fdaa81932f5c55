package com.galbetra.weddingplanner;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Build;

/**
 * The application: counts visible activities through LifecycleHandler, creates the reminder
 * notification channel and holds the one MediaPlayer that plays the wedding music.
 */
public class StartApp extends Application {
    /**
     * Set before leaving the app for a picker, the camera or system settings, so coming back does
     * not ask for the passcode; PasscodePresenter clears it.
     */
    public static boolean mustBypassPasscodeActivity = false;

    /**
     * One player for the whole process, so the music outlives any activity.
     */
    private MediaPlayer mediaPlayer;

    public static void setMustBypassPasscodeActivity(boolean mustBypass) {
        mustBypassPasscodeActivity = mustBypass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any activity can start, which is why the getter is never null afterwards.
        mediaPlayer = new MediaPlayer();
        // Registered here, before the first activity starts, so that start is counted too.
        registerActivityLifecycleCallbacks(new LifecycleHandler());
        createNotificationChannel();
    }

    /**
     * Never null once the application is created.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so this
            // can run on every start.
            NotificationChannel channel = new NotificationChannel(
                    AppConstants.NOTIFICATION_WEDDING_PLANNER_REMINDER_CHANNEL_ID,
                    "Reminders", NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
