/*
 * Tests the painting activity, opened either from a story page or with only the "pag" extra. A
 * stroke is a DOWN, MOVEs every 5% of the width and an UP along one row, from 10% to 60% of the
 * width, dispatched straight to the DrawView. The drawing is then rendered alone into a bitmap and
 * read at 35% of the width, inside every stroke. The swatch test gives each swatch its own row, 6%
 * apart from 4%, so no stroke covers another's reading. Save and share tests check the toast, the
 * folder in external storage and the chooser intent.
 */
package com.evdatia.tinsoldier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PintaTest extends AppTest {
	/**
	 * SWATCHES and COLOURS are parallel: swatch i must paint COLOURS[i].
	 */
	static final int[] SWATCHES = {R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5, R.id.color6,
			R.id.color7, R.id.color8, R.id.color9, R.id.color10, R.id.color11, R.id.color12, R.id.color13, R.id.color14};
	static final String[] COLOURS = {"#000000", "#f2ca9d", "#0aca5c", "#6c6c6c", "#37c0fa", "#11629c", "#a56234",
			"#b00dcd", "#b4e72d", "#df851a", "#f42396", "#f50513", "#ffed00", "#ffffff"};

	static Pinta open(int page) {
		// Only "pag" is passed; it picks the page whose outline and illustration are used.
		Pinta pinta = Robolectric.buildActivity(Pinta.class, new Intent().putExtra("pag", page)).setup().get();
		idle();
		return pinta;
	}

	/** A finger stroke along the row at the given fraction of the height, from 10% to 60% of the width. */
	static void stroke(View view, float row) {
		float y = view.getHeight() * row;
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * .1f, y);
		for (float x = .1f; x <= .6f; x += .05f) {
			touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * x, y);
		}
		touch(view, MotionEvent.ACTION_UP, view.getWidth() * .6f, y);
	}

	/** The drawing alone, transparent where nothing is drawn. */
	static Bitmap render(DrawView view) {
		// A new ARGB_8888 bitmap starts fully transparent and draw paints only the DrawView, not
		// the outline over it, so untouched pixels read as Color.TRANSPARENT.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The drawing's colour in the middle of that row's stroke. */
	static int pixel(DrawView view, float row) {
		// 35% of the width lies between a stroke's 10% and 60%.
		return render(view).getPixel((int) (view.getWidth() * .35f), (int) (view.getHeight() * row));
	}

	@Test
	public void paintButtonOpensTheOutlineOverStrokesInTheChosenColour() throws Exception {
		// One forward turn from the story gives page 2, so the outline below is
		// ilustracion_trazo2.
		Cuento cuento = openStory(R.id.iv_en);
		CuentoTest.forward(cuento);
		CuentoTest.tap(cuento, R.id.boton_pinta);
		Pinta pinta = next(cuento, Pinta.class);
		assertEquals(2, pinta.zonaDibujo.getChildCount());
		// The DrawView is child 0 and the outline child 1, so the outline is drawn over the
		// strokes.
		assertEquals(pinta.dv, pinta.zonaDibujo.getChildAt(0));
		assertEquals(R.drawable.ilustracion_trazo2, image(pinta.zonaDibujo.getChildAt(1)));

		// Nothing is drawn at first; with no swatch clicked the stroke comes out black.
		assertEquals(Color.TRANSPARENT, pixel(pinta.dv, .05f));
		stroke(pinta.dv, .05f);
		assertEquals(Color.BLACK, pixel(pinta.dv, .05f));
	}

	@Test
	public void swatchesEraserSizeBarAndTrash() throws Exception {
		Pinta pinta = open(4);
		for (int i = 0; i < SWATCHES.length; i++) {
			pinta.findViewById(SWATCHES[i]).performClick();
			for (int j = 0; j < SWATCHES.length; j++) {
				// The chosen swatch shows its "_off" drawable and every other swatch its "_on"
				// one.
				String state = j == i ? "_off" : "_on";
				assertEquals(pinta.getResources().getIdentifier("color" + (j + 1) + state, "drawable", pinta.getPackageName()),
						image(pinta.findViewById(SWATCHES[j])));
			}
			// Choosing any plain swatch leaves the magic swatch showing "_on".
			assertEquals(R.drawable.color_magico_on, image(pinta.findViewById(R.id.magico)));
			// Rows run from .04 to .82: swatch 13, the last, strokes at .04 + 13 * .06.
			float row = .04f + i * .06f;
			stroke(pinta.dv, row);
			assertEquals(Color.parseColor(COLOURS[i]), pixel(pinta.dv, row));
		}

		pinta.findViewById(R.id.color12).performClick();
		// The eraser turns the chosen swatch back to "_on", and its stroke over the first row
		// reads white.
		pinta.findViewById(R.id.goma).performClick();
		assertEquals(R.drawable.color12_on, image(pinta.findViewById(R.id.color12)));
		stroke(pinta.dv, .04f);
		assertEquals(Color.WHITE, pixel(pinta.dv, .04f));

		View track = pinta.findViewById(R.id.contenedor_grosor);
		View ball = pinta.findViewById(R.id.bola_grosor);
		float small = pinta.dv.size;
		// A DOWN at 80% of the track centres the ball under the finger and enlarges the brush.
		touch(track, MotionEvent.ACTION_DOWN, track.getWidth() * .8f, 1);
		assertEquals(track.getWidth() * .8f - ball.getWidth() / 2f, ball.getX(), 1);
		assertTrue(pinta.dv.size > small);
		// Past the right end the ball stops at the track's width minus its own; past the left end
		// it stops at 0 and the size at 1.
		touch(track, MotionEvent.ACTION_MOVE, track.getWidth() * 2, 1);
		assertEquals(track.getWidth() - ball.getWidth(), ball.getX(), 1);
		touch(track, MotionEvent.ACTION_MOVE, -track.getWidth(), 1);
		assertEquals(0, ball.getX(), 0);
		assertEquals(1, pinta.dv.size, 0);

		// The trash clears every swatch's row back to transparent.
		pinta.findViewById(R.id.papelera).performClick();
		for (int i = 0; i < SWATCHES.length; i++) {
			assertEquals(Color.TRANSPARENT, pixel(pinta.dv, .04f + i * .06f));
		}
	}

	@Test
	public void magicSwatchPaintsThePagesIllustration() throws Exception {
		Pinta pinta = open(3);
		// The magic swatch shows "_off" while color1 returns to "_on".
		pinta.findViewById(R.id.magico).performClick();
		assertEquals(R.drawable.color_magico_off, image(pinta.findViewById(R.id.magico)));
		assertEquals(R.drawable.color1_on, image(pinta.findViewById(R.id.color1)));
		stroke(pinta.dv, .5f);
		// The illustration is scaled to the DrawView's size without filtering, so the stroke's
		// pixel can be compared with the illustration's pixel at the same point.
		Bitmap illustration = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(pinta.getResources(), R.drawable.ilustracion_3),
				pinta.dv.getWidth(), pinta.dv.getHeight(), false);
		int x = (int) (pinta.dv.getWidth() * .35f);
		int y = (int) (pinta.dv.getHeight() * .5f);
		assertEquals(illustration.getPixel(x, y), pixel(pinta.dv, .5f));
		assertEquals(Color.parseColor("#3949AB"), pixel(pinta.dv, .5f));
	}

	@Test
	public void saveWritesAJpegInThePicturesFolderOrSaysItCannot() throws Exception {
		Pinta pinta = open(1);
		stroke(pinta.dv, .5f);
		pinta.findViewById(R.id.guardar).performClick();
		assertEquals("Picture saved!", ShadowToast.getTextOfLatestToast());
		File folder = new File(Environment.getExternalStorageDirectory(), pinta.getString(R.string.slug));
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		// Saved names are "saved_" and digits with a ".jpg" suffix; the picture has zonaDibujo's
		// width, outline included.
		assertTrue(saved[0].getName().matches("saved_\\d+\\.jpg"));
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(pinta.zonaDibujo.getWidth(), picture.getWidth());

		assertTrue(saved[0].delete() && folder.delete() && folder.createNewFile()); // the folder can't be made
		// With a plain file where the folder goes, saving shows the error toast instead.
		pinta.findViewById(R.id.guardar).performClick();
		assertEquals("Error saving picutre", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWaitsForTheInterstitialThenSendsTheSavedPicture() throws Exception {
		online();
		// Launching the splash while online starts an interstitial; the painting activity is built
		// separately.
		Splash splash = (Splash) Start.launch();
		Pinta pinta = Robolectric.buildActivity(Pinta.class, new Intent().putExtra("pag", 5)).setup().get();
		idle();
		Intent interstitial = shadowOf(splash).getNextStartedActivity();
		pinta.findViewById(R.id.compartir).performClick();
		// After 1000 ms the share has still started nothing: it waits for the interstitial.
		idleFor(1000);
		assertEquals(null, shadowOf(pinta).getNextStartedActivity());

		// Closing it lets the share run: a chooser around an image/jpg ACTION_SEND whose content
		// URI comes from the app's FileProvider authority and can be opened.
		CuentoTest.closeInterstitial(interstitial);
		Intent chooser = shadowOf(pinta).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", picture.getScheme());
		assertEquals("com.evdatia.tinsoldier.fileprovider", picture.getAuthority());
		assertNotNull(pinta.getContentResolver().openInputStream(picture));

		pinta.RUTA_FOTOS = pinta.getCacheDir().getPath(); // a folder the provider doesn't share
		// Saved outside the shared folders, the picture gets no URI and the share shows an error
		// toast.
		pinta.findViewById(R.id.compartir).performClick();
		idleFor(500);
		assertEquals("Error sharing the image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inkToolDrawsFourStrokesThatUndoRemovesTogether() throws Exception {
		Pinta pinta = open(6);
		// A stroke in color12 with the default tool gives a row to check after the undos.
		pinta.findViewById(R.id.color12).performClick();
		stroke(pinta.dv, .2f);
		pinta.dv.cambiarHerramienta(DrawView.HERRAMIENTA_TINTA);
		pinta.findViewById(R.id.color6).performClick();
		int before = inked(pinta.dv);
		stroke(pinta.dv, .6f);
		// The ink tool in color6 adds painted pixels.
		assertTrue(inked(pinta.dv) > before);

		// One undo takes away all the ink stroke drew, back to the count before it; the color12
		// stroke stays.
		pinta.dv.deshacer();
		assertEquals(before, inked(pinta.dv));
		assertEquals(Color.parseColor("#f50513"), pixel(pinta.dv, .2f));
		// A second undo removes the color12 stroke, leaving nothing painted.
		pinta.dv.deshacer();
		assertEquals(Color.TRANSPARENT, pixel(pinta.dv, .2f));
		assertFalse(inked(pinta.dv) > 0);
	}

	/** How many pixels of the drawing have paint on them. */
	static int inked(DrawView view) {
		// Counts every pixel of the full render with non-zero alpha, partly transparent ones
		// included.
		Bitmap bitmap = render(view);
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
					count++;
				}
			}
		}
		return count;
	}
}
