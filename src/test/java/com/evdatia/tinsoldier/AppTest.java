package com.evdatia.tinsoldier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.ads.server.toptrendingapps.CommonAds;
import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

/**
 * What the tests share: the app's static state set back as at a fresh start, sounds that play
 * for three seconds, and the connectivity probe's address, offline until online() listens there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private ServerSocket probe;

	@Before
	public void freshStart() throws ReflectiveOperationException {
		// Libraries keep state for the process that points into the last test's files: FileProvider
		// its authorities' roots, Glide its caches and threads.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Field glide = Glide.class.getDeclaredField("glide");
		glide.setAccessible(true);
		glide.set(null, null);
		Splash.c = null;
		CommonAds.setInterstitialFinished(true);
		Sonidos.servicio = null;
		Sonidos.desbloquearTodo();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void offline() throws IOException {
		if (probe != null) {
			probe.close();
			probe = null;
		}
	}

	/** Where the build points the connectivity probe. */
	public static InetSocketAddress probeAddress() throws IOException {
		return new InetSocketAddress(InetAddress.getByName(System.getProperty("ads.probe.host")),
				Integer.getInteger("ads.probe.port"));
	}

	/** The probe finds the internet: a server listens where the build points it. */
	public void online() throws IOException {
		probe = new ServerSocket();
		probe.setReuseAddress(true);
		probe.bind(probeAddress());
	}

	/** One touch event, dispatched to the view as the window would. */
	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger's tap at the view's centre, then what it set off runs. */
	public static void tap(View view) {
		tap(view, .5f, .5f);
	}

	/** A finger's tap at the given fractions of the view's width and height, then what it set off runs. */
	public static void tap(View view, float across, float down) {
		press(view, across, down);
		idle();
	}

	/**
	 * A finger's tap, DOWN and UP dispatched to the window's root view at the given fractions of the
	 * view's width and height; the click that it posts has not run yet.
	 */
	public static void press(View view, float across, float down) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() * across;
		float y = at[1] + view.getHeight() * down;
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
		touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
	}

	/** The drawable resource that the image view shows. */
	public static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The activity that the given one started last, created, started and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** From the start, taps the flag of the given id and grants the storage permission. */
	public static Cuento openStory(int flag) throws Exception {
		Splash splash = (Splash) Start.launch();
		tap(splash.findViewById(flag));
		shadowOf(splash).getNextStartedActivity(); // the permission request
		splash.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		return next(splash, Cuento.class);
	}

	/**
	 * Stores a fresh ad config, as a download would: interstitial placement "1" tries AdMob, then
	 * the own network, with the given seconds between interstitials; extra placements may follow.
	 */
	public static void storeAdConfig(int seconds, String placements) {
		String config = "{\"_id\":\"t\",\"id\":5155,\"nombre\":\"Test\",\"user\":\"admin\",\"version\":\"1\","
				+ "\"plataforma\":\"Android\",\"variables_especiales\":\"EnlaceCuenta:https://apps.example/more\","
				+ "\"tiempo_entre_inter\":" + seconds + ",\"tiempo_entre_inters\":[],\"categories\":[\"Infantil\"],"
				+ "\"ubicaciones\":[{\"id_ubicacion\":\"5155-1-Interstitial-720x1080px-1\",\"nombre_ubicacion\":\"Interstitial\","
				+ "\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"AdMob\",\"Nuestra\"],\"ignorarTiempos\":false}"
				+ placements + "]}";
		RuntimeEnvironment.getApplication().getSharedPreferences("adsPrefs", Context.MODE_PRIVATE).edit()
				.putString("auxiliarApp", config)
				.putString("date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()))
				.commit();
	}
}
