/*
 * Robolectric tests drive MainActivity through launch, cartridge import and destroy, then check
 * what it leaves in its files directory. Each check builds a fresh activity. The import helper
 * answers the picker request made at launch, waits for the import thread, then drains the main
 * looper. A failed import must finish the activity and leave only the copied assets folder behind.
 */
package org.caldelor.jfgxr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchCopiesTheFontAndAsksOnceForTheCartridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[]{"menu.bdf", "FONT-LICENSE.txt"})
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/xr", name)),
                    Files.readAllBytes(Paths.get(activity.getFilesDir() + "/assets/xr", name)));
        // The picker is requested here because the ROM file does not exist yet on this first
        // launch.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", pick.getType());
        assertTrue(pick.getStringExtra(Intent.EXTRA_TITLE).endsWith(".z64 (your US dump)"));
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download"),
                pick.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        File rom = new File(activity.getFilesDir(), "baserom.us.z64");
        // The game arguments name the ROM path even before the file exists.
        assertArrayEquals(new String[]{"--rom", rom.getAbsolutePath()}, activity.getArguments());

        // An empty file is enough to skip the picker, so launch checks only that the file is
        // present.
        assertTrue(rom.createNewFile());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }

    @Test public void importEndsTheActivityWithoutAMatchingCartridge() throws Exception {
        File pick = File.createTempFile("pick", null);
        pick.deleteOnExit();
        Intent data = new Intent().setData(Uri.fromFile(pick));
        assertImportFails(Activity.RESULT_CANCELED, data);
        assertImportFails(Activity.RESULT_OK, null);
        // 32 << 20 is 33554432 bytes; zero-filled picks of that size and of one byte more must
        // both be rejected.
        for (long size : new long[]{32 << 20, (32 << 20) + 1}) {
            try (RandomAccessFile file = new RandomAccessFile(pick, "rw")) { file.setLength(size); }
            assertImportFails(Activity.RESULT_OK, data);
        }
    }

    private void assertImportFails(int result, Intent data) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
        // Joining the thread named "ROM import" makes sure the off-main-thread work has ended
        // before the looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("ROM import")) thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A listing of only "assets" shows that no partial ROM was kept.
        assertArrayEquals(new String[]{"assets"}, activity.getFilesDir().list());
    }

    @Test public void destroyKillsTheProcess() {
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
