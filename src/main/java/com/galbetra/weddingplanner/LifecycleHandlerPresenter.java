/*
 * Tracks how many activities are started, keeping the count in the LifecycleHandler, and acts only
 * when that count crosses between zero and one. On the first start it begins database sync, shows
 * the passcode screen if enabled, starts background music and cancels the incomplete notification.
 * When the count falls to zero it stops the pull, stops the music and schedules that notification.
 * The two notify methods must be called in pairs, once per activity start and once per stop, or
 * the count drifts.
 */
package com.galbetra.weddingplanner;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galbetra.weddingplanner.activities.PasscodeActivity;
import com.galbetra.weddingplanner.activities.StartActivity;
import com.galbetra.weddingplanner.data_source.LocalDataSource;
import com.galbetra.weddingplanner.data_source.db.DBDataSource;
import com.galbetra.weddingplanner.utils.SLUtils;

import java.io.IOException;
import java.util.Date;

public class LifecycleHandlerPresenter {
    LifecycleHandler lifecycleHandler;

    public LifecycleHandlerPresenter(LifecycleHandler lifecycleHandler) {
        this.lifecycleHandler = lifecycleHandler;
    }

    /**
     * Android runs the next activity's onStart before the previous one's onStop, so moving between
     * screens takes the count from 1 to 2 and back to 1. Only a return from the background, going
     * from 0 to 1, runs the startup steps.
     */
    public void notifyPresenterOfActivityStarted(Activity activity) {
        int numOfActiveActivities = lifecycleHandler.getNumActivityActive() + 1;
        lifecycleHandler.setNumActivityActive(numOfActiveActivities);

        boolean isFirstActivity = checkIfFirstActivity(numOfActiveActivities);
        if (isFirstActivity) {
            startDBPull(activity.getApplicationContext());
            startPasscodeActivityIfNeeded(activity);
            playMusicIfNeeded(activity);
            cancelIncompleteNotification(activity.getApplicationContext());
        }
    }

    /**
     * Going from 1 to 0 means no activity is started, so background work stops. A stop while
     * another activity is still started, e.g. 2 to 1, changes only the count.
     */
    public void notifyPresenterOfActivityStopped(Activity activity) {
        int numOfActiveActivities = lifecycleHandler.getNumActivityActive() - 1;
        lifecycleHandler.setNumActivityActive(numOfActiveActivities);

        boolean appIsInForeground = checkIfAppIsInForground(numOfActiveActivities);
        if (!appIsInForeground) {
            stopDBPull(activity.getApplicationContext());
            stopMusic(activity);
            setIncompleteNotification(activity.getApplicationContext());

        }
    }

    private void cancelIncompleteNotification(Context context) {
        SLUtils.Companion.cancelIncompleteNotification(context);
    }

    /**
     * One Date instance both schedules the notification and is stored as the calculation date, so
     * the two hold the same moment.
     */
    private void setIncompleteNotification(Context context){
        Date date = new Date();
        SLUtils.Companion.setIncompleteNotification(context, date);

        LocalDataSource localDataInstance =  LocalDataSource.Companion.getInstance(context);
        localDataInstance.setIncompleteNotificationCalculationDate(date);
    }

    void stopDBPull(Context applicationContext) {
        DBDataSource dbDataSourceInstance = DBDataSource.getInstance(applicationContext);
        dbDataSourceInstance.stopPull();
    }

    void startDBPull(Context applicationContext) {
        DBDataSource dbInstance = DBDataSource.getInstance(applicationContext);
        dbInstance.startSync();
    }

    void startPasscodeActivityIfNeeded(Activity activity) {
        LocalDataSource instance = LocalDataSource.Companion.getInstance(activity.getApplicationContext());
        boolean passcodeSelection = instance.getPasscodeSelection();
        // PasscodeActivity and StartActivity are excluded, so the passcode screen is never
        // launched on top of itself or the start screen.
        if (passcodeSelection && !(activity instanceof PasscodeActivity) && !(activity instanceof StartActivity)) {
            Intent intent = new Intent(activity.getApplicationContext(), PasscodeActivity.class);
            activity.startActivity(intent);
        }
    }

    void stopMusic(Activity activity) {
        Application application = activity.getApplication();
        if (application instanceof StartApp) {
            MediaPlayer mediaPlayer = ((StartApp) application).getMediaPlayer();
            mediaPlayer.stop();
        }
    }

    void playMusicIfNeeded(Activity activity) {
        LocalDataSource instance = LocalDataSource.Companion.getInstance(activity.getApplicationContext());
        boolean musicIsOn = instance.getIsPlayOnStartOn();
        Uri uri = instance.getSelectedMusicUri();
        Application application = activity.getApplication();

        // Playing needs the setting on, a chosen URI, and the StartApp application that owns the
        // shared MediaPlayer; if any is missing, nothing happens.
        if (musicIsOn && uri != null && application instanceof StartApp) {
            MediaPlayer mediaPlayer = ((StartApp) application).getMediaPlayer();

            try {
                // reset returns the player to the idle state that setDataSource requires, since
                // the player may still hold an earlier source or be stopped from the last trip to
                // the background. prepare is synchronous, so start runs only after loading ends;
                // any caught exception is printed and the music does not play.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(activity.getApplicationContext(), uri);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    boolean checkIfAppIsInForground(int numberOfActiveActivities) {
        return numberOfActiveActivities > 0;
    }

    boolean checkIfFirstActivity(int numOfActiveActivities) {
        return numOfActiveActivities == 1;
    }
}
