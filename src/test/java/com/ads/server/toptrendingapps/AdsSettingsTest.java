/*
 * Checks the ads consent flow in the settings panel. An online start shows the consent dialog, and
 * the ads settings entry then reopens a two-item form. The choice made there sets the AdMob
 * module's consent flag and replaces its interstitial. Offline, or online before the consent info
 * has been fetched, the entry shows only a toast. adsSettings clicks views of the shown Splash, so
 * it must run after Start.launch.
 */
package com.ads.server.toptrendingapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.evdatia.tinsoldier.R;
import com.evdatia.tinsoldier.Splash;
import com.evdatia.tinsoldier.Start;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AdsSettingsTest extends AdsTest {
	/** Opens the settings panel and taps its ads settings entry. */
	static void adsSettings(Splash splash) {
		splash.findViewById(R.id.configuracion).performClick();
		// Runs the looper for 600 ms so that work posted by the opening panel has run before its
		// entry is tapped.
		idleFor(600);
		splash.findViewById(R.id.v_ads_eu_clicker).performClick();
		idle();
	}

	@Test
	public void consentFormStoresThePickedStatusAndTheAdMobRequests() throws Exception {
		online();
		Splash splash = (Splash) Start.launch();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.iv_ads_eu).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.configLeftUp).getVisibility());
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("asked at the first start", first.isShowing());
		// Answering the first-start dialog here lets assertNotSame tell the later form apart from
		// it.
		shadowOf(first).clickOnItem(1);

		ModuloAdmob admob = (ModuloAdmob) Splash.c.admob;
		adsSettings(splash);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, form);
		assertEquals(2, form.getListView().getCount());
		// Kept so the test can show that picking an option builds a new interstitial object.
		InterstitialAd before = admob.mInterstitialAd;
		shadowOf(form).clickOnItem(0); // personalized
		assertFalse(form.isShowing());
		assertTrue(admob.consent);
		assertNotSame(before, admob.mInterstitialAd);

		adsSettings(splash);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // non-personalized
		assertFalse(admob.consent);

		// The stored status is reported at the next start, which asks no more.
		ShadowAlertDialog.reset();
		// With Splash.c cleared, the relaunch builds a new library, so only the stored status can
		// stop the dialog from appearing.
		Splash.c = null;
		Start.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineOrBeforeTheConsentInfoTheEntryOnlyExplains() throws Exception {
		// There is no online() call, so the app starts offline and the entry reports that there is
		// no internet.
		Splash splash = (Splash) Start.launch();
		adsSettings(splash);
		assertEquals("No internet access to change your Ads Settings", ShadowToast.getTextOfLatestToast());

		online(); // before the offline poll has asked for the consent info
		adsSettings(splash);
		assertEquals("Error trying to connect with Google servers, please try again later.", ShadowToast.getTextOfLatestToast());
		// Neither case opens a consent form.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
