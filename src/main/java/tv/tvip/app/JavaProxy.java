package tv.tvip.app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Java side of the native core: the state and calls it shares with the activity, the application
 * and the receivers.
 */
public class JavaProxy {

	private static final String TAG = "JavaProxy";

	public interface OnAppLoadingCompleteListener {
		void onAppLoadingComplete();
	}

	public static Activity mediaPlayerActivity;
	public static OnAppLoadingCompleteListener loadingCompleteListener;
	public static boolean isLauncherMode = false;
	public static int androidPaddingPercentX = 0;
	public static int androidPaddingPercentY = 0;

	/**
	 * Needs no Context, so static blocks can call it before any component exists.
	 */
	public static boolean isTvipStb() {
		return "TVIP".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * Copies the APK's "resources" assets into the files directory, where the core reads them on
	 * a set-top box.
	 */
	public static void installResources() {
		installAssets("resources");
	}

	/**
	 * Copies the APK's "provisioning" assets into the files directory, where the core reads them
	 * on other devices.
	 */
	public static void installProvisioning() {
		installAssets("provisioning");
	}

	/**
	 * Pads the main activity's content by the given percentages of its width and height, on each
	 * side. The values are kept, so an HDMI switch can apply them again.
	 */
	public static void setAndroidPadding(final int percentX, final int percentY) {
		androidPaddingPercentX = percentX;
		androidPaddingPercentY = percentY;
		final Activity activity = mediaPlayerActivity;
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View content = activity.findViewById(android.R.id.content);
				int x = content.getWidth() * percentX / 100;
				int y = content.getHeight() * percentY / 100;
				content.setPadding(x, y, x, y);
			}
		});
	}

	private static void installAssets(String folder) {
		TvipApplication app = TvipApplication.getInstance();
		try {
			copyAssets(app.getAssets(), folder, new File(app.getFilesDir(), folder));
		} catch (IOException e) {
			Log.e(TAG, "Can't install " + folder, e);
		}
	}

	// An asset path that lists entries is a folder; any other is a file.
	private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
		target.mkdirs();
		for (String name : assets.list(path)) {
			String child = path + "/" + name;
			File childTarget = new File(target, name);
			if (assets.list(child).length > 0) {
				copyAssets(assets, child, childTarget);
				continue;
			}
			try (InputStream in = assets.open(child); OutputStream out = new FileOutputStream(childTarget)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			}
		}
	}
}
