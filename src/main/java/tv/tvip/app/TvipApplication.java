/*
 * Keeps a static reference to the running application for getInstance, which returns null before
 * onCreate. At start it installs resources when JavaProxy.isTvipStb() is true, and provisioning
 * otherwise.
 */
package tv.tvip.app;

import android.app.Application;

public class TvipApplication extends Application {

	public boolean WIFI_SCAN_COMPLETED = false;

	public static TvipApplication getInstance() {
		return _instance;
	}

	private static final String TAG = "Tvip";
	private static TvipApplication _instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;

		if (JavaProxy.isTvipStb()) JavaProxy.installResources();
		else JavaProxy.installProvisioning();
	}

}
