/*
 * Marks the application's scan flag as done when the broadcast arrives; nothing here clears it.
 */
package tv.tvip.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiScanReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		TvipApplication.getInstance().WIFI_SCAN_COMPLETED = true;
	}
}
