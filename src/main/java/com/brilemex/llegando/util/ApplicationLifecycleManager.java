package com.brilemex.llegando.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the app, so LocationService can tell whether a screen is
 * visible before it posts the arrival notification.
 */
public class ApplicationLifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static Application registeredApplication;
    private static int startedActivities = 0;

    /**
     * Called from every BaseActivity.onCreate; only the first call for an Application registers,
     * so each start and stop is counted once.
     */
    public static void register(Application application) {
        if (registeredApplication != application) {
            registeredApplication = application;
            startedActivities = 0;
            application.registerActivityLifecycleCallbacks(new ApplicationLifecycleManager());
        }
    }

    public static boolean isAppInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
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
