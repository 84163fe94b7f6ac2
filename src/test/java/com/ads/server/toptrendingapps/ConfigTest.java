/*
 * Checks the ad config cache kept in the adsPrefs preferences under auxiliarApp and date. The
 * tests cover the config built into the code, used when nothing is cached, and the age test in
 * renewData. They also cover a retry of an unreadable cache at the next poll and a server response
 * stored and read back through Gson. Finally, a failed fetch must leave both the cache and its
 * date untouched.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdatia.tinsoldier.Splash;
import com.evdatia.tinsoldier.Start;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ConfigTest extends AdsTest {
	@Test
	public void withNoCacheTheConfigInTheCodeIsUsed() throws Exception {
		CommonAds ads = startOnline(this);
		// In the built-in config, interstitial 1 orders AdMob then Nuestra, and interstitial 2
		// uses only Nuestra and ignores the times. There is no banner placement, so its order list
		// is empty.
		assertEquals(Arrays.asList("AdMob", "Nuestra"), ads.app_data.getOrdenRedes("Interstitial", "1"));
		assertEquals(Arrays.asList("Nuestra"), ads.app_data.getOrdenRedes("Interstitial", "2"));
		assertTrue(ads.app_data.getOrdenRedes("Banner", "1").isEmpty());
		assertFalse(ads.app_data.getIgnorarUbicacion("1"));
		assertTrue(ads.app_data.getIgnorarUbicacion("2"));
		// The placement is found by the last part of its id, "2", even though the id's second part
		// differs from the server config.
		assertEquals("5155-1-Interstitial-720x1080px-2", ads.app_data.getIdUbicacion("Interstitial", "2"));
		assertEquals(60, ads.app_data.getTiempo_entre_inter());
		assertTrue(ads.app_data.getTiempo_entre_inters().isEmpty());
		assertEquals("market://search?q=pub:Sample+Publisher", ads.getVariableEspecial("EnlaceCuenta"));
		assertEquals("", ads.getVariableEspecial("Otra"));
	}

	@Test
	public void dataIsRenewedWhenTheCachedDateIsMissingOrOld() throws Exception {
		Start.launch();
		CommonAds ads = Splash.c;
		SharedPreferences prefs = ads.context.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE);
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// With no date stored, renewal is due.
		assertTrue(ads.renewData());
		long now = System.currentTimeMillis();
		// A date 20 minutes old counts as fresh and one 40 minutes old as stale, so the limit lies
		// between the two.
		prefs.edit().putString("date", format.format(new Date(now - 20 * 60_000))).commit();
		assertFalse(ads.renewData());
		prefs.edit().putString("date", format.format(new Date(now - 40 * 60_000))).commit();
		assertTrue(ads.renewData());
	}

	@Test
	public void unreadableCacheIsTriedAgainAtTheNextPoll() throws Exception {
		online();
		Context app = RuntimeEnvironment.getApplication();
		// An empty JSON array is cached, and the test expects it to leave the library
		// uninitialised.
		app.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE).edit().putString("auxiliarApp", "[]").commit();
		Start.launch();
		CommonAds ads = Splash.c;
		assertFalse(ads.inicializado);
		idleFor(20000); // the poll finds it unreadable too
		assertFalse(ads.inicializado);

		// A readable config with 45 s between interstitials is stored, and the next poll is
		// expected to pick it up.
		storeAdConfig(45, "");
		idleFor(20000);
		assertTrue(ads.inicializado);
		assertEquals(45, ads.app_data.getTiempo_entre_inter());
	}

	@Test
	public void serverResponseIsStoredAndReadBackTheSame() throws Exception {
		CommonAds ads = startOnline(this);
		// objectToFile stores the parsed server config and recargar reads it back. The asserts
		// check that the keys they read survive the Gson round trip.
		ads.objectToFile(ads.readJsonAppData(SERVER_CONFIG));
		ads.recargar();
		AuxiliarApp app = ads.app_data;
		assertEquals(5155, app.getId());
		assertEquals("2", app.getVersion());
		assertEquals(Arrays.asList(30, 90), app.getTiempo_entre_inters());
		assertEquals(60, app.getTiempo_entre_inter());
		assertEquals(Arrays.asList("Infantil"), app.getCategories());
		assertEquals(Arrays.asList("AdMob", "Nuestra"), app.getOrdenRedes("Banner", "1"));
		assertEquals("5155-2-Banner-320x50px-1", app.getIdUbicacion("Banner", "1"));
		assertTrue(app.getIgnorarUbicacion("2"));
		assertEquals(Arrays.asList("Nuestra"), app.getOrdenRedes("Interstitial", "2"));
		assertEquals("https://apps.example/more", ads.getVariableEspecial("EnlaceCuenta"));
		// After the store, renewData reports no renewal due, so a fresh date was written with it.
		assertFalse(ads.renewData());
	}

	@Test
	public void badResponseLeavesTheCacheAndNoInstallIsMarked() throws Exception {
		storeAdConfig(45, "");
		CommonAds ads = startOnline(this);
		SharedPreferences prefs = ads.context.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE);
		String cached = prefs.getString("auxiliarApp", null);
		// An old date makes a renewal due, so the failed fetch would have had the chance to
		// overwrite the cache.
		prefs.edit().putString("date", "2020/01/01 10:00:00").commit();
		ads.getJsonAppData(); // the server can't be reached: an empty answer
		ads.recargar(); // reports the install, which can't be reached either
		Thread.sleep(500);
		idle();
		// The cache and date are unchanged, and the cached 45 s is still in use. No install is
		// marked, because that report could not reach the server either.
		assertEquals(cached, prefs.getString("auxiliarApp", null));
		assertEquals("2020/01/01 10:00:00", prefs.getString("date", null));
		assertEquals(45, ads.app_data.getTiempo_entre_inter());
		assertFalse(ads.context.getSharedPreferences("insPrefs", Context.MODE_PRIVATE).getBoolean("instalada", false));
		// The cached config has no banner placement, so its id is null.
		assertNull(ads.app_data.getIdUbicacion("Banner", "1"));
	}
}
