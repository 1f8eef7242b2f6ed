/*
 * Runs the native game through SDL after copying bundled menu assets into app storage and
 * preparing the native side. When no cartridge image is stored yet, it asks the user to pick one
 * and imports it on a background thread. The picked file is streamed to a temporary file while
 * being hashed, and is renamed into the --rom path only if it passes the size and hash checks.
 * Each failure path calls the native exit hook and finishes the activity.
 */
package org.caldelor.jfgxr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.libsdl.app.SDLActivity;

public final class MainActivity extends SDLActivity {
    /**
     * Lets onActivityResult tell the picker's result apart from other requests.
     */
    private static final int PICK_ROM = 44;
    /**
     * Lowercase hex digest, compared with the string built in the same form from the imported
     * bytes.
     */
    private static final String ROM_SHA1 = "493ced9008dbe932d6e91179b68e8630cf23a023";

    private static native void nativePrepare(Activity activity, String dataPath);
    private static native void nativeExit();

    /**
     * SDLActivity loads these in order, so the C++ runtime and SDL load before the game library.
     */
    @Override protected String[] getLibraries() {
        return new String[]{"c++_shared", "SDL2", "openxr_loader", "JetForceGeminiRecompiled"};
    }
    @Override protected String[] getArguments() {
        // Always names the final imported path, whether or not the import has happened yet.
        return new String[]{"--rom", new File(getFilesDir(), "baserom.us.z64").getAbsolutePath()};
    }

    private void copyAsset(String name) throws Exception {
        // Keeps the asset's relative path under files/assets and overwrites any earlier copy.
        File out = new File(getFilesDir(), "assets/" + name);
        out.getParentFile().mkdirs();
        try (InputStream in = getAssets().open(name); FileOutputStream stream = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536]; int count;
            while ((count = in.read(buffer)) > 0) stream.write(buffer, 0, count);
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            copyAsset("xr/menu.bdf");
            copyAsset("xr/FONT-LICENSE.txt");
            nativePrepare(this, getFilesDir().getAbsolutePath());
            // The picker opens only on launches where no cartridge has been stored.
            if (!new File(getFilesDir(), "baserom.us.z64").isFile()) {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download"));
                pick.putExtra(Intent.EXTRA_TITLE, "Downloads: select JetForceGemini.z64 (your US dump)");
                startActivityForResult(pick, PICK_ROM);
            }
        } catch (Exception error) {
            Log.e("JFGXR", "Cannot prepare game data", error);
            nativeExit();
            finish();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_ROM) return;
        if (result != RESULT_OK || data == null) {
            nativeExit();
            finish();
            return;
        }
        new Thread(() -> {
            File output = new File(getFilesDir(), "baserom.importing");
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                long size = 0;
                try (InputStream input = getContentResolver().openInputStream(data.getData());
                     FileOutputStream stream = new FileOutputStream(output)) {
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) > 0) {
                        size += count;
                        // Checked on each chunk, so an oversized file is rejected as soon as it
                        // passes 32 MiB.
                        if (size > 32 * 1024 * 1024) throw new Exception("Cartridge exceeds 32 MiB");
                        digest.update(buffer, 0, count);
                        stream.write(buffer, 0, count);
                    }
                }
                // Only the exact, unmodified US cartridge image is accepted
                StringBuilder hash = new StringBuilder();
                // Masking stops negative bytes from sign-extending, so each byte gives two hex
                // digits; for example, -1 becomes ff.
                for (byte value : digest.digest()) hash.append(String.format("%02x", value & 0xff));
                if (size != 32 * 1024 * 1024 || !ROM_SHA1.equals(hash.toString()))
                    throw new Exception("Expected the unmodified US big-endian .z64 cartridge dump");
                // Because of the temporary name, the final path only ever receives a checked
                // image.
                if (!output.renameTo(new File(getFilesDir(), "baserom.us.z64"))) throw new Exception("Cannot store imported cartridge");
            } catch (Exception error) {
                // Deletes the partial or rejected copy.
                output.delete();
                Log.e("JFGXR", "ROM import failed", error);
                // Finishing is posted to the UI thread from the import thread.
                runOnUiThread(() -> {
                    nativeExit();
                    finish();
                });
            }
        }, "ROM import").start();
    }

    /**
     * Ends the process after teardown, so a later launch starts with freshly loaded native
     * libraries.
     */
    @Override protected void onDestroy() { nativeExit(); super.onDestroy(); Process.killProcess(Process.myPid()); }
}
