/*
 * Drives the story activity from the splash screen: each test opens the story for one language
 * flag, then turns pages with the arrow sensors and checks the shown page's text, illustration,
 * buttons, narration player and the activities it starts. Helpers act only on the page on screen,
 * found in the pager by its position tag. Each arrow tap is followed by 2000 ms of looper time,
 * because a second tap inside that span is ignored. Interstitial tests call online() and may store
 * an ad config before opening the story, then close each interstitial by building its activity and
 * clicking its close button, which releases what waited on it.
 */
package com.evdatia.tinsoldier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.server.toptrendingapps.InInterstitial;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class CuentoTest extends AppTest {
	/**
	 * findViewWithTag compares tags with equals, so this finds the page only if its tag is the
	 * Integer of its position; views with the same ids on neighbouring pages are left out.
	 */
	static View page(Cuento cuento) {
		return cuento.mPager.findViewWithTag(cuento.mPager.getCurrentItem());
	}

	static void tap(Cuento cuento, int id) {
		// performClick calls the listener directly, with no touch dispatch, so the view need not
		// be laid out or be on top.
		page(cuento).findViewById(id).performClick();
	}

	/** Taps the forward arrow and waits out its 2 s lock. */
	static void forward(Cuento cuento) {
		cuento.findViewById(R.id.sensorSiguiente).performClick();
		idleFor(2000);
	}

	/** The picture that Glide put in the view, once it has loaded it on its own threads. */
	static Bitmap shown(ImageView view) throws InterruptedException {
		// Polls up to 200 times, 10 ms of real sleep and 16 ms of looper time each, about 2 s in
		// all; if no drawable comes, getBitmap below throws on null and the test fails.
		for (int wait = 0; wait < 200 && view.getDrawable() == null; wait++) {
			Thread.sleep(10);
			idleFor(16); // a frame: Glide waits for the view's size
		}
		// The cast holds only for the drawable type Glide sets; any other drawable makes it throw.
		return ((GlideBitmapDrawable) view.getDrawable()).getBitmap();
	}

	static int centre(Bitmap bitmap) {
		// One pixel at the integer centre, for example (300, 200) in a 600 by 400 bitmap.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void readsTheChosenLanguagePageByPageWithArrows() throws Exception {
		Cuento cuento = openStory(R.id.iv_ru);
		// Expected texts are read from the same asset as the app, under "ru", with keys "pag1" to
		// "pag10".
		JSONObject ru = new JSONObject(Textos.loadJSONFromAsset("texto.json", cuento)).getJSONObject("ru");
		View back = cuento.findViewById(R.id.anterior);
		View forward = cuento.findViewById(R.id.siguiente);
		// number is 1-based; the pager index is number - 1, so the ten pages run from index 0 to
		// 9.
		for (int number = 1; number <= 10; number++) {
			View page = page(cuento);
			assertEquals(number - 1, cuento.mPager.getCurrentItem());
			assertEquals(ru.getString("pag" + number), ((TextView) page.findViewById(R.id.texto)).getText().toString());
			assertEquals(number == 1 ? View.GONE : View.VISIBLE, back.getVisibility());
			assertEquals(number == 10 ? View.GONE : View.VISIBLE, forward.getVisibility());
			// Pages 1 to 9 show the illustration, paint and puzzle buttons; page 10 shows the
			// background and more-apps images instead.
			int illustration = number < 10 ? View.VISIBLE : View.GONE;
			assertEquals(illustration, page.findViewById(R.id.imagen).getVisibility());
			if (number < 10) {
				// The resource id is found by reflection from "ilustracion_" plus the page number,
				// so page 3 compares with R.drawable.ilustracion_3.
				int drawn = centre(BitmapFactory.decodeResource(cuento.getResources(), R.drawable.class.getField("ilustracion_" + number).getInt(null)));
				// The displayed bitmap and the directly decoded resource are compared at their
				// centres, each channel within 8, the step of a 5-bit channel.
				int seen = centre(shown((ImageView) page.findViewById(R.id.imagen)));
				// Glide decodes to 16-bit colour.
				assertEquals(Color.red(drawn), Color.red(seen), 8);
				assertEquals(Color.green(drawn), Color.green(seen), 8);
				assertEquals(Color.blue(drawn), Color.blue(seen), 8);
			}
			assertEquals(illustration, page.findViewById(R.id.boton_pinta).getVisibility());
			assertEquals(illustration, page.findViewById(R.id.boton_puzzle).getVisibility());
			assertEquals(number == 10 ? View.VISIBLE : View.GONE, page.findViewById(R.id.imagenFondo).getVisibility());
			assertEquals(number == 10 ? View.VISIBLE : View.GONE, page.findViewById(R.id.imagenMoreApps).getVisibility());
			if (number == 10) {
				page.findViewById(R.id.imagenMoreApps).performClick(); // offline: no link in the config
				assertNull(shadowOf(cuento).getNextStartedActivity());
			}
			// A second tap within 2 s is ignored.
			cuento.findViewById(R.id.sensorSiguiente).performClick();
			cuento.findViewById(R.id.sensorSiguiente).performClick();
			// Two quick taps advance one page only, to index number, capped at 9: on page 10 the
			// pager stays at 9.
			assertEquals(Math.min(number, 9), cuento.mPager.getCurrentItem());
			// Waits out the lock so the next loop's first tap counts.
			idleFor(2000);
		}
		// Again two taps step back once, from index 9 to 8, and the forward arrow shows again.
		cuento.findViewById(R.id.sensorAnterior).performClick();
		cuento.findViewById(R.id.sensorAnterior).performClick();
		assertEquals(8, cuento.mPager.getCurrentItem());
		assertEquals(View.VISIBLE, forward.getVisibility());
	}

	@Test
	public void narrationPlaysEachPageAndTheAudioButtonMutesIt() throws Exception {
		Cuento cuento = openStory(R.id.iv_en);
		// English has narration, so voz holds page 1's audio on opening.
		assertEquals(R.raw.audio_en_1, shadowOf(cuento.voz).getSourceResId());
		forward(cuento);
		// voz is a new player after the turn, so its shadow is read again, here for page 2.
		ShadowMediaPlayer second = shadowOf(cuento.voz);
		assertEquals(R.raw.audio_en_2, second.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());

		// Muting stops the playing voice, swaps the icon and stores false under "sonido" in the
		// "cuentos" preferences.
		tap(cuento, R.id.boton_audio);
		assertEquals(ShadowMediaPlayer.State.STOPPED, second.getState());
		assertEquals(R.drawable.audio_apagado, image(page(cuento).findViewById(R.id.boton_audio)));
		assertFalse(cuento.getSharedPreferences("cuentos", Context.MODE_PRIVATE).getBoolean("sonido", true));
		forward(cuento);
		// While muted, turning the page loads no new audio: voz is still page 2's stopped player.
		assertEquals(R.raw.audio_en_2, shadowOf(cuento.voz).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STOPPED, second.getState());

		tap(cuento, R.id.boton_audio);
		// Unmuting on page 3 plays that page's audio at once, and stores true.
		assertEquals(R.raw.audio_en_3, shadowOf(cuento.voz).getSourceResId());
		assertEquals(R.drawable.audio_encendido, image(page(cuento).findViewById(R.id.boton_audio)));
		assertTrue(cuento.getSharedPreferences("cuentos", Context.MODE_PRIVATE).getBoolean("sonido", false));

		// Muted again, the next opening of the story stays silent.
		tap(cuento, R.id.boton_audio);
		// Built from the class alone, so the silence checked below comes from stored state, not
		// from the old instance.
		Cuento again = Robolectric.buildActivity(Cuento.class).setup().get();
		idle();
		assertNull(again.voz);
		assertEquals(R.drawable.audio_apagado, image(page(again).findViewById(R.id.boton_audio)));
	}

	@Test
	public void languageWithoutNarrationHidesAudioAndAutoplay() throws Exception {
		Cuento cuento = openStory(R.id.iv_pl);
		// A language with no narration makes no player at all.
		assertNull(cuento.voz);
		assertEquals(View.GONE, page(cuento).findViewById(R.id.boton_audio).getVisibility());
		assertEquals(View.GONE, page(cuento).findViewById(R.id.boton_autoplay).getVisibility());
	}

	@Test
	public void autoplayTurnsThePageWhenTheNarrationEnds() throws Exception {
		Cuento cuento = openStory(R.id.iv_es);
		assertEquals(R.drawable.auto_play_on, image(page(cuento).findViewById(R.id.boton_autoplay)));
		// Every sound lasts 3000 ms in the shared setup, so 3100 ms is past the end of page 1's
		// voice.
		idleFor(3100); // page 1's voice ends with autoplay off
		assertEquals(0, cuento.mPager.getCurrentItem());

		tap(cuento, R.id.boton_autoplay); // nothing is playing: the page turns at once
		assertEquals(1, cuento.mPager.getCurrentItem());
		assertEquals(R.raw.audio_es_2, shadowOf(cuento.voz).getSourceResId());
		// With autoplay on, the end of page 2's voice turns to index 2 and starts page 3's audio.
		idleFor(3100);
		assertEquals(2, cuento.mPager.getCurrentItem());
		assertEquals(R.raw.audio_es_3, shadowOf(cuento.voz).getSourceResId()); // held, so it can be stopped
		assertEquals(R.drawable.auto_play_off, image(page(cuento).findViewById(R.id.boton_autoplay)));

		// Turning autoplay off again: the icon returns, and the end of page 3's voice leaves the
		// pager at index 2.
		tap(cuento, R.id.boton_autoplay);
		assertEquals(R.drawable.auto_play_on, image(page(cuento).findViewById(R.id.boton_autoplay)));
		idleFor(3100);
		assertEquals(2, cuento.mPager.getCurrentItem());
	}

	@Test
	public void uppercaseToggleChangesTheShownPagesAndTheOnesMadeLater() throws Exception {
		Cuento cuento = openStory(R.id.iv_pt);
		// At index 1 the pager has made pages 0 to 2, so the toggle must rewrite all three.
		forward(cuento);
		tap(cuento, R.id.boton_mayus);
		for (int index = 0; index <= 2; index++) {
			assertEquals(cuento.textos[index].toUpperCase(), cuento.stvs[index].getText().toString());
		}
		forward(cuento);
		forward(cuento);
		// A page made after the toggle, index 4, comes out in capitals too.
		assertEquals(cuento.textos[4].toUpperCase(), cuento.stvs[4].getText().toString());

		tap(cuento, R.id.boton_mayus);
		// Toggling back restores pages already made (index 3) and later ones (index 5).
		assertEquals(cuento.textos[3], cuento.stvs[3].getText().toString());
		forward(cuento);
		assertEquals(cuento.textos[5], cuento.stvs[5].getText().toString());
	}

	@Test
	public void interstitialAtOpeningAndEveryFourthPageHoldsThePageUpdate() throws Exception {
		online();
		// Zero seconds between interstitials, so each point that shows one does.
		storeAdConfig(0, "");
		Cuento cuento = openStory(R.id.iv_en);
		View back = cuento.findViewById(R.id.anterior);
		forward(cuento);
		assertEquals(1, cuento.mPager.getCurrentItem());
		// The pager moved, but the page update is held: the back arrow stays hidden and voz still
		// holds page 1's audio.
		assertEquals("the page waits for the interstitial", View.GONE, back.getVisibility());
		assertEquals(R.raw.audio_en_1, shadowOf(cuento.voz).getSourceResId());

		closeInterstitial(cuento);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(R.raw.audio_en_2, shadowOf(cuento.voz).getSourceResId());
		// The second and third turns start no interstitial.
		forward(cuento);
		forward(cuento);
		assertNull(shadowOf(cuento).getNextStartedActivity());
		// A few milliseconds of wall-clock time pass before the fourth turn, beside the looper
		// time idleFor advances.
		Thread.sleep(5);
		forward(cuento);
		// The fourth turn from the start shows an interstitial again; closeInterstitial fails
		// unless it targets InInterstitial.
		closeInterstitial(cuento);
	}

	@Test
	public void lastPagePulsesTheMoreAppsImageThatOpensTheConfigLink() throws Exception {
		online();
		Cuento cuento = openStory(R.id.iv_tr);
		// With no stored config, opening still starts an interstitial, closed before the nine
		// turns to index 9.
		closeInterstitial(cuento);
		for (int number = 1; number < 10; number++) {
			forward(cuento);
		}
		ImageView moreApps = page(cuento).findViewById(R.id.imagenMoreApps);
		assertNull(moreApps.getAnimation());
		// The pulsing animation is set only once 3000 ms have passed on the last page.
		idleFor(3000);
		assertNotNull(moreApps.getAnimation());
		moreApps.performClick();
		Intent link = shadowOf(cuento).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("market://search?q=pub:Sample+Publisher", link.getDataString());
	}

	@Test
	public void tapsOnThePictureReachNoHiddenPage() throws Exception {
		Cuento cuento = openStory(R.id.iv_en);
		View picture = page(cuento).findViewById(R.id.imagen);
		// Five fractions each way, from .1 to about .9, make 25 taps over the picture.
		for (float across = .1f; across < 1; across += .2f) {
			for (float down = .1f; down < 1; down += .2f) {
				tap(picture, across, down);
			}
		}
		// None of the taps started an activity, turned a page or changed a toggle or icon.
		assertNull(shadowOf(cuento).getNextStartedActivity());
		assertEquals(0, cuento.mPager.getCurrentItem());
		assertFalse(cuento.mayusculas);
		assertEquals(R.drawable.audio_encendido, image(page(cuento).findViewById(R.id.boton_audio)));
		assertEquals(R.drawable.auto_play_on, image(page(cuento).findViewById(R.id.boton_autoplay)));

		// A tap dispatched the same way on the paint button does start an activity, with "pag" 1
		// for the first page.
		tap(page(cuento).findViewById(R.id.boton_pinta));
		assertEquals(1, shadowOf(cuento).getNextStartedActivity().getIntExtra("pag", 0));
	}

	@Test
	public void backPaintAndPuzzleButtons() throws Exception {
		Cuento cuento = openStory(R.id.iv_vl);
		// After two turns the page is 3: paint gets "pag" 3 and the puzzle "ilustracion_3".
		forward(cuento);
		forward(cuento);
		tap(cuento, R.id.boton_pinta);
		Intent paint = shadowOf(cuento).getNextStartedActivity();
		assertEquals(Pinta.class.getName(), paint.getComponent().getClassName());
		assertEquals(3, paint.getIntExtra("pag", 0));
		tap(cuento, R.id.boton_puzzle);
		Intent puzzle = shadowOf(cuento).getNextStartedActivity();
		assertEquals(Puzzle.class.getName(), puzzle.getComponent().getClassName());
		assertEquals("ilustracion_3", puzzle.getStringExtra("img"));

		// Back returns to Splash and finishes the story.
		cuento.onBackPressed();
		assertEquals(Splash.class.getName(), shadowOf(cuento).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cuento.isFinishing());
	}

	/**
	 * Closes the interstitial this activity started last.
	 */
	static void closeInterstitial(Cuento cuento) {
		closeInterstitial(shadowOf(cuento).getNextStartedActivity());
	}

	static void closeInterstitial(Intent intent) {
		assertEquals(InInterstitial.class.getName(), intent.getComponent().getClassName());
		// The interstitial is built from the started intent; 500 ms of looper time after the close
		// lets held work run.
		InInterstitial interstitial = Robolectric.buildActivity(InInterstitial.class, intent).setup().get();
		interstitial.findViewById(com.ads.server.toptrendingapps.R.id.cerrar).performClick();
		idleFor(500);
	}
}
