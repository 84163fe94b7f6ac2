/*
 * Static audio manager plus a Service that keeps background music going. Short effects use a
 * five-slot pool of MediaPlayer objects, and music uses one player that restarts itself.
 * playMusicService records the track and starts the service. The service's onStartCommand plays
 * the track and starts a watcher thread that stops everything when the screen turns off or another
 * app comes to the front. Mute flags and the servicio intent are shared static state: clearing
 * servicio lets the next start call start the service again.
 */
package com.evdatia.tinsoldier;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;

public class Sonidos extends Service {
	/**
	 * Pool size: at most this many effects overlap; a sixth call reuses the oldest slot and
	 * releases its player.
	 */
	private static final int NUM_SONIDOS = 5;
	private static MediaPlayer[] sonidos = new MediaPlayer[NUM_SONIDOS];
	private static MediaPlayer musica = new MediaPlayer();
	private static Context contextoMusica;
	private static int indice;
	private static int id_musica;
	private static int activities = 0;
	public static boolean running = true;
	/**
	 * Starts true, so playMusic does nothing until playMusicService or desbloquearTodo clears it.
	 */
	private static boolean silenciarMusica = true;
	private static boolean silenciarSonidos = false;
	public static int idMusica;
	/**
	 * Non-null while the service counts as started; start paths check it so repeated calls don't
	 * start it twice.
	 */
	public static Intent servicio;
	
	/**
	 * Returns the started player, or null when effects are muted, the "audio" flag in the
	 * package-named preferences is false, or creating or starting the player throws.
	 */
	public static MediaPlayer reproducir(final int idSonido, Context c) {
		if (silenciarSonidos) {
			return null;
		}
		SharedPreferences sp = c.getSharedPreferences(c.getPackageName(),
				Activity.MODE_PRIVATE);
		boolean audio = sp.getBoolean("audio", true);
		if (!audio) {
			return null;
		}
		try {
			// Round-robin: indice starts at 0 and is incremented first, so slots go 1, 2, 3, 4, 0,
			// 1 and so on. The player already in the slot is released before it is replaced.
			indice++;
			if (indice > NUM_SONIDOS - 1) {
				indice = 0;
			}
			if (sonidos[indice] != null) {
				sonidos[indice].release();
			}
			sonidos[indice] = MediaPlayer.create(c, idSonido);
			sonidos[indice].start();
			return sonidos[indice];

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Setting running false ends the watcher thread's loop, and clearing servicio lets the service
	 * be started again. stop() is wrapped because it throws when the player is in the wrong state.
	 */
	public static void pararMusica() {
		try {
			running = false;
			servicio = null;
			musica.stop();
		} catch (Exception e) {
		}
	}

	public static void pararSonidos() {

		// Slots never filled are null; the catch for each slot skips them and the loop goes on
		// stopping the rest.
		for (int i = 0; i < NUM_SONIDOS; i++) {
			try {
				sonidos[i].stop();
			} catch (Exception e) {
			}
		}
	}

	public static void pararTodo() {

		pararMusica();
		pararSonidos();
	}

	public static void silenciarMusica() {
		try {
			pararMusica();
			silenciarMusica = true;
		} catch (Exception e) {
		}
	}

	public static void silenciarSonidos() {
		pararSonidos();
		silenciarSonidos = true;
	}

	public static void desbloquearTodo() {
		silenciarSonidos = false;
		silenciarMusica = false;
	}

	public static void desbloquearSonidos() {
		silenciarSonidos = false;
	}

	public static void silenciarTodo() {
		silenciarMusica();
		silenciarSonidos();
	}

	/**
	 * The completion listener calls back into this method to loop, so the mute check at the top
	 * also ends the loop at the next track end.
	 */
	public static void playMusic(Context c, int id_musica) {
		if (silenciarMusica)
			return;
		Sonidos.id_musica = id_musica;
		SharedPreferences sp = c.getSharedPreferences(c.getPackageName(),
				Activity.MODE_PRIVATE);
		boolean audio = sp.getBoolean("audio", true);
		if (!audio) {
			return;
		}

		try {

			contextoMusica = c;
			if (musica != null) {
				// Every start, including each loop, releases the old player before a new one is
				// created.
				musica.release();
			}
			musica = MediaPlayer.create(c, Sonidos.id_musica);
			musica.setVolume(1, 1);
			musica.start();
			musica.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Loop the background music
					playMusic(contextoMusica, Sonidos.id_musica);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the service only when music is not muted, an earlier play call has stored a context,
	 * and no service is recorded as started.
	 */
	public static void onResume() {
		
		if (silenciarMusica || contextoMusica == null) {
			return;
		}
		if (servicio == null) {
			servicio = new Intent(contextoMusica, Sonidos.class);
			contextoMusica.startService(servicio);
		}
	}

	/**
	 * Stores the track for onStartCommand and unmutes music. When servicio is already set nothing
	 * else happens, so the track already playing is not switched.
	 */
	public static void playMusicService(Activity c, int music) {
		idMusica = music;
		silenciarMusica = false;
		contextoMusica = c;
		if (servicio == null) {
			servicio = new Intent(c, Sonidos.class);
			c.startService(servicio);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The app counts as in front only while the screen is on and the top task's activity belongs
	 * to this package.
	 */
	public boolean isRunning() {
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);

		boolean isScreenOn;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			isScreenOn = pm.isInteractive(); // check if screen is on
		} else {
			isScreenOn = pm.isScreenOn(); // check if screen is on
		}

		if (isScreenOn == false) {
			return false;
		}

		ActivityManager am = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> taskInfo = am
				.getRunningTasks(Integer.MAX_VALUE);

		if (taskInfo.get(0).topActivity.getPackageName()
				.equalsIgnoreCase(this.getPackageName())) {
			return true;
		}

		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// idMusica must already have been set by playMusicService.
		playMusic(this.getApplicationContext(), idMusica);
		running = true; 
		// Polls every 100 ms. The loop ends when the thread stops everything itself or when
		// pararMusica sets running false.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stop everything once the app leaves the foreground or the screen turns off
				while (running == true) {
					try {
						if (isRunning() == false) {
							stopService(new Intent(Sonidos.this, Sonidos.class));
							pararTodo();
							servicio = null;
							running = false;
						}
						Thread.sleep(100);

					} catch (Exception e) {
					}
				}
			}
		}).start();

		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// method again.
		return Service.START_STICKY;
	}
}
