/*
 * Plants a hot library, libDKB-arm64.so under files/0/Resources/native, and checks what
 * DkbHotLib.load does with it by reading the DkbHotLib log tag and looking for an app_hotlib
 * directory in the app data directory. setUp runs before each test, so each test starts with the
 * native directory present and arm64-v8a as the only 64-bit ABI.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DkbHotLibTest
{
    private Context context;
    private File hot;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        hot = new File(context.getFilesDir(), "0/Resources/native/libDKB-arm64.so");
        hot.getParentFile().mkdirs();
        // hotLibSkippedBeforeCheck later puts x86_64 ahead of arm64-v8a to test a different first
        // ABI.
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
    }

    @Test
    public void badSignatureFallsBackToPackedLibrary() throws Exception
    {
        Files.write(hot.toPath(), new byte[] {1, 2, 3});
        Files.write(new File(hot.getPath() + ".sig").toPath(), new byte[] {4, 5, 6});

        DkbHotLib.load(context, "DKB");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DkbHotLib");
        assertEquals(1, logs.size());
        // The message is compared verbatim, so rewording it in DkbHotLib breaks this test.
        assertEquals("sai chữ ký, dùng lib trong APK", logs.get(0).msg);
        assertFalse(hotlibDir().exists());
    }

    @Test
    public void hotLibSkippedBeforeCheck() throws Exception
    {
        // No .sig beside the .so.
        Files.write(hot.toPath(), new byte[] {1, 2, 3});
        DkbHotLib.load(context, "DKB");

        // A device whose first 64-bit ABI is not arm64-v8a.
        Files.write(new File(hot.getPath() + ".sig").toPath(), new byte[] {4, 5, 6});
        ShadowBuild.setSupported64BitAbis(new String[] {"x86_64", "arm64-v8a"});
        DkbHotLib.load(context, "DKB");

        // Neither load logs anything, so both cases end before the signature check whose failure
        // logs in the other test.
        assertTrue(ShadowLog.getLogsForTag("DkbHotLib").isEmpty());
        assertFalse(hotlibDir().exists());
    }

    private File hotlibDir()
    {
        return new File(context.getFilesDir().getParentFile(), "app_hotlib");
    }
}
