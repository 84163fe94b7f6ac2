/*
 * Tests the Splash screen. Tapping a flag requests storage permission, and a grant then saves that
 * flag's index as the language and opens the story. It also covers the mute button and its saved
 * choice, the settings panel that fades in and out, the info and privacy pages, and the more-apps
 * link. Each test launches the activity through Start.launch, and most of them check the "cuentos"
 * preferences to see what was saved.
 */
package com.evdatia.tinsoldier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTest {
	/**
	 * The order matters: the index of a flag in this array is the value stored under "lang" and
	 * restored into Textos.idioma.
	 */
	private static final int[] FLAGS = {R.id.iv_es, R.id.iv_en, R.id.iv_ru, R.id.iv_pl, R.id.iv_ch, R.id.iv_tr,
			R.id.iv_vl, R.id.iv_pt};
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Test
	public void grantedFlagSavesLanguageAndOpensStory() throws Exception {
		// Storage before scoped storage: the permission can be granted and the saves land.
		assertEquals(Build.VERSION_CODES.P, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion);
		// A fresh Splash for each flag, because a granted result finishes the activity.
		for (int index = 0; index < FLAGS.length; index++) {
			Splash splash = (Splash) Start.launch();
			tap(splash.findViewById(FLAGS[index]));
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
			shadowOf(splash).getNextStartedActivity(); // the permission request
			// Nothing else starts before the permission answer arrives.
			assertNull(shadowOf(splash).getNextStartedActivity());

			// Request code 1 is the code this test passes for the storage request.
			splash.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
			Intent story = shadowOf(splash).getNextStartedActivity();
			assertEquals(Cuento.class.getName(), story.getComponent().getClassName());
			assertEquals("ilustracion", story.getStringExtra("cuento"));
			assertTrue(splash.isFinishing());
			// For example, the fourth flag (R.id.iv_pl, index 3) stores 3.
			assertEquals(index, RuntimeEnvironment.getApplication().getSharedPreferences("cuentos", Context.MODE_PRIVATE).getInt("lang", -1));
		}
		// The next start restores the last language.
		Textos.idioma = 0;
		Start.launch();
		// The loop ended on the last flag, index FLAGS.length − 1 = 7, so the relaunch restores 7.
		assertEquals(FLAGS.length - 1, Textos.idioma);
	}

	@Test
	public void deniedOrCancelledPermissionOpensNothing() throws Exception {
		Splash splash = (Splash) Start.launch();
		splash.findViewById(R.id.iv_ru).performClick();
		shadowOf(splash).getNextStartedActivity(); // the permission request
		splash.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Empty permission and result arrays, as a cancelled request gives, are treated the same
		// as a denial.
		splash.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		// −1 is the default here, showing that no language was written.
		assertEquals(-1, splash.getSharedPreferences("cuentos", Context.MODE_PRIVATE).getInt("lang", -1));
	}

	@Test
	public void musicButtonMutesAndUnmutesAndTheChoiceIsKept() throws Exception {
		Splash splash = (Splash) Start.launch();
		ImageView volume = splash.findViewById(R.id.iv_vol);
		// With sound on, launching starts the Sonidos service.
		assertEquals(Sonidos.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.gen_music_on, image(volume));

		volume.performClick();
		assertEquals(R.drawable.gen_music_off, image(volume));
		assertFalse(splash.getSharedPreferences("cuentos", Context.MODE_PRIVATE).getBoolean("sonido", true));
		assertNull(Sonidos.servicio);
		// Muting also makes reproducir return null for sound effects, not only stop the music.
		assertNull("effects are muted too", Sonidos.reproducir(R.raw.back, splash));

		// Muted on the next start: no music service.
		Splash again = (Splash) Start.launch();
		ImageView againVolume = again.findViewById(R.id.iv_vol);
		assertEquals(R.drawable.gen_music_off, image(againVolume));
		// The service is not started when the launch finds sound saved as off.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		againVolume.performClick();
		assertEquals(R.drawable.gen_music_on, image(againVolume));
		assertTrue(again.getSharedPreferences("cuentos", Context.MODE_PRIVATE).getBoolean("sonido", false));
		assertEquals(Sonidos.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Turning sound back on sets the background track to R.raw.fondo.
		assertEquals(R.raw.fondo, Sonidos.idMusica);
		assertNotNull(Sonidos.reproducir(R.raw.back, again));
	}

	@Test
	public void gearFadesThePanelInAndOutIgnoringTapsDuringTheFade() throws Exception {
		Splash splash = (Splash) Start.launch();
		View gear = splash.findViewById(R.id.configuracion);
		View panel = splash.findViewById(R.id.constraintConfig);
		View modal = splash.findViewById(R.id.modalSettings);
		ImageView volume = splash.findViewById(R.id.iv_vol);

		// The press starts the panel's fade in, and the tap that follows is dropped because the
		// fade is still running.
		press(gear, .5f, .5f);
		tap(gear); // a quick second tap falls in the fade: ignored
		// Still visible at full alpha, which shows the second tap did not reverse the fade.
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, modal.getVisibility());
		assertEquals(1f, panel.getAlpha(), 0.01f);
		tap(volume); // under the modal
		// The modal covers the volume button, so the tap does not change the music.
		assertEquals(R.drawable.gen_music_on, image(volume));
		assertTrue(splash.getSharedPreferences("cuentos", Context.MODE_PRIVATE).getBoolean("sonido", true));

		press(gear, .5f, .5f);
		tap(gear); // ignored
		// After the second press and the ignored tap, the panel and the modal both end up GONE.
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, modal.getVisibility());
	}

	@Test
	public void infoAndPrivacyOpenTheirPageAndCloseAgain() throws Exception {
		Splash splash = (Splash) Start.launch();
		tap(splash.findViewById(R.id.configuracion));
		// Waits past the panel's fade before tapping its entries.
		idleFor(600);
		// Each row holds a clicker, its WebView, the popup that contains it and the popup's close
		// button.
		int[][] entries = {{R.id.v_info_eu_clicker, R.id.wv_info, R.id.popup_wv_info, R.id.cerrar_wv_info},
				{R.id.v_privacity_eu_clicker, R.id.wv, R.id.popup_wv, R.id.cerrar_wv}};
		String[] pages = {"http://tales.example/webviews/conte5155.html", "https://legal.example/htmls/privacy.html"};
		assertTrue("the info page is plain http", (splash.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
		for (int i = 0; i < entries.length; i++) {
			View popup = splash.findViewById(entries[i][2]);
			// Opened and closed twice, so reopening after a close must also work.
			for (int time = 0; time < 2; time++) {
				tap(splash.findViewById(entries[i][0]));
				assertEquals(pages[i], shadowOf((WebView) splash.findViewById(entries[i][1])).getLastLoadedUrl());
				// Waits 600 ms so the popup's fade ends before visibility and alpha are checked.
				idleFor(600);
				assertEquals(View.VISIBLE, popup.getVisibility());
				assertEquals(1f, popup.getAlpha(), 0.01f);

				tap(splash.findViewById(entries[i][3]));
				idleFor(600);
				assertEquals(View.GONE, popup.getVisibility());
			}
		}
	}

	@Test
	public void moreAppsOpensTheConfigLinkOrThePublisherSearch() throws Exception {
		// With no setup before the first launch, the button opens a store search for the default
		// publisher.
		Splash offline = (Splash) Start.launch();
		offline.findViewById(R.id.v_moreapps_eu_clicker).performClick();
		Intent search = shadowOf(offline).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("market://search?q=pub:Demo+Studio", search.getDataString());

		// Splash.c is cleared and online() is called before the relaunch, and the search link
		// opened then differs from the first one.
		Splash.c = null;
		online();
		Splash splash = (Splash) Start.launch();
		splash.findViewById(R.id.v_moreapps_eu_clicker).performClick();
		Intent link = shadowOf(splash).getNextStartedActivity();
		assertEquals("market://search?q=pub:Sample+Publisher", link.getDataString());
	}
}
