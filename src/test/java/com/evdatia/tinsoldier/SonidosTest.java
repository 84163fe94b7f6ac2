package com.evdatia.tinsoldier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class SonidosTest extends AppTest {
	@Test
	public void serviceLoopsTheMusicAndStopsAllWhenTheScreenGoesOff() throws Exception {
		Start.launch();
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Robolectric.buildService(Sonidos.class, Sonidos.servicio).create().startCommand(0, 1);
		assertEquals(R.raw.fondo, shadowOf(players.get(0)).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		idleFor(3100); // the track ends and starts again
		assertEquals(2, players.size());
		MediaPlayer again = players.get(1);
		assertEquals(R.raw.fondo, shadowOf(again).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(again).getState());

		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsInteractive(false);
		for (int wait = 0; wait < 50 && Sonidos.running; wait++) {
			Thread.sleep(100);
		}
		assertFalse(Sonidos.running);
		assertNull(Sonidos.servicio);
		assertEquals(Sonidos.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(again).getState());
	}
}
