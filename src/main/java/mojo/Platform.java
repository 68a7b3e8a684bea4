/*
 * Holds the state the engine shares, all static. activity, canvas and listener are assigned from
 * outside before init runs; init then reads the assets and sets up GlRenderer, ImageLoader,
 * Resources2 and the configuration flags. Other threads reach the render thread through queueTask
 * and runPendingTasks. collectReferences releases the GL resources of garbage-collected owners
 * there. The rest are thin wrappers over Android and Java calls, many of which log the error or
 * return null or 0 instead of throwing.
 */
package mojo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import net.brinevio.billing.BillingManager;
import net.brinevio.game.Achievements;
import net.brinevio.game.AsyncTask;
import net.brinevio.game.HttpRequest;
import net.brinevio.game.HttpResponse;
import net.brinevio.game.PlayGamesAchievements;
import net.brinevio.game.Transfer;

/**
 * The engine's static link to Android: the activity, canvas and game, the task queue run on the
 * render thread, assets, images, sounds, volumes, save files, device facts and the factories of
 * the platform services.
 */
public final class Platform
{
	private static final String TAG = "mojo";

	/**
	 * Nothing in this class assigns activity, canvas or listener, so they must be set before init
	 * and before every call that reads them.
	 */
	public static Activity activity;
	public static PlatformCanvas canvas;
	public static GameScreen listener;
	/**
	 * Set by init; loadAsset and createSound read it, so they need init to have run.
	 */
	public static AssetManager assets;
	public static String apkPath;

	/** Channel 0 (music) and channel 1 (sounds), 0 to 100. */
	public static int musicVolume = 100;
	public static int soundVolume = 100;

	/**
	 * Built by setConfiguration and tested by hasFlag; it stays 0 until init calls
	 * setConfiguration.
	 */
	private static int configFlags;

	private Platform() {}

	// ---- lifecycle ----

	/**
	 * Runs once on the render thread with the GL context current, before the game's own init.
	 */
	public static void init()
	{
		assets = activity.getAssets();
		apkPath = activity.getApplicationInfo().sourceDir;
		new GlRenderer().init();
		ImageLoader.nativeInit();
		Resources2.loadTable();
		Resources2.initLanguage();
		// The configuration is read once here; later changes reach configFlags only when
		// setConfiguration is called again.
		setConfiguration(activity.getResources().getConfiguration());
	}

	private static final ArrayList<BaseObject> tasks = new ArrayList<BaseObject>();

	/** May be called from any thread; the task runs on the render thread at the next frame. */
	public static void queueTask(BaseObject task)
	{
		synchronized (tasks)
		{
			tasks.add(task);
		}
	}

	/** Runs the tasks queued so far in order; tasks queued while they run wait for the next frame. */
	public static void runPendingTasks()
	{
		BaseObject[] run;
		synchronized (tasks)
		{
			if (tasks.isEmpty())
				return;
			// The queue is copied and cleared under the lock and the tasks run outside it. A task
			// can therefore call queueTask without blocking, and a slow task never holds up other
			// threads. If a task throws, the exception leaves this method and the later tasks of
			// this batch do not run, because they are already off the queue.
			run = tasks.toArray(new BaseObject[tasks.size()]);
			tasks.clear();
		}
		for (int i = 0; i < run.length; i++)
			run[i].run();
	}

	/** Asks the canvas to end the game after this frame. */
	public static void requestExit()
	{
		canvas.requestExit();
	}

	/** Bits: 1 hard keyboard, 2 dpad or trackball, 4 touch screen, 8 hard keyboard hidden. */
	public static void setConfiguration(Configuration config)
	{
		// Example: a finger touch screen with a hidden hard QWERTY keyboard and no dpad gives 1 |
		// 4 | 8 = 13.
		int flags = 0;
		if (config.keyboard == Configuration.KEYBOARD_QWERTY || config.keyboard == Configuration.KEYBOARD_12KEY)
			flags |= 1;
		if (config.navigation == Configuration.NAVIGATION_DPAD || config.navigation == Configuration.NAVIGATION_TRACKBALL)
			flags |= 2;
		if (config.touchscreen == Configuration.TOUCHSCREEN_FINGER)
			flags |= 4;
		if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
			flags |= 8;
		configFlags = flags;
	}

	public static boolean hasFlag(int mask)
	{
		// True when any bit of mask is set, so hasFlag(1 | 2) asks for a keyboard or a dpad, not
		// both.
		return (configFlags & mask) != 0;
	}

	/** The in-game text dialog shows: bring up the soft keyboard for the canvas. */
	public static void showSoftKeyboard()
	{
		setSoftInput(true);
	}

	/** The in-game text dialog hides: put the soft keyboard away. */
	public static void hideSoftKeyboard()
	{
		setSoftInput(false);
	}

