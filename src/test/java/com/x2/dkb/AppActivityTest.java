/*
 * Starts AppActivity under Robolectric, then checks that libDKB.so is mapped into the test process
 * and that no app_hotlib directory was created in the app data directory.
 */
package com.x2.dkb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    @Test
    public void startLoadsPackedLibrary() throws Exception
    {
        // An UnsatisfiedLinkError from System.loadLibrary("DKB") would fail the setup.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertNotNull(activity);
        // Each test class runs in a JVM of its own, so only the start can have mapped it.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains("libDKB.so"));
        // The parent of getFilesDir is the app data directory, so app_hotlib is looked for beside
        // files rather than inside it.
        File data = activity.getFilesDir().getParentFile();
        assertFalse(new File(data, "app_hotlib").exists());
    }
}
