/*
 * Runs the native TV application inside a NativeActivity, and loads its shared libraries when the
 * class loads, before any instance exists. Behaviour splits on JavaProxy.isTvipStb(): on other
 * devices it shows a layout with a player surface and a boot image, and registers itself with
 * JavaProxy so that the end of loading hides the boot image; on the set-top box it keeps the
 * window transparent. Between onStart and onStop it holds audio focus and reports package changes
 * through TvipStbJni. In launcher mode, new intents become synthetic Home or Power key presses.
 */
package tv.tvip.app;

import android.app.Instrumentation;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.Constructor;

import tv.tvip.jni.TvipStbJni;

public class TvipNativeActivity extends NativeActivity implements AudioManager.OnAudioFocusChangeListener, JavaProxy.OnAppLoadingCompleteListener{

	static {
		// Libraries load in this fixed order, and sysutils loads only on the set-top box.
		System.loadLibrary ("gnustl_shared");

		if (JavaProxy.isTvipStb()){
			System.loadLibrary ("sysutils");
		}
		System.loadLibrary("tvipstb");
		System.loadLibrary("tvip");
		System.loadLibrary("tvipapp");

		Log.d("Tvip", "Loaded");
	}
	
	private final static String TAG = "TVIP";
	
	private final BroadcastReceiver mApplicationsReceiver = new ApplicationsIntentReceiver();
	
	private ImageView mBootImage;
	
	/**
	 * Set by the constructor, so the most recently constructed activity wins; onDestroy does not
	 * clear it.
	 */
	private static TvipNativeActivity _instance;
	
	/**
	 * Stays null on the set-top box, or when the reflective construction in onCreate fails.
	 */
	private Object mMediaPlayerController;
	
	boolean mAppLoadingCompleted = false;
	
	public static TvipNativeActivity getInstance(){
		return _instance;
	}
	
	public TvipNativeActivity() {
        super();
        _instance = this;
        mMediaPlayerController = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Passing null instead of savedInstanceState makes the activity start without any saved
		// state.
		super.onCreate(null);
				
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		if (!JavaProxy.isTvipStb()){
			// Releases the window surface from NativeActivity so the content view set next can
			// draw normally.
			getWindow().takeSurface( null );
	        setContentView(R.layout.activity_main);
	        SurfaceView playerSurface = findViewById(R.id.playerSurface);
	        
            // The player controller is optional and only used when its class is present
            try {
	            // Any failure, such as the class being absent, is swallowed and leaves the
	            // controller null.
	            Class<?> controllerClass = Class.forName("tv.tvip.libtvip.MediaPlayerController");
				Constructor<?> ctorController = controllerClass.getDeclaredConstructor(SurfaceView.class);
				mMediaPlayerController = ctorController.newInstance(playerSurface);
			} catch (Exception e) {
	        }
            
	        JavaProxy.mediaPlayerActivity = this;
	        // Cleared again in onAppLoadingComplete, so the callback runs at most once per
	        // registration.
	        JavaProxy.loadingCompleteListener = this;	        	        
	        mBootImage = findViewById(R.id.bootImage);
		}
		else{
			getWindow().setFormat(PixelFormat.TRANSPARENT);
		}		
    }
		
	@Override
    public void onStart(){
        super.onStart();
        if (JavaProxy.isTvipStb()){
        	getWindow().setFormat(PixelFormat.TRANSPARENT);
        }
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Re-applied on every start, hiding the status and navigation bars while the layout
			// still fills the screen.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Unregistered in onStop.
        registerReceiver(mApplicationsReceiver, filter);
        
    	AudioManager aman = (AudioManager) getSystemService(AUDIO_SERVICE);
    	// A refused request is only logged, and startup continues.
    	int res = aman.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
    	  	        AudioManager.AUDIOFOCUS_GAIN);
        if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
        	Log.e(TAG, "Can't get AudioFocus " + res);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so the receiver is live only while the activity
		// is started.
		unregisterReceiver(mApplicationsReceiver);
		try{
		  AudioManager aman = (AudioManager) getSystemService(AUDIO_SERVICE);
		  aman.abandonAudioFocus(this);
		}catch(Exception ex){
			ex.printStackTrace();
		}		
	}
	
	@Override
    public void onDestroy(){
		super.onDestroy();
		// Only this reference is cleared; loadingCompleteListener stays set if loading never
		// completed.
		JavaProxy.mediaPlayerActivity = null;        		
	}
	
	@Override
    protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);		
		if (JavaProxy.isLauncherMode){			
			// The key events are sent from a background task because sendKeyDownUpSync waits until
			// each event is handled.
			final Instrumentation inst = new Instrumentation();
			if (JavaProxy.isTvipStb()){			
				int keyCode;
				// Only the presence of the extra is checked; its value is ignored.
				if (intent.hasExtra("tvip_power")){
					Log.d(TAG, "TVIP Power pressed TvipNativeActivity");
					keyCode = KeyEvent.KEYCODE_POWER;
				}
				else{
					Log.d(TAG, "TVIP Home pressed TvipNativeActivity");
					keyCode = KeyEvent.KEYCODE_MOVE_HOME;
				}
				new AsyncTask<Boolean, Boolean, Boolean>() {
			        @Override
			        protected Boolean doInBackground(Boolean... params) {
			            inst.sendKeyDownUpSync(keyCode);
			            return null;
			        }
			    }.execute(true);
			}
			else{
				Log.d(TAG, "Initiate Home:");
				new AsyncTask<Boolean, Boolean, Boolean>() {
			        @Override
			        protected Boolean doInBackground(Boolean... params) {
			        	inst.sendKeyDownUpSync(KeyEvent.KEYCODE_MOVE_HOME);
			            return null;
			        }
			    }.execute(true);
			}
		}
	}

	private class ApplicationsIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every add, remove or change triggers the same event, and no package name is passed
            // on.
            TvipStbJni.sendAppsUpdatedEvent();
        }
    }
	
	@Override
	public void onAppLoadingComplete(){
		mAppLoadingCompleted = true;
        JavaProxy.loadingCompleteListener = null;        
        if (mBootImage != null){        
        	// Hiding is posted to the view's thread rather than done in this callback.
        	mBootImage.post(
        		new Runnable(){
					@Override
					public void run() {
						mBootImage.setVisibility(ImageView.INVISIBLE);
					}
        		}
        	);
        }
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {}
}
