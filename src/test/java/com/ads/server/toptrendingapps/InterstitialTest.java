/*
 * Checks the interstitial flow. A placement tries its networks in order, and AdMob with no fill
 * falls through to the own network's InInterstitial page. Closing that page or pressing back on it
 * ends the flow and records the last-ad time, except for placements with ignorarTiempos. Further
 * tests cover a hanging network probe, offline starts, placements whose networks run out, the
 * config's wait times and the tracking extras of a campaign page. While a flow is running,
 * isInterstitialFinished is false and a new mostrarInterstitial starts nothing.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.evdatia.tinsoldier.Splash;
import com.evdatia.tinsoldier.Start;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class InterstitialTest extends AdsTest {
	/**
	 * Pops the next intent the activity started, or null when none is queued.
	 */
	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void onlineFallsThroughAdMobToTheOwnPageUntilClosed() throws Exception {
		CommonAds ads = startOnline(this);
		Activity splash = ads.activity;
		ads.mostrarInterstitial("1");
		// The flow counts as running while the page is open.
		assertFalse(ads.isInterstitialFinished());
		Intent intent = started(splash);
		assertEquals(InInterstitial.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://content.example/publi/htmls/defaultInterAndroid.html", intent.getStringExtra("url"));
		assertEquals("default", intent.getStringExtra("id_camp"));

		ads.mostrarInterstitial("1"); // one is running: ignored
		assertNull(started(splash));

		// Builds the page from the same intent, so its WebView loads the intent's url.
		InInterstitial page = Robolectric.buildActivity(InInterstitial.class, intent).setup().get();
		assertEquals(intent.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.wb)).getLastLoadedUrl());
		// Zeroed so the time written by the close can be seen.
		CommonAds.tiempo_ultimo_anuncio = 0;
		page.findViewById(R.id.cerrar).performClick();
		assertTrue(ads.isInterstitialFinished());
		assertTrue(page.isFinishing());
		// Closing records the current time as the last ad.
		assertTrue(System.currentTimeMillis() - CommonAds.tiempo_ultimo_anuncio < 5000);
	}

	@Test
	public void backKeyEndsTheFlowAndIgnorarTiemposKeepsTheTime() throws Exception {
		CommonAds ads = startOnline(this);
		for (String placement : new String[]{"1", "2"}) {
			ads.mostrarInterstitial(placement);
			Intent intent = started(ads.activity);
			// Only placement 2 passes ignorarTiempos, and for it back leaves the last-ad time at
			// 0.
			assertEquals(placement.equals("2"), intent.getBooleanExtra("ignorarTiempos", false));
			InInterstitial page = Robolectric.buildActivity(InInterstitial.class, intent).setup().get();
			CommonAds.tiempo_ultimo_anuncio = 0;
			page.onBackPressed();
			assertTrue(ads.isInterstitialFinished());
			assertEquals(placement.equals("2"), CommonAds.tiempo_ultimo_anuncio == 0);
		}
	}

	@Test
	public void aProbeThatHangsHoldsTheCallNoLongerThanItsWaitAndTheLastAnswerStands() throws Exception {
		CommonAds ads = startOnline(this);
		offline();
		// A listener whose queue is full: new connections get no answer, so the probe's connect hangs.
		InetSocketAddress address = probeAddress();
		List<Socket> queued = new ArrayList<>();
		try (ServerSocket full = new ServerSocket()) {
			full.setReuseAddress(true);
			// With a backlog of 1, the connects below fill the queue until one times out after 300
			// ms. Later connects to this address get no answer.
			full.bind(address, 1);
			try {
				// Up to four connects are made, and the timeout ends the loop once the queue is
				// full. The finally block closes the queued sockets.
				for (int i = 0; i < 4; i++) {
					queued.add(new Socket());
					queued.get(i).connect(address, 300);
				}
			} catch (SocketTimeoutException queueIsFull) {
			}
			long start = System.currentTimeMillis();
			ads.mostrarInterstitial("1"); // probes twice: before AdMob and before the own network
			// Both probes finish within 3 s. The page still opens, so the online answer from
			// before the hang is kept.
			assertTrue(System.currentTimeMillis() - start < 3000);
			assertEquals(InInterstitial.class.getName(), started(ads.activity).getComponent().getClassName());
		} finally {
			for (Socket socket : queued) {
				socket.close();
			}
		}
	}

	@Test
	public void offlineShowsNothingAndReleasesTheFlow() throws Exception {
		Start.launch();
		// Offline, no page starts and the flow is left finished, so later calls are not blocked.
		Splash.c.mostrarInterstitial("1");
		assertTrue(Splash.c.isInterstitialFinished());
		assertNull(started(Splash.c.activity));
	}

	@Test
	public void flowEndsWhenThePlacementsNetworksRunOut() throws Exception {
		// Interstitial placement 3 lists only AdMob, with 0 s between ads. AdMob has no fill, so
		// the flow runs out of networks.
		storeAdConfig(0, ",{\"id_ubicacion\":\"5155-1-Interstitial-720x1080px-3\",\"nombre_ubicacion\":\"Interstitial\","
				+ "\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"AdMob\"],\"ignorarTiempos\":false}");
		CommonAds ads = startOnline(this);
		ads.mostrarInterstitial("3");
		assertTrue(ads.isInterstitialFinished());
		assertNull(started(ads.activity));
	}

	@Test
	public void timesBetweenInterstitialsFollowTheConfig() throws Exception {
		CommonAds ads = startOnline(this);
		ads.app_data = ads.readJsonAppData(SERVER_CONFIG); // waits of 30 s, then 90 s, then 60 s each
		long now = System.currentTimeMillis();
		assertTrue("the first always shows", ads.tiempoCompletado());
		// Each pair gives seconds since the last ad: one too few, then enough. The waits run 30,
		// then 90, then 60 for each later ad, so 20 fails and 31 passes, 80 fails and 91 passes,
		// then 59 fails and 61 passes twice.
		long[][] waits = {{20, 31}, {80, 91}, {59, 61}, {59, 61}};
		for (long[] seconds : waits) {
			CommonAds.tiempo_ultimo_anuncio = now - seconds[0] * 1000;
			assertFalse(ads.tiempoCompletado());
			CommonAds.tiempo_ultimo_anuncio = now - seconds[1] * 1000;
			assertTrue(ads.tiempoCompletado());
		}

		// Placement "2" ignores the times and uses no slot.
		int slots = ads.contador_de_anuncios;
		// Setting the last ad to now makes placement 1 wait, so it ends without a page.
		CommonAds.tiempo_ultimo_anuncio = System.currentTimeMillis();
		ads.mostrarInterstitial("1");
		assertTrue(ads.isInterstitialFinished());
		ads.mostrarInterstitial("2");
		assertEquals(InInterstitial.class.getName(), started(ads.activity).getComponent().getClassName());
		// Placement 2 showed its page without changing contador_de_anuncios.
		assertEquals(slots, ads.contador_de_anuncios);
	}

	@Test
	public void campaignInterstitialCarriesItsTracking() throws Exception {
		CommonAds ads = startOnline(this);
		ModuloNuestra nuestra = (ModuloNuestra) ads.nuestra;
		nuestra.campanasNuestras = nuestra.readJsonAppData(CAMPAIGNS);
		// Clearing failMode lets the loaded campaigns be used.
		nuestra.failMode = false;
		ads.mostrarInterstitial("1");
		Intent intent = started(ads.activity);
		// r2 in c2 is the only interstitial. id_app 8 is the campaign's app, id_block is the
		// placement's full id from the built-in config, and app is the host app's id.
		assertEquals("https://promo.example/i2.html", intent.getStringExtra("url"));
		assertEquals("c2", intent.getStringExtra("id_camp"));
		assertEquals("r2", intent.getStringExtra("id_res"));
		assertEquals(8, intent.getIntExtra("id_app", 0));
		assertEquals("5155-1-Interstitial-720x1080px-1", intent.getStringExtra("id_block"));
		assertEquals(5155, intent.getIntExtra("app", 0));
	}
}
