/*
 * Tests the background-music service: while it runs it loops its track through a fresh
 * MediaPlayer, and it stops itself when the screen turns off or when it is restarted with no app
 * state and another app is on top. Both tests depend on the static fields of Sonidos, such as
 * running and servicio, that persist between service runs. Each test polls in real time, up to 50
 * × 100 ms = 5 s, for running to drop before checking that the service was stopped.
 */
package com.evdatia.tinsoldier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SonidosTest extends AppTest {
	@Test
	public void serviceLoopsTheMusicAndStopsAllWhenTheScreenGoesOff() throws Exception {
		Start.launch();
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer as it is created, so the test can see that looping builds a
		// second player rather than replaying the first.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Starts the service with the intent that Start.launch left in Sonidos.servicio.
		Robolectric.buildService(Sonidos.class, Sonidos.servicio).create().startCommand(0, 1);
		assertEquals(R.raw.fondo, shadowOf(players.get(0)).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		idleFor(3100); // the track ends and starts again
		// Exactly one new player per loop: the first plus one restart makes two.
		assertEquals(2, players.size());
		MediaPlayer again = players.get(1);
		assertEquals(R.raw.fondo, shadowOf(again).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(again).getState());

		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		// A non-interactive PowerManager is how the service sees the screen as off.
		shadowOf(power).setIsInteractive(false);
		// Polls until running drops or 5 s pass; the asserts below fail if it never drops.
		for (int wait = 0; wait < 50 && Sonidos.running; wait++) {
			Thread.sleep(100);
		}
		assertFalse(Sonidos.running);
		assertNull(Sonidos.servicio);
		assertEquals(Sonidos.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(again).getState());
	}

	@Test
	public void serviceTheSystemRestartsAfterTheProcessDiedStopsWhenAnotherAppIsInFront() throws Exception {
		Sonidos.silenciarMusica(); // the statics as a new process has them
		// The field is private and static, so it is cleared by reflection with a null target.
		Field context = Sonidos.class.getDeclaredField("contextoMusica");
		context.setAccessible(true);
		context.set(null, null);
		// The only running task has the launcher's home screen on top, so the app is not in front.
		ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
		home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(home));

		// No intent is passed here, unlike the first test.
		Robolectric.buildService(Sonidos.class).create().startCommand(0, 1);
		for (int wait = 0; wait < 50 && Sonidos.running; wait++) {
			Thread.sleep(100);
		}
		assertFalse(Sonidos.running);
		assertEquals(Sonidos.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
