/*
 * Checks that the androidx-startup provider initialises WorkManager and that the opened
 * MainActivity's bridge holds the BackgroundFlush plugin.
 */
package com.brilalix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPluginAndInitialisesWorkManager() {
        WorkManagerImpl.setDelegate(null); // drops another test's WorkManager
        // Running the startup provider under the app's authority is the step expected to
        // initialise WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brilalix.app.androidx-startup");
        assertTrue(WorkManager.isInitialized());
        assertNotNull(AppLauncher.open().get().getBridge().getPlugin("BackgroundFlush"));
    }
}
