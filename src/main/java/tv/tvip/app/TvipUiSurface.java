/*
 * Provides a translucent surface drawn above the window's other content, and passes its Surface to
 * TvipStbJni when created and tells it again when destroyed.
 */
package tv.tvip.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.tvip.jni.TvipStbJni;

public class TvipUiSurface extends SurfaceView implements SurfaceHolder.Callback{

    public TvipUiSurface(Context context) {
        super(context);
		init();
    }

	public TvipUiSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();
    }

    public TvipUiSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init();
    }
    
	private static final String TAG = "UISurface";

	void init (){
		// Being on top and translucent lets this surface overlay whatever draws beneath it.
		setZOrderOnTop(true);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "Surface Created");
		TvipStbJni.uiSurfaceCreated(holder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
						int height) {
		// Size and format changes are only logged and not passed to native code.
		Log.d(TAG, "Surface Changed");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "Surface Destroyed");
		TvipStbJni.uiSurfaceDestroyed();
	}
}
