/*
 * The start: runs the app under Robolectric as a device would (the application from the manifest,
 * then the main activity through its lifecycle) and prints what the screen holds. Host part only;
 * run with: mvn -q test -Dtest=AppStart
 */
package tv.tvip.stubs;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.tvip.app.TvipNativeActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        ActivityController<TvipNativeActivity> controller = Robolectric.buildActivity(TvipNativeActivity.class);
        controller.create().start().resume().visible();
        System.out.println("Screen of " + controller.get().getClass().getName() + ":");
        print(controller.get().findViewById(android.R.id.content), "  ");
        controller.pause().stop().destroy();
        System.out.println("Activity destroyed");
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + " " + visibility);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
