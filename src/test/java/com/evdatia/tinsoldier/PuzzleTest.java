/*
 * Tests the three puzzle levels, Puzzle, Puzzle_nueve and Puzzle_grande, with 4, 9 and 16 pieces,
 * each opened with the "img" and "cuento" extras. Pieces are cut on another thread, so each test
 * first polls until the strip ll holds them all. A drag on eventos first moves right to pull the
 * piece out of the strip, then carries it so its corner lands at the target; solve places each
 * piece by index on a grid of column fractions and row steps of main. A finished board is seen by
 * correcta() on every piece, the "perfect" image on main and an applause sound among players made
 * after sounds() was called.
 */
package com.evdatia.tinsoldier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class PuzzleTest extends AppTest {
	static <T extends Activity> T open(Class<T> level, String picture) {
		T activity = Robolectric.buildActivity(level, new Intent().putExtra("img", picture).putExtra("cuento", "ilustracion")).setup().get();
		idle();
		return activity;
	}

	/** Waits until the pieces, cut on another thread, stand in the strip. */
	static void waitForStrip(Supplier<ViewGroup> strip, int pieces) throws InterruptedException {
		// Up to 2400 polls of 25 ms, about 60 s of real sleep; the supplier is read each time
		// because ll may still be null, and running out does not fail here, only the checks after
		// it.
		for (int wait = 0; wait < 2400 && (strip.get() == null || strip.get().getChildCount() < pieces); wait++) {
			Thread.sleep(25);
			idle();
		}
	}

	/** Drags the piece right out of the strip, then drops it with its corner at (x, y) on main. */
	static void drag(View events, ImageView piece, float x, float y) {
		int[] strip = new int[2];
		int[] own = new int[2];
		((View) piece.getParent()).getLocationOnScreen(strip);
		piece.getLocationOnScreen(own);
		// The finger goes down at the piece's vertical centre, worked out from the strip's and the
		// piece's screen positions.
		float atPiece = strip[1] + own[1] + piece.getHeight() / 2f;
		touch(events, MotionEvent.ACTION_DOWN, 2, atPiece);
		// The first MOVE goes right by 20% of the height of eventos' parent, which lifts the piece
		// out; the idle lets that run before the piece follows the finger.
		touch(events, MotionEvent.ACTION_MOVE, 2 + ((View) events.getParent()).getHeight() * .2f, atPiece);
		idle();
		// The finger stops half the piece's size past (x, y), so the piece's corner lands at (x,
		// y).
		touch(events, MotionEvent.ACTION_MOVE, x + piece.getWidth() / 2f, y + piece.getHeight() / 2f);
		touch(events, MotionEvent.ACTION_UP, x + piece.getWidth() / 2f, y + piece.getHeight() / 2f);
		idle();
	}

	/** Drops each piece on its own cell: columns at the given fractions of main's width, rows every rowHeight of its height. */
	static void solve(FrameLayout main, View events, ImageView[] pieces, float[] columns, float rowHeight) {
		for (int i = 0; i < pieces.length; i++) {
			assertNotNull(pieces[i].getParent());
			// i % columns picks the column and i / columns the row, the row height cut to whole
			// pixels first: with three columns and .332, index 4 goes to column .45 and y = (int)
			// (height * .332).
			drag(events, pieces[i], main.getWidth() * columns[i % columns.length],
					(i / columns.length) * (int) (main.getHeight() * rowHeight));
		}
	}

	/** The sounds that start playing from now on. */
	static List<ShadowMediaPlayer> sounds() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is set on ShadowMediaPlayer for all players and replaces any earlier one;
		// the list gets the shadow of each player made after this call.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	static boolean applause(List<ShadowMediaPlayer> players) {
		// True if any recorded player was given the sfx_aplauso resource.
		return players.stream().anyMatch(player -> player.getSourceResId() == R.raw.sfx_aplauso);
	}

	@Test
	public void fourPiecesFromTheStoryLaidOutDraggedAndCompleted() throws Exception {
		Cuento cuento = openStory(R.id.iv_en);
		CuentoTest.tap(cuento, R.id.boton_puzzle);
		Puzzle puzzle = next(cuento, Puzzle.class);
		waitForStrip(() -> puzzle.ll, 4);
		// Once cut, the loading panel is hidden, and main's child 1 is the guide picture at alpha
		// .1, 500 pixels wide.
		assertEquals(View.GONE, puzzle.findViewById(R.id.loadingPanel).getVisibility());
		ImageView guide = (ImageView) puzzle.main.getChildAt(1);
		assertEquals(.1f, guide.getAlpha(), 0.001f);
		assertEquals(500, ((BitmapDrawable) guide.getDrawable()).getBitmap().getWidth());
		Bitmap first = ((BitmapDrawable) puzzle.pieza1.getDrawable()).getBitmap();
		// Piece 1 is opaque at (100, 100) but transparent at (290, 290).
		assertTrue(Color.alpha(first.getPixel(100, 100)) > 0);
		assertEquals(0, Color.alpha(first.getPixel(290, 290)));

		List<ShadowMediaPlayer> played = sounds();
		// pieza4 comes first so that it can be dropped in the wrong place.
		PiezaPuzzle[] pieces = {puzzle.pieza4, puzzle.pieza2, puzzle.pieza3, puzzle.pieza1};
		// The first drop misses its cell.
		drag(puzzle.eventos, pieces[0], puzzle.main.getWidth() * .3f, 0);
		// The missed piece stays on main, out of the strip, but not correct.
		assertTrue(pieces[0].fuera);
		assertEquals(puzzle.main, pieces[0].getParent());
		assertFalse(pieces[0].correcta());
		// Three pieces go to their cells, pieza3 on the second row; perfect stays null while
		// pieza4 is wrong.
		solve(puzzle.main, puzzle.eventos, new ImageView[]{puzzle.pieza1, puzzle.pieza2, puzzle.pieza3}, new float[]{.3f, .6f}, .4f);
		assertNull(puzzle.perfect);
		// On the board a piece is dragged by itself.
		float x = puzzle.main.getWidth() * .6f + pieces[0].getWidth() / 2f;
		float y = (int) (puzzle.main.getHeight() * .4f) + pieces[0].getHeight() / 2f;
		// These touches go to the piece itself, ending at column .6 of the second row, pieza4's
		// cell.
		touch(pieces[0], MotionEvent.ACTION_DOWN, 0, 0);
		touch(pieces[0], MotionEvent.ACTION_MOVE, x, y);
		touch(pieces[0], MotionEvent.ACTION_UP, x, y);
		// All four are correct, so perfect is shown on main, animated, and the applause has
		// played.
		assertTrue(puzzle.pieza1.correcta() && puzzle.pieza2.correcta() && puzzle.pieza3.correcta() && puzzle.pieza4.correcta());
		assertEquals(puzzle.main, puzzle.perfect.getParent());
		assertNotNull(puzzle.perfect.getAnimation());
		assertEquals(R.drawable.perfect, image(puzzle.perfect));
		assertTrue(applause(played));

		// A new drag hides "perfect".
		assertEquals(255, puzzle.perfect.getImageAlpha());
		// A DOWN on any piece sets perfect's image alpha from 255 to 0.
		touch(puzzle.pieza2, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(0, puzzle.perfect.getImageAlpha());
	}

	@Test
	public void pieceDroppedOnTheStripGoesBack() throws Exception {
		Puzzle puzzle = open(Puzzle.class, "ilustracion_2");
		waitForStrip(() -> puzzle.ll, 4);
		PiezaPuzzle piece = puzzle.pieza3;
		// The drop at main's corner puts the piece back in the strip, which still holds 4
		// children.
		drag(puzzle.eventos, piece, 0, 0);
		assertEquals(4, puzzle.ll.getChildCount());
		assertFalse(puzzle.pieza3.fuera);
		// pieza3 now names a view in ll, not fuera, while the dragged view has no parent.
		assertEquals(puzzle.ll, puzzle.pieza3.getParent());
		assertNull(piece.getParent());
		assertFalse(puzzle.pieza3.correcta());
	}

	@Test
	public void aBoardAwayFromTheScreensCornerTakesThePieceUnderTheFingerToItsCell() throws Exception {
		Puzzle puzzle = open(Puzzle.class, "ilustracion_3");
		waitForStrip(() -> puzzle.ll, 4);
		// As below a status bar, or in the lower window of a split screen.
		puzzle.findViewById(android.R.id.content).setTranslationY(puzzle.main.getHeight() * .4f);
		// Touches go to the root view in screen coordinates, so the board's offset must be added
		// to every point.
		PiezaPuzzle piece = (PiezaPuzzle) puzzle.ll.getChildAt(0);
		int[] board = new int[2];
		int[] at = new int[2];
		puzzle.main.getLocationOnScreen(board);
		piece.getLocationOnScreen(at);
		View window = puzzle.main.getRootView();
		float y = at[1] + piece.getHeight() / 2f;
		touch(window, MotionEvent.ACTION_DOWN, board[0] + 2, y);
		touch(window, MotionEvent.ACTION_MOVE, board[0] + 2 + puzzle.main.getHeight() * .2f, y);
		idle();
		// Cells count from 0: even cells sit at column .3, odd ones at .6, and cell / 2 gives the
		// row.
		int cell = piece.numPieza - 1;
		float x = board[0] + puzzle.main.getWidth() * (cell % 2 == 0 ? .3f : .6f) + piece.getWidth() / 2f;
		y = board[1] + (cell / 2) * (int) (puzzle.main.getHeight() * .4f) + piece.getHeight() / 2f;
		touch(window, MotionEvent.ACTION_MOVE, x, y);
		touch(window, MotionEvent.ACTION_UP, x, y);
		idle();
		// The piece under the finger, not one shifted by the offset, reaches its own cell.
		assertTrue(piece.fuera);
		assertTrue(piece.correcta());
	}

	@Test
	public void ninePiecesCompleteOnTheirGrid() throws Exception {
		Puzzle_nueve puzzle = open(Puzzle_nueve.class, "ilustracion_5");
		waitForStrip(() -> puzzle.ll, 9);
		List<ShadowMediaPlayer> played = sounds();
		solve(puzzle.main, puzzle.eventos, new ImageView[]{puzzle.pieza1, puzzle.pieza2, puzzle.pieza3, puzzle.pieza4,
				puzzle.pieza5, puzzle.pieza6, puzzle.pieza7, puzzle.pieza8, puzzle.pieza9}, new float[]{.25f, .45f, .7f}, .332f);
		assertNotNull(puzzle.perfect);
		assertTrue(applause(played));
	}

	@Test
	public void resizingAPictureToTheSizeItHasKeepsItUsable() {
		Bitmap picture = android.graphics.BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.ilustracion_1);
		// Activities made with new and never started; each getResizedBitmap must give a bitmap
		// that is not recycled and is 400 wide.
		Bitmap[] resized = {new Puzzle().getResizedBitmap(picture, 400, 400), new Puzzle_nueve().getResizedBitmap(picture, 400, 400),
				new Puzzle_grande().getResizedBitmap(picture, 400, 400)};
		for (Bitmap same : resized) {
			assertFalse(same.isRecycled());
			assertEquals(400, same.getWidth());
		}
	}

	/** Whether the two colours differ plainly to the eye. */
	static boolean apart(int colour, int other) {
		// Sums the three channels' differences: 10 in each gives 30, over 24, so apart.
		return Math.abs(Color.red(colour) - Color.red(other)) + Math.abs(Color.green(colour) - Color.green(other))
				+ Math.abs(Color.blue(colour) - Color.blue(other)) > 24;
	}

	@Test
	public void sixteenPiecesShowInTheStripAndCompleteOnTheirGrid() throws Exception {
		Puzzle_grande puzzle = open(Puzzle_grande.class, "ilustracion_7");
		waitForStrip(() -> puzzle.ll, 16);
		ImageView[] pieces = {puzzle.pieza1, puzzle.pieza2, puzzle.pieza3, puzzle.pieza4, puzzle.pieza5, puzzle.pieza6,
				puzzle.pieza7, puzzle.pieza8, puzzle.pieza9, puzzle.pieza10, puzzle.pieza11, puzzle.pieza12, puzzle.pieza13,
				puzzle.pieza14, puzzle.pieza15, puzzle.pieza16};
		// fondo is the strip's colour, read from resources.
		int ground = puzzle.getColor(R.color.fondo);
		for (ImageView piece : pieces) {
			Bitmap bitmap = ((BitmapDrawable) piece.getDrawable()).getBitmap();
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			for (int pixel : pixels) {
				// Seen against the strip's ground and the board's white.
				assertTrue(Color.alpha(pixel) < 255 || apart(pixel, ground) && apart(pixel, Color.WHITE));
			}
		}
		List<ShadowMediaPlayer> played = sounds();
		// Four columns and rows a quarter of main's height apart.
		solve(puzzle.main, puzzle.eventos, pieces, new float[]{.3f, .45f, .62f, .8f}, .25f);
		assertNotNull(puzzle.perfect);
		assertTrue(applause(played));
	}

	@Test
	public void levelButtonsSwitchLevelsAndTrashRestartsTheSameOne() throws Exception {
		Class<?>[] levels = {Puzzle.class, Puzzle_nueve.class, Puzzle_grande.class};
		int[] buttons = {R.id.nivel1, R.id.nivel2, R.id.nivel3};
		for (int level = 0; level < levels.length; level++) {
			for (int other = 0; other < levels.length; other++) {
				Activity activity = open(levels[level].asSubclass(Activity.class), "ilustracion_4");
				for (int button = 0; button < buttons.length; button++) {
					// The open level's button shows "_on" and the others "_off".
					String state = button == level ? "_on" : "_off";
					assertEquals(activity.getResources().getIdentifier("puzzle_nivel" + (button + 1) + state, "drawable",
							activity.getPackageName()), image(activity.findViewById(buttons[button])));
				}
				// The trash on the same level, or another level's button, starts that level with
				// the same "img" and "cuento" extras and finishes this one.
				activity.findViewById(other == level ? R.id.papelera : buttons[other]).performClick();
				Intent started = shadowOf(activity).getNextStartedActivity();
				assertEquals(levels[other].getName(), started.getComponent().getClassName());
				assertEquals("ilustracion_4", started.getStringExtra("img"));
				assertEquals("ilustracion", started.getStringExtra("cuento"));
				assertTrue(activity.isFinishing());
			}
		}
	}

	@Test
	public void saveCropsTheStripAndShareWaitsForTheInterstitial() throws Exception {
		online();
		Splash splash = (Splash) Start.launch();
		Puzzle puzzle = open(Puzzle.class, "ilustracion_1");
		Intent interstitial = shadowOf(splash).getNextStartedActivity();
		waitForStrip(() -> puzzle.ll, 4);

		puzzle.findViewById(R.id.guardar).performClick();
		assertEquals("Picture saved!", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), puzzle.getString(R.string.slug)).listFiles();
		assertEquals(1, saved.length);
		Bitmap board = android.graphics.BitmapFactory.decodeFile(saved[0].getPath());
		// The saved picture is cut to 70% of main's width less one pixel: main 1000 wide gives
		// 699.
		assertEquals((int) (puzzle.main.getWidth() * .7f) - 1, board.getWidth());

		puzzle.findViewById(R.id.compartir).performClick();
		// After 1000 ms the share has started nothing; closing the interstitial releases the
		// chooser with a FileProvider URI that opens.
		idleFor(1000);
		assertNull(shadowOf(puzzle).getNextStartedActivity());
		CuentoTest.closeInterstitial(interstitial);
		Intent chooser = shadowOf(puzzle).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.evdatia.tinsoldier.fileprovider", picture.getAuthority());
		assertNotNull(puzzle.getContentResolver().openInputStream(picture));
	}
}
