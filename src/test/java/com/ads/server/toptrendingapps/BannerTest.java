/*
 * Checks banner placement. AdMob goes into the container first, and when it has no fill, a WebView
 * with the own network's default or campaign page replaces it. Other tests cover banners asked for
 * before the campaigns arrive or while offline. They also cover the offline start, which polls
 * until the network is back, then initialises and preloads interstitials. BANNER adds banner
 * placement 1 through storeAdConfig.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evdatia.tinsoldier.Splash;
import com.evdatia.tinsoldier.Start;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class BannerTest extends AdsTest {
	/**
	 * The leading comma suits passing this string as storeAdConfig's second argument, which holds
	 * extra placement objects.
	 */
	static final String BANNER = ",{\"id_ubicacion\":\"5155-1-Banner-320x50px-1\",\"nombre_ubicacion\":\"Banner\","
			+ "\"resolucion_ubicacion\":\"320 x 50px\",\"orden_redes\":[\"AdMob\",\"Nuestra\"]}";

	/** The page of the own banner in the container, or null when it holds none. */
	static String ownBanner(ViewGroup container) {
		// Expects exactly one child: a FrameLayout whose first child is a WebView. An AdView or an
		// empty container gives null.
		if (container.getChildCount() != 1 || !(container.getChildAt(0) instanceof FrameLayout)
				|| !(((FrameLayout) container.getChildAt(0)).getChildAt(0) instanceof WebView)) {
			return null;
		}
		// Robolectric's WebView shadow records the last URL loaded into the view.
		return shadowOf((WebView) ((FrameLayout) container.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void bannerFallsThroughAdMobToTheOwnWebViewAndHides() throws Exception {
		storeAdConfig(60, BANNER);
		CommonAds ads = startOnline(this);
		FrameLayout container = new FrameLayout(ads.activity);
		ads.mostrarBanner(container, "1");
		assertTrue(container.getChildAt(0) instanceof AdView);
		idle(); // AdMob has no fill
		// failMode is still set from startOnline, so the default banner page is shown.
		assertEquals(((ModuloNuestra) ads.nuestra).defaultBannerWeb, ownBanner(container));
		ads.ocultarBanner(container);
		assertEquals(0, container.getChildCount());

		ModuloNuestra nuestra = (ModuloNuestra) ads.nuestra;
		// With campaigns loaded and failMode cleared, a campaign banner is picked. Only c1's r1
		// and c2's r3 are banners, so the pattern accepts either page.
		nuestra.campanasNuestras = nuestra.readJsonAppData(CAMPAIGNS);
		nuestra.failMode = false;
		ads.mostrarBanner(container, "1");
		idle();
		assertTrue(ownBanner(container).matches("https://promo.example/b[13].html"));
	}

	@Test
	public void bannerAskedBeforeTheCampaignsArriveShowsOneOnceTheyDo() throws Exception {
		storeAdConfig(60, BANNER);
		CommonAds ads = startOnline(this);
		ModuloNuestra nuestra = (ModuloNuestra) ads.nuestra;
		nuestra.failMode = false; // as while the list is still downloading
		// A null list stands for campaigns that have not arrived yet.
		nuestra.campanasNuestras = null;
		FrameLayout container = new FrameLayout(ads.activity);
		ads.mostrarBanner(container, "1");
		idle(); // AdMob has no fill
		assertEquals(nuestra.defaultBannerWeb, ownBanner(container));

		nuestra.campanasNuestras = nuestra.readJsonAppData(CAMPAIGNS);
		Thread.sleep(5000); // the banner waits five seconds for the list
		// Pumps the looper until the default page has been replaced by a campaign page.
		waitFor(() -> !nuestra.defaultBannerWeb.equals(ownBanner(container)));
		assertTrue(ownBanner(container).matches("https://promo.example/b[13].html"));
	}

	@Test
	public void bannerAskedForOfflineShowsOnceThePollFindsTheAppOnline() throws Exception {
		storeAdConfig(60, BANNER);
		// There is no online() call, so this start is offline.
		Start.launch();
		CommonAds ads = Splash.c;
		FrameLayout container = new FrameLayout(ads.activity);
		ads.mostrarBanner(container, "1");
		// Nothing is placed while offline, even after 20 s of polling.
		assertEquals(0, container.getChildCount());
		idleFor(20000);
		assertEquals(0, container.getChildCount());

		// After going online, one 20 s span lets the poll initialise the library and place the
		// banner asked for earlier. The extra idle runs what that work posts.
		online();
		idleFor(20000);
		idle();
		assertEquals(((ModuloNuestra) ads.nuestra).defaultBannerWeb, ownBanner(container));
	}

	@Test
	public void offlineStartPollsUntilOnlineThenInitialisesAndPreloads() throws Exception {
		Start.launch();
		CommonAds ads = Splash.c;
		// An offline start neither initialises nor creates the AdMob module.
		assertFalse(ads.inicializado);
		assertNull(ads.admob);
		idleFor(20000);
		assertFalse(ads.inicializado);

		online();
		idleFor(20000);
		assertTrue(ads.inicializado);
		assertNotNull(ads.consentInformation);
		assertNotNull(ads.app_data);
		assertNotNull(ads.nuestra);
		assertNotNull(((ModuloAdmob) ads.admob).mInterstitialAd);
		// interCargados shows that the poll also preloaded the interstitials once it initialised.
		assertTrue(ads.interCargados);
	}

	@Test
	public void preloadAskedOfflineAfterTheStartWaitsForTheNetwork() throws Exception {
		CommonAds ads = startOnline(this);
		offline();
		// Cleared by hand so the test can see whether this preload call sets it again.
		ads.interCargados = false;
		ads.cargarInterstial();
		assertFalse(ads.interCargados);
		idleFor(5000);
		assertFalse(ads.interCargados);

		online();
		idleFor(5000);
		assertTrue(ads.interCargados);
	}
}
