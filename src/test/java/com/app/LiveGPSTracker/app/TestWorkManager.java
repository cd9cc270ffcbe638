package com.app.LiveGPSTracker.app;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

/**
 * Robolectric starts no content provider (so not androidx.startup's WorkManager initializer), and
 * WorkManager's singleton outlives a test's application: a fresh one for this test's application.
 */
public class TestWorkManager {

    public static void initialize(Context app) throws Exception {
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }
}
