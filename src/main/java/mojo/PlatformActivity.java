/*
 * Android entry activity for the game. It stores itself in `Platform.activity`, picks the SDK
 * implementation and opens a full-screen, untitled, landscape window whose only view is the
 * canvas. It passes key, touch and trackball input to that canvas. It also forwards its lifecycle
 * to the SDK, `ActivityTracker`, billing and Play Games.
 */
package mojo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import net.brinevio.billing.BillingManager;
import net.brinevio.game.PlayGamesAchievements;

public class PlatformActivity extends Activity {
	public static boolean resumed;
	private PlatformCanvas canvas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Platform.activity = this;

		// Must run before any use of `SDK.instance` below.
		SDK.selectImplementation();

		SDK.instance.onStart();

		Window window = getWindow();
		window.setBackgroundDrawable(null);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Android needs window features requested before `setContentView`.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sensor landscape only exists from API level 9. Older devices keep their default
		// orientation.
		if (SDK.sdkVersion >= 9)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		canvas = SDK.instance.createCanvas(this);
		canvas.setupWindow();
		setContentView(canvas);
	}

	@Override
	protected void onResume() {
		SDK.instance.onResume();
		resumed = true;
		PlatformCanvas.hookStatic();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Cleared before the canvas and SDK are told to stop.
		resumed = false;
		canvas.updateLayout();
		SDK.instance.onStop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		canvas.onDestroyRequest();
		BillingManager.dispose();
		PlayGamesAchievements.getInstance().disconnect();
		super.onDestroy();
		// Ends the process after cleanup, so static state such as `Platform.activity` starts fresh
		// on the next launch.
		System.exit(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tracker errors are logged, not thrown, so start and stop always reach their other steps.
		try {
			ActivityTracker.attach(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		try {
			ActivityTracker.detach(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only these two request codes go to Play Games; all others get the default
		// handling.
		if(requestCode == 29442 || requestCode == 29443){
			PlayGamesAchievements.getInstance().onActivityResult(requestCode, resultCode);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Every input event goes to the canvas instead of the normal view dispatch, and the canvas's
	 * result is returned to Android.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return canvas.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return canvas.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		return canvas.dispatchTrackballEvent(event);
	}
}
