/*
 * Re-applies the stored padding percentages through JavaProxy whenever this receiver gets a
 * broadcast, whatever its action.
 */
package tv.tvip.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HdmiSwitchReceiver extends BroadcastReceiver {
    public static String TAG = "HdmiSwitchReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        JavaProxy.setAndroidPadding(JavaProxy.androidPaddingPercentX, JavaProxy.androidPaddingPercentY);
    }

}