	private static void setSoftInput(final boolean show)
	{
		// Copied to a local so the posted task uses the canvas current at the time of the call;
		// before activity and canvas are set the call does nothing.
		final PlatformCanvas view = canvas;
		if (activity == null || view == null)
			return;
		// runOnUiThread runs the task at once on the UI thread and otherwise queues it there, so a
		// caller on the render thread never touches the view directly.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm == null)
					return;
				if (show)
					imm.showSoftInput(view, 0);
				else
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});
	}

	// ---- GL resources freed after their owner is collected ----

	private static final ReferenceQueue<Object> collected = new ReferenceQueue<Object>();
	/**
	 * Holds every OwnerReference strongly, because a reference object that is itself collected is
	 * never queued and its resource would never be released.
	 */
	private static final HashSet<OwnerReference> references = new HashSet<OwnerReference>();

	/**
	 * Weakly refers to the owner and carries its resource. The resource must not refer back to the
	 * owner, or the owner stays reachable through references and is never collected.
	 */
	private static final class OwnerReference extends WeakReference<Object>
	{
		final Disposable resource;

		OwnerReference(Object owner, Disposable resource)
		{
			super(owner, collected);
			this.resource = resource;
		}
	}

	/**
	 * Registering the same owner twice makes two separate references, and both resources are
	 * released.
	 */
	public static void registerReference(Object owner, Disposable resource)
	{
		synchronized (references)
		{
			references.add(new OwnerReference(owner, resource));
		}
	}

	/** Releases the resources of collected owners; called on the render thread. */
	public static void collectReferences()
	{
		OwnerReference ref;
		// poll never blocks, so the loop releases everything queued so far and returns as soon as
		// the queue is empty.
		while ((ref = (OwnerReference)collected.poll()) != null)
		{
			synchronized (references)
			{
				references.remove(ref);
			}
			ref.resource.release();
		}
	}

	// ---- device ----

	public static int getScreenWidth()
	{
		// The screen getters read PlatformCanvas's static fields, so they report whatever the
		// canvas last stored there.
		return PlatformCanvas.screenWidth;
	}

	public static int getScreenHeight()
	{
		return PlatformCanvas.screenHeight;
	}

	public static int getScreenDensity()
	{
		return PlatformCanvas.dpi;
	}

	public static int getFixedOne()
	{
		return 0x10000;
	}

	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceId()
	{
		return loadDeviceId(activity);
	}

	/** ANDROID_ID, or where the device has none, an id made once and kept in the app's settings. */
	public static synchronized String loadDeviceId(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		SharedPreferences prefs = context.getSharedPreferences("mojo", Context.MODE_PRIVATE);
		id = prefs.getString("deviceId", null);
		// Because the method is synchronized on the class, concurrent first calls cannot each make
		// and store a different id.
		if (id == null)
		{
			// A random UUID with its four dashes removed, so 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is stored before it is returned.
			prefs.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	/** 0 when unknown. */
	public static long getInstallTime()
	{
		try
		{
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).firstInstallTime;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** Nothing in the app receives an install referrer. */
	public static String getInstallReferrer()
	{
		return null;
	}

	public static String getUserAgent()
	{
		return System.getProperty("http.agent");
	}

	public static boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean hasPermission(String permission)
	{
		return activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void openUrl(final String url)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					// Errors such as no app to handle the URL are logged rather than thrown, since
					// this runs later on the UI thread where the caller cannot catch them.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				catch (Exception e)
				{
					logError("openUrl", e);
				}
			}
		});
	}

	public static void logInfo(String message)
	{
		Log.i(TAG, message);
	}

	public static void logError(String message, Exception e)
	{
		Log.e(TAG, message, e);
	}

	// ---- assets and media ----

	/** The whole asset, checked against the mf table; null if it is missing or does not match. */
	public static ByteReader loadAsset(String name)
	{
		byte[] b;
		try
		{
			b = readAll(assets.open(name));
		}
		catch (Exception e)
		{
			return null;
		}
		// A missing or unreadable asset has already returned null; the result here is whatever
		// Resources2.findEntry gives for the whole asset.
		return Resources2.findEntry(name, new ByteReader(b, 0, b.length));
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream; it returns 0 only for an empty buffer,
			// never for this 8192-byte one.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
		finally
		{
			// The stream is closed even when reading fails, and the exception still reaches the
			// caller.
			in.close();
		}
	}

	public static QuadSprite loadImage(String name)
	{
		ImageLoader loader = new ImageLoader();
		// Returns null when the loader fails; otherwise the loader's result is uploaded into a new
		// QuadSprite.
		if (!loader.loadAsset(name))
			return null;
		QuadSprite sprite = new QuadSprite();
		loader.uploadTexture(sprite);
		return sprite;
	}

	public static QuadSprite loadImageBytes(byte[] bytes, int offset, int length)
	{
		ImageLoader loader = new ImageLoader();
		if (!loader.loadBytes(bytes, offset, length))
			return null;
		QuadSprite sprite = new QuadSprite();
		loader.uploadTexture(sprite);
		return sprite;
	}

	public static Bitmap loadBitmap(String name)
	{
		try
		{
			// Uses activity.getAssets() rather than the assets field, so it works before init has
			// run.
			InputStream in = activity.getAssets().open(name);
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Kind 0 is the streamed music track, kind 1 a sound effect in the pool; null if the asset is missing. */
	public static AudioClip createSound(int kind, String name)
	{
		AssetFileDescriptor afd;
		try
		{
			// openFd fails for missing assets and for assets stored compressed in the APK; either
			// way the error is logged and null returned.
			afd = assets.openFd(name);
		}
		catch (Exception e)
		{
			logInfo(e.toString());
			return null;
		}
		// Any kind other than 0 makes a PoolSound, so kind 2 behaves like kind 1.
		if (kind == 0)
			return new MediaSound(afd);
		return new PoolSound(afd);
	}

	public static int getVolume(int channel)
	{
		return channel == 0 ? musicVolume : soundVolume;
	}

	public static void setVolume(int channel, int volume)
	{
		if (channel == 0)
		{
			musicVolume = volume;
			// Only the music track playing now gets the new volume at once. A new sound volume is
			// just stored. Neither value is clamped to 0 to 100.
			MediaSound track = MediaSound.current;
			if (track != null)
				track.applyVolume();
		}
		else
			soundVolume = volume;
	}

	// ---- save slots: one private file each ----

	private static String slotFile(int slot)
	{
		// Example: slot 3 is the private file slot3 in the app's files directory.
		return "slot" + slot;
	}

	/** null if the slot was never written. */
	public static byte[] loadCachedFile(int slot)
	{
		try
		{
			// A read error other than a missing file is logged and also gives null, so callers
			// cannot tell it from an unwritten slot.
			return readAll(activity.openFileInput(slotFile(slot)));
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		catch (Exception e)
		{
			logError("loadCachedFile", e);
			return null;
		}
	}

	public static void writeCachedFile(int slot, byte[] data, int offset, int length)
	{
		try
		{
			// MODE_PRIVATE replaces any earlier contents of the slot; a failure is only logged, so
			// the caller gets no sign that the write did not happen.
			OutputStream out = activity.openFileOutput(slotFile(slot), Context.MODE_PRIVATE);
			try
			{
				out.write(data, offset, length);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			logError("writeCachedFile", e);
		}
	}

	public static byte[] md5(byte[] data, int offset, int length)
	{
		try
		{
			// MD5 is a required MessageDigest algorithm, so the checked exception is only rethrown
			// unchecked; the digest is always 16 bytes.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, offset, length);
			return md.digest();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
	}

	// ---- factories of the platform services ----

	public static Transfer newTransfer(HttpRequest request, HttpResponse response)
	{
		return new HttpTask(request, response);
	}

	public static Marker showTextPrompt(String title, String message, String initialText, int maxLength)
	{
		return TextPromptDialog.show(title, message, initialText, maxLength);
	}

	/** A shown web dialog; the caller gives it the page to load. */
	public static PageLoader showWebDialog()
	{
		WebDialog dialog = new WebDialog();
		dialog.show();
		return dialog;
	}

	public static AsyncTask getBilling()
	{
		return BillingManager.getInstance();
	}

	public static Achievements getAchievements()
	{
		return PlayGamesAchievements.getInstance();
	}

	/** Redeeming a code goes through the billing service, so it is offered where billing is. */
	public static Object getPromoService()
	{
		return getBilling();
	}

	// ---- arrays and strings ----

	public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int length)
	{
		// The copy helpers are thin wrappers over System.arraycopy, which copies overlapping
		// ranges correctly and throws on bad bounds or mismatched array types.
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static void copyChars(char[] src, int srcPos, char[] dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static void copyInts(int[] src, int srcPos, int[] dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static void copyObjects(Object[] src, int srcPos, Object[] dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length)
	{
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static String newString(char[] chars, int offset, int length)
	{
		return new String(chars, offset, length);
	}

	public static boolean equalsSafe(Object a, Object b)
	{
		// Two nulls are equal; a null a with a non-null b gives false without calling equals.
		return a == b || a != null && a.equals(b);
	}

	public static String toStringSafe(Object o)
	{
		return String.valueOf(o);
	}

	public static int identityHash(Object o)
	{
		// Ignores any hashCode the class overrides; null gives 0.
		return System.identityHashCode(o);
	}

	public static int hashOf(Object o)
	{
		// Throws NullPointerException for null, unlike equalsSafe and toStringSafe.
		return o.hashCode();
	}
}
