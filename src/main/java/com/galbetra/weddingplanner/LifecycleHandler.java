/*
 * Passes each activity's start and stop from the Application lifecycle callbacks to a
 * LifecycleHandlerPresenter built with this handler. A count of active activities is kept here
 * behind a getter and setter. The other callbacks do nothing.
 */
package com.galbetra.weddingplanner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the count of started activities for LifecycleHandlerPresenter, which acts when the app
 * comes to the foreground or leaves it.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * This class never changes the count itself; only setNumActivityActive writes it.
     */
    private int numActivityActive = 0;
    /**
     * Initialised after the count, so the count is already 0 when this handler is passed to the
     * presenter.
     */
    private final LifecycleHandlerPresenter presenter = new LifecycleHandlerPresenter(this);

    public int getNumActivityActive() {
        return numActivityActive;
    }

    public void setNumActivityActive(int numActivityActive) {
        this.numActivityActive = numActivityActive;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        presenter.notifyPresenterOfActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        presenter.notifyPresenterOfActivityStopped(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
