/*
 * Builds a player by name for JavaMediaPlayer from the implementation classes that can be loaded
 * at run time. The classes are looked up by reflection, so any of them may be absent. The map
 * keeps insertion order, and that order sets the default.
 */
package tv.tvip.libtvip;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaPlayerFactory {

    public static final String TAG = "MediaPlayerFactory";

    public static IAndroidMediaPlayer createMediaPlayer(String type, Context ctx) {
        IAndroidMediaPlayer player = null;
        Class<?> playerClass;

        LinkedHashMap<String, Class<?>> players = new LinkedHashMap<>();

        // ExoPlayer is offered only from API 19 (KitKat) up; when present, it is first and so the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                players.put("exoplayer", Class.forName("tv.tvip.libtvip.ExoPlayer2MediaPlayer"));
                Log.i(TAG, "Has Exo2 player");
            } catch (ClassNotFoundException e) {

            }
        }
        try {
            players.put("mediaplayer", Class.forName("tv.tvip.libtvip.AndroidSystemMediaPlayer"));
            Log.i(TAG, "Has Android player");
        } catch (ClassNotFoundException e) {

        }
        try {
            players.put("libvlc", Class.forName("tv.tvip.libtvip.LibvlcMediaPlayer"));
            Log.i(TAG, "Has VLC player");
        } catch (ClassNotFoundException e) {

        }
        try {
            players.put("ijk", Class.forName("tv.tvip.libtvip.IjkPlayerMediaPlayer"));
            Log.i(TAG, "Has IJK player");
        } catch (ClassNotFoundException e) {

        }
        playerClass = players.get(type);
        // An unknown or null type falls back to the first loaded class; e.g. "foo" on an API 21
        // device with all four classes present gets exoplayer. If no class loaded, next() throws
        // NoSuchElementException.
        if (playerClass == null) {
            Map.Entry<String, Class<?>> next = players.entrySet().iterator().next();
            type = next.getKey();
            Log.i(TAG, "Requested player not found. Using default:" + type);
            playerClass = next.getValue();
        }

        Log.i(TAG, "Creating player: " + type);

        try {
            // The class needs a constructor taking a Context. Any failure is logged and null is
            // returned, which JavaMediaPlayer treats as having no player.
            player = (IAndroidMediaPlayer) playerClass.getDeclaredConstructor(Context.class).newInstance(ctx);
        } catch (Exception e) {
            Log.e(TAG, "Failed to instantate player for type: " + type);
        }

        return player;
    }
}
