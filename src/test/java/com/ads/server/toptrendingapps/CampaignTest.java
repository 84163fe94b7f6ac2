/*
 * Checks the own network's campaigns: parsing the list, rotating counters that choose a campaign
 * holding the asked type, picking one resource together with its id, and falling back to the
 * default pages. Each test takes the ModuloNuestra left by startOnline and sets its list and
 * counters directly before calling the selectors.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class CampaignTest extends AdsTest {
	@Test
	public void campaignsRotateSkippingThoseWithoutTheAskedType() throws Exception {
		CommonAds ads = startOnline(this);
		ModuloNuestra nuestra = (ModuloNuestra) ads.nuestra;
		// The parse result is put into campanasNuestras separately, further down.
		ArrayList<AuxiliarCampana> campaigns = nuestra.readJsonAppData(CAMPAIGNS);
		assertEquals(2, campaigns.size());
		assertEquals("c2", campaigns.get(1).get_id());
		assertEquals(8, campaigns.get(1).getId_app());
		assertEquals(Arrays.asList("https://promo.example/i2.html"), campaigns.get(1).getUrlsByType("Interstitial"));
		assertEquals(Arrays.asList("r3"), campaigns.get(1).get_idByType("Banner"));

		nuestra.campanasNuestras = campaigns;
		nuestra.contadorDeAnuncios = 0; // c1 has no interstitial: on to c2
		assertEquals(Arrays.asList("https://promo.example/i2.html"), nuestra.urlToLoad("Interstitial", 0));
		// The counter now points at c2, index 1, the campaign that served.
		assertEquals(1, nuestra.contadorDeAnuncios);
		assertEquals(Arrays.asList("r2"), nuestra._idToLoad("Interstitial", 0));
		// contadorDeBanners picks the campaign: 1 gives c2 with r3, and 2 wraps round the two
		// campaigns to c1 with r1.
		nuestra.contadorDeBanners = 1;
		assertEquals(Arrays.asList("https://promo.example/b3.html"), nuestra.urlToLoad("Banner", 0));
		nuestra.contadorDeBanners = 2;
		assertEquals(Arrays.asList("https://promo.example/b1.html"), nuestra.urlToLoad("Banner", 0));
		// No campaign has a Video resource, so the result is an empty list.
		assertTrue(nuestra.urlToLoad("Video", 0).isEmpty());
	}

	@Test
	public void selectorsPickOneResourceWithItsIdOrTheDefaultPage() throws Exception {
		CommonAds ads = startOnline(this);
		ModuloNuestra nuestra = (ModuloNuestra) ads.nuestra;
		ArrayList<String> urls = new ArrayList<>(Arrays.asList("u0", "u1", "u2"));
		ArrayList<String> ids = new ArrayList<>(Arrays.asList("i0", "i1", "i2"));
		// Twenty rounds, so that whichever resource is drawn, _idActual is seen to match the url's
		// index: u1 goes with i1.
		for (int i = 0; i < 20; i++) {
			String url = nuestra.selectorDeRecursosInterstitial(urls, ids);
			assertEquals("i" + url.substring(1), nuestra._idActual);
			url = nuestra.selectorDeRecursosBanner(urls, ids);
			assertEquals("i" + url.substring(1), nuestra._idActual);
		}
		// Empty lists give the default pages.
		assertEquals(nuestra.defaultInterWeb, nuestra.selectorDeRecursosInterstitial(new ArrayList<>(), new ArrayList<>()));
		assertEquals(nuestra.defaultBannerWeb, nuestra.selectorDeRecursosBanner(new ArrayList<>(), new ArrayList<>()));
	}

	@Test
	public void failedListUsesTheDefaultPagesAndMasAppsOpensTheInterstitial() throws Exception {
		CommonAds ads = startOnline(this);
		ModuloNuestra nuestra = (ModuloNuestra) ads.nuestra;
		assertTrue("the list could not be had", nuestra.failMode);
		// With the list missing and failMode set, masApps opens InInterstitial on the default
		// page.
		nuestra.masApps("1");
		Intent intent = shadowOf(ads.activity).getNextStartedActivity();
		assertEquals(InInterstitial.class.getName(), intent.getComponent().getClassName());
		assertEquals(nuestra.defaultInterWeb, intent.getStringExtra("url"));

		nuestra.campanasNuestras = nuestra.readJsonAppData(CAMPAIGNS);
		// failMode stays set here, yet once campaigns are present, masApps uses c2's interstitial,
		// the only one in the list.
		nuestra.masApps("1");
		intent = shadowOf(ads.activity).getNextStartedActivity();
		assertEquals("https://promo.example/i2.html", intent.getStringExtra("url"));
		assertEquals("c2", intent.getStringExtra("id_camp"));
	}
}
