package tv.tvip;

import static org.junit.Assert.*;

import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.tvip.app.R;
import tv.tvip.app.TvipNativeActivity;
import tv.tvip.app.TvipUiSurface;
import tv.tvip.libtvip.MediaPlayerStatus;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void appStartsWithPlayerAndUiSurfacesUnderTheBootImage() {
        TvipNativeActivity activity = Robolectric.buildActivity(TvipNativeActivity.class).create().start().get();
        SurfaceView player = activity.findViewById(R.id.playerSurface);
        assertTrue(activity.findViewById(R.id.uiSurface) instanceof TvipUiSurface);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bootImage).getVisibility());
        // the MediaPlayerController built on the player surface shares it once it is created
        shadowOf(player).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(player.getHolder()));
        assertSame(player, MediaPlayerStatus.mCurrentSurfaceView);
    }
}
