// Stand-in for SDL2's Java layer, which no registry serves: it loads no native library and only
// logs the libraries and the arguments that it would hand to the game.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    protected String[] getLibraries() { return new String[0]; }
    protected String[] getArguments() { return new String[0]; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Log.i("SDL", "Would load " + String.join(" ", getLibraries()) + ", run " + String.join(" ", getArguments()));
    }
}
