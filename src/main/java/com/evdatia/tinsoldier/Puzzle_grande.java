/*
 * Runs the sixteen-piece jigsaw screen for a drawable named in the launching intent. After the
 * first layout pass gives the root frame a size, a worker thread cuts the image into sixteen
 * overlapping tiles shaped by mask drawables. A UI-thread block then lays a faint guide image over
 * the right 70% of the frame and a shuffled, scrollable column of the pieces over the left 30%. A
 * transparent overlay on the column decides per gesture whether to scroll it or, on a rightward
 * drag, move the touched piece onto the board and forward the rest of the gesture to that piece.
 * piezaSoltada shows the completion animation once every piece reports itself correct, addViewToLL
 * rebuilds a piece into the column, and the save and share buttons write the board area to a JPEG
 * under external storage.
 */
package com.evdatia.tinsoldier;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.FileProvider;

import com.ads.server.toptrendingapps.CommonAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Needs intent extras: img names a drawable resource, and cuento is passed along unchanged to
 * whichever activity this one restarts or switches to.
 */
public class Puzzle_grande extends Activity {
	/**
	 * One field per piece number, 1 to 16, matching the tile index plus one. addViewToLL swaps in
	 * the rebuilt view under the same number, so the touch handler and piezaSoltada read whichever
	 * view currently stands for that number.
	 */
	PiezaPuzzleGrande pieza1, pieza2, pieza3, pieza4, pieza5, pieza6,
			pieza7, pieza8, pieza9, pieza10, pieza11, pieza12, pieza13, pieza14, pieza15, pieza16;

	/**
	 * sv and ll are created inside Load on the UI thread and stay null until the first layout pass
	 * has run, so addViewToLL and the touch handler must not run before then.
	 */
	ScrollView sv;
	LinearLayout ll;
	FrameLayout main;

	/**
	 * Piece found under the finger on ACTION_DOWN and cleared on ACTION_UP; while it is null, move
	 * and up events return false straight away.
	 */
	PiezaPuzzleGrande pieza_seleccionada;
	/**
	 * Overlay coordinates recorded on ACTION_DOWN; the move handler measures the finger's travel
	 * from them.
	 */
	float xini;
	float yini;
	/**
	 * Scroll offset of sv saved at the end of each gesture. The down handler subtracts it from the
	 * touch Y before comparing with piece positions, and the move handler scrolls to it plus the
	 * drag distance.
	 */
	float posInicialSV;

	/**
	 * Completion image, null until piezaSoltada finds every piece correct.
	 */
	ImageView perfect;
	/**
	 * Resource name read from the extras and resolved into drawablePuzzle; getIdentifier gives 0
	 * when no drawable has that name.
	 */
	String nombreDrawable;
	String cuento;
	int drawablePuzzle;

	/**
	 * FileProvider.getUriForFile only accepts an authority that matches a provider declared for
	 * the app.
	 */
	private static final String AUTHORITY = "com.evdatia.tinsoldier.fileprovider";

	/**
	 * Transparent view stacked over the scroll view so that it, not the pieces in the column,
	 * receives every touch in the left 30%.
	 */
	View eventos;

	/**
	 * Written on the worker thread by recortar16 and read on the UI thread only inside the
	 * runOnUiThread block that the same thread posts afterwards, so the array is complete when
	 * read; index order is row by row.
	 */
	Bitmap[] piezas;

    ProgressDialog progDailog;

    /**
     * Level selectors; this screen shows the third one as on and wires the first two to the other
     * puzzle activities.
     */
    ImageView lvl1;
    ImageView lvl2;
    ImageView lvl3;

	/**
	 * Folder directly under the external storage root, named by the slug string; saved pictures go
	 * here.
	 */
	String RUTA_FOTOS;

	boolean inicializado = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView on the next line; Android rejects
		// it once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.puzzle_banner);

        if(Splash.c == null){
            Splash.c = new CommonAds(this);
        }
        Splash.c.mostrarInterstitial("1");

        lvl1 = findViewById(R.id.nivel1);
        lvl2 = findViewById(R.id.nivel2);
        lvl3 = findViewById(R.id.nivel3);

        // Only this screen's own level is shown with the on image.
        lvl1.setImageResource(R.drawable.puzzle_nivel1_off);
        lvl2.setImageResource(R.drawable.puzzle_nivel2_off);
        lvl3.setImageResource(R.drawable.puzzle_nivel3_on);

        // An empty listener makes the loading panel consume taps, so nothing beneath it reacts
        // while the pieces are being cut.
        findViewById(R.id.loadingPanel).setOnClickListener(v -> {});

        // Switching level starts the other activity with the same extras and finishes this one, so
        // Back does not return to the abandoned puzzle.
        lvl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Puzzle_grande.this, Puzzle.class);
                i.putExtra("img", nombreDrawable);
                i.putExtra("cuento", cuento);
                startActivity(i);
                finish();
            }
        });
        lvl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Puzzle_grande.this, Puzzle_nueve.class);
                i.putExtra("img", nombreDrawable);
                i.putExtra("cuento", cuento);
                startActivity(i);
                finish();
            }
        });

		// mkdir creates only the last path segment and its result is not checked; if the folder is
		// still missing, a later save lands in the IOException branch of guardarPuzzle and shows
		// the error toast.
		RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath() + "/"
				+ getString(R.string.slug);
		File files = new File(RUTA_FOTOS);
		if (!files.exists()) {
			files.mkdir();
		}

		main = findViewById(R.id.main);

        // The activity must be started with extras: getExtras returns null otherwise and this line
        // throws.
        nombreDrawable = getIntent().getExtras().getString("img");
        cuento = getIntent().getExtras().getString("cuento");

		drawablePuzzle = this.getResources().getIdentifier(nombreDrawable,
				"drawable", getPackageName());

		// The trash button restarts this activity with the same extras, which cuts and shuffles a
		// fresh set of pieces.
		findViewById(R.id.papelera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sonidos.reproducir(R.raw.sfx_trash, Puzzle_grande.this);
				Intent i = new Intent(Puzzle_grande.this, Puzzle_grande.class);
                i.putExtra("img", nombreDrawable);
                i.putExtra("cuento", cuento);
				startActivity(i);
				finish();
			}
		});

		// Saving goes through the same guardarPuzzle path as sharing, which also shows the saved
		// or error toast.
		findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Splash.c == null){
                    Splash.c = new CommonAds(Puzzle_grande.this);
                }
                Splash.c.mostrarInterstitial("1");
                guardarPuzzle();
            }
        });

		findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                if(Splash.c == null){
                    Splash.c = new CommonAds(Puzzle_grande.this);
                }
                Splash.c.mostrarInterstitial("1");
                Handler handler = new Handler();
                // Wait until the interstitial has been closed before sharing
                final Runnable r = new Runnable()
                {
                    public void run()
                    {
                        if (!Splash.c.isInterstitialFinished()) {
                            // Re-posts this same Runnable, so the check repeats every 500 ms
                            // without a limit until it turns true; the first check runs at once
                            // through r.run below.
                            handler.postDelayed(this, 500);
                        } else {
                            // The board is saved to a file first because the share intent carries
                            // a content URI to that file rather than image bytes.
                            String ruta = guardarPuzzle();
                            try {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the
                                // content URI even though the file belongs to this app.
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                // Turns the file path into a content URI through the provider
                                // named by AUTHORITY; getUriForFile throws
                                // IllegalArgumentException when the file lies outside the
                                // provider's configured paths.
                                Uri fileUri = FileProvider.getUriForFile(Puzzle_grande.this, AUTHORITY, new File(ruta));

                                share.setType("image/jpg");
                                share.putExtra(Intent.EXTRA_STREAM, fileUri);

                                startActivity(Intent.createChooser(share, "Share image using"));

                            } catch (Exception e) {
                                // Any exception in this block ends in a toast rather than leaving
                                // the activity.
                                e.printStackTrace();
                                Toast.makeText(Puzzle_grande.this, "Error sharing the image", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                };
                r.run();
			}

		});

		// main has no size during onCreate; this listener waits for the first layout pass and
		// removes itself at once, so the puzzle is built a single time even though layouts repeat.
		main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						main.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						Guideline g = findViewById(R.id.guideline34);
						ConstraintLayout.LayoutParams plg = (ConstraintLayout.LayoutParams) g.getLayoutParams();
						// guidePercent set to -1 switches the guideline off percentage mode, so
						// guideBegin pins it at main's measured width in pixels.
						plg.guidePercent = -1;
						plg.guideBegin = main.getWidth();
						g.setLayoutParams(plg);

						// Freezes main's height at its measured pixel value so that views added
						// later cannot change it.
						ConstraintLayout.LayoutParams pl = (ConstraintLayout.LayoutParams) main.getLayoutParams();
						pl.height = main.getHeight();
						main.setLayoutParams(pl);

						// Load starts only here because every piece and panel size below is
						// derived from main's width and height.
						new Load().execute();
					}
				});
	}

	/**
	 * doInBackground only starts a plain thread and returns at once, so onPostExecute runs before
	 * the pieces exist; the real work ends in the runOnUiThread block inside that thread.
	 */
	class Load extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			new Thread(new Runnable() {
				public void run() {
					// Decoding and per-pixel masking run off the UI thread; the views must be
					// created back on the UI thread, hence runOnUiThread below.
					piezas = recortar16(drawablePuzzle);

					runOnUiThread(new Runnable() {
						public void run() {
							// Faint guide over the board: with main at 1000x600 it is 700x600
							// placed at x=300, stretched to fill by FIT_XY and drawn at 10%
							// opacity.
							ImageView IV = new ImageView(Puzzle_grande.this);
							IV.setImageResource(drawablePuzzle);
							IV.setLayoutParams(new FrameLayout.LayoutParams((int) (main
									.getWidth() * 0.7f), main.getHeight()));
							IV.setX(main.getWidth() * 0.3f);
							IV.setScaleType(ImageView.ScaleType.FIT_XY);
							IV.setAlpha(0.1f);

                            ImageView backAll = new ImageView(Puzzle_grande.this);
                            backAll.setImageResource(R.drawable.blanco);
                            backAll.setLayoutParams(new FrameLayout.LayoutParams((int) (main
                                    .getWidth() * 0.7f), main.getHeight()));
                            backAll.setX(main.getWidth() * 0.3f);
                            backAll.setScaleType(ImageView.ScaleType.FIT_XY);

							// FrameLayout draws later children on top, so backAll goes in first
							// and the white sheet lies under the faint guide image.
							main.addView(backAll);
							main.addView(IV);

							// Scroll column covering the left 30%; with main 1000 wide it is 300
							// wide and full height.
							sv = new ScrollView(Puzzle_grande.this);
							sv.setLayoutParams(new FrameLayout.LayoutParams((int) (main
									.getWidth() * 0.3f), main.getHeight()));

							ll = new LinearLayout(Puzzle_grande.this);
							ll.setLayoutParams(new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							ll.setOrientation(LinearLayout.VERTICAL);

							sv.addView(ll);

							main.addView(sv);

							// Added after sv so it sits above it and gets the touches; the column
							// is then scrolled by setScrollY in the handler below rather than by
							// its own gesture handling.
							eventos = new View(Puzzle_grande.this);
							eventos.setLayoutParams(new FrameLayout.LayoutParams((int) (main
									.getWidth() * 0.3f), main.getHeight()));
							main.addView(eventos);

							eventos.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// On touch down the start point is recorded and every piece
									// still in the column is hit-tested by vertical position.
									if (event.getAction() == MotionEvent.ACTION_DOWN) {
										xini = event.getX();
										yini = event.getY();

										// -9999 marks pieces already taken out of the list
										int[] posiciones = new int[16];
										if (!pieza1.fuera)
											posiciones[0] = pieza1
													.getYRelativeParent();
										else
											posiciones[0] = -9999;

										if (!pieza2.fuera)
											posiciones[1] = pieza2
													.getYRelativeParent();
										else
											posiciones[1] = -9999;

										if (!pieza3.fuera)
											posiciones[2] = pieza3
													.getYRelativeParent();
										else
											posiciones[2] = -9999;

										if (!pieza4.fuera)
											posiciones[3] = pieza4
													.getYRelativeParent();
										else
											posiciones[3] = -9999;

										if (!pieza5.fuera)
											posiciones[4] = pieza5
													.getYRelativeParent();
										else
											posiciones[4] = -9999;

										if (!pieza6.fuera)
											posiciones[5] = pieza6
													.getYRelativeParent();
										else
											posiciones[5] = -9999;

										if (!pieza7.fuera)
											posiciones[6] = pieza7
													.getYRelativeParent();
										else
											posiciones[6] = -9999;

										if (!pieza8.fuera)
											posiciones[7] = pieza8
													.getYRelativeParent();
										else
											posiciones[7] = -9999;

										if (!pieza9.fuera)
											posiciones[8] = pieza9
													.getYRelativeParent();
										else
											posiciones[8] = -9999;

										if (!pieza10.fuera)
											posiciones[9] = pieza10
													.getYRelativeParent();
										else
											posiciones[9] = -9999;

										if (!pieza11.fuera)
											posiciones[10] = pieza11
													.getYRelativeParent();
										else
											posiciones[10] = -9999;

										if (!pieza12.fuera)
											posiciones[11] = pieza12
													.getYRelativeParent();
										else
											posiciones[11] = -9999;

										if (!pieza13.fuera)
											posiciones[12] = pieza13
													.getYRelativeParent();
										else
											posiciones[12] = -9999;

										if (!pieza14.fuera)
											posiciones[13] = pieza14
													.getYRelativeParent();
										else
											posiciones[13] = -9999;

										if (!pieza15.fuera)
											posiciones[14] = pieza15
													.getYRelativeParent();
										else
											posiciones[14] = -9999;

										if (!pieza16.fuera)
											posiciones[15] = pieza16
													.getYRelativeParent();
										else
											posiciones[15] = -9999;

										// All sixteen tests run, so when ranges overlap the
										// highest-numbered match wins. Example: position 400,
										// height 210, posInicialSV 0 and touch Y 500 gives 400 <
										// 500 < 610 and selects the piece; a touch on no piece
										// leaves the field as it was, which is null after the
										// previous ACTION_UP.
										if (posiciones[0] > -9998
												&& event.getY()
														- posInicialSV > posiciones[0]
												&& event.getY()
														- posInicialSV < posiciones[0]
														+ pieza1.getHeight())
											pieza_seleccionada = pieza1;

                                        if (posiciones[1] > -9998
												&& event.getY()
														- posInicialSV > posiciones[1]
												&& event.getY()
														- posInicialSV < posiciones[1]
														+ pieza2.getHeight())
											pieza_seleccionada = pieza2;

                                        if (posiciones[2] > -9998
												&& event.getY()
														- posInicialSV > posiciones[2]
												&& event.getY()
														- posInicialSV < posiciones[2]
														+ pieza3.getHeight())
											pieza_seleccionada = pieza3;

                                        if (posiciones[3] > -9998
												&& event.getY()
														- posInicialSV > posiciones[3]
												&& event.getY()
														- posInicialSV < posiciones[3]
														+ pieza4.getHeight())
											pieza_seleccionada = pieza4;

                                        if (posiciones[4] > -9998
												&& event.getY()
														- posInicialSV > posiciones[4]
												&& event.getY()
														- posInicialSV < posiciones[4]
														+ pieza5.getHeight())
											pieza_seleccionada = pieza5;

                                        if (posiciones[5] > -9998
												&& event.getY()
														- posInicialSV > posiciones[5]
												&& event.getY()
														- posInicialSV < posiciones[5]
														+ pieza6.getHeight())
											pieza_seleccionada = pieza6;

                                        if (posiciones[6] > -9998
												&& event.getY()
														- posInicialSV > posiciones[6]
												&& event.getY()
														- posInicialSV < posiciones[6]
														+ pieza7.getHeight())
											pieza_seleccionada = pieza7;

                                        if (posiciones[7] > -9998
												&& event.getY()
														- posInicialSV > posiciones[7]
												&& event.getY()
														- posInicialSV < posiciones[7]
														+ pieza8.getHeight())
											pieza_seleccionada = pieza8;

                                        if (posiciones[8] > -9998
												&& event.getY()
														- posInicialSV > posiciones[8]
												&& event.getY()
														- posInicialSV < posiciones[8]
														+ pieza9.getHeight())
											pieza_seleccionada = pieza9;

                                        if (posiciones[9] > -9998
												&& event.getY()
														- posInicialSV > posiciones[9]
												&& event.getY()
														- posInicialSV < posiciones[9]
														+ pieza10.getHeight())
											pieza_seleccionada = pieza10;

                                        if (posiciones[10] > -9998
												&& event.getY()
														- posInicialSV > posiciones[10]
												&& event.getY()
														- posInicialSV < posiciones[10]
														+ pieza11.getHeight())
											pieza_seleccionada = pieza11;

                                        if (posiciones[11] > -9998
												&& event.getY()
														- posInicialSV > posiciones[11]
												&& event.getY()
														- posInicialSV < posiciones[11]
														+ pieza12.getHeight())
											pieza_seleccionada = pieza12;

                                        if (posiciones[12] > -9998
												&& event.getY()
														- posInicialSV > posiciones[12]
												&& event.getY()
														- posInicialSV < posiciones[12]
														+ pieza13.getHeight())
											pieza_seleccionada = pieza13;

                                        if (posiciones[13] > -9998
												&& event.getY()
														- posInicialSV > posiciones[13]
												&& event.getY()
														- posInicialSV < posiciones[13]
														+ pieza14.getHeight())
											pieza_seleccionada = pieza14;

                                        if (posiciones[14] > -9998
												&& event.getY()
														- posInicialSV > posiciones[14]
												&& event.getY()
														- posInicialSV < posiciones[14]
														+ pieza15.getHeight())
											pieza_seleccionada = pieza15;

                                        if (posiciones[15] > -9998
												&& event.getY()
														- posInicialSV > posiciones[15]
												&& event.getY()
														- posInicialSV < posiciones[15]
														+ pieza16.getHeight())
											pieza_seleccionada = pieza16;

									}

									// A move is either a rightward drag that pulls out or steers
									// the selected piece, or a vertical drag that scrolls the
									// column.
									if (event.getAction() == MotionEvent.ACTION_MOVE) {
										if (pieza_seleccionada == null)
											return false;

										// Positive when the finger has moved up since touch down,
										// which scrolls the column further down.
										float dy = yini - event.getY();

										// The threshold is 10% of main's height, not its width:
										// with a height of 600 the finger must be more than 60 px
										// right of where it went down.
										if (xini - event.getX() < -main
												.getHeight() * 0.1f) {
											// On the first crossing the piece is moved from the
											// column into main, marked fuera, and handed a
											// synthetic ACTION_DOWN at (0,0) so its own drag
											// starts; every later move goes to the piece directly
											// through the else branch.
											if (!pieza_seleccionada.fuera) {
												((LinearLayout) pieza_seleccionada
														.getParent())
														.removeView(pieza_seleccionada);
												pieza_seleccionada
														.setLayoutParamsMain();
												main.addView(pieza_seleccionada);
												pieza_seleccionada.fuera = true;
												// This rewrites the incoming event object itself, so
												// the ACTION_UP check further down sees ACTION_DOWN
												// for this event and skips.
												event.setAction(MotionEvent.ACTION_DOWN);
												event.setLocation(0, 0);
												pieza_seleccionada.onTouch(v,
														event);
											} else {
												pieza_seleccionada.onTouch(v,
														event);
											}
										} else {
											// Scrolls relative to where the last gesture left the
											// column: posInicialSV 100 and a 50 px upward drag set
											// the scroll to 150.
											sv.setScrollY((int) (posInicialSV + dy));
										}
									}

									if (event.getAction() == MotionEvent.ACTION_UP) {
										if (pieza_seleccionada == null)
											return false;
										// Saves the final scroll as the base for the next
										// gesture's hit test and scrolling.
										posInicialSV = sv.getScrollY();

										if (pieza_seleccionada.fuera) {
											// Only a piece already on the board gets the up event;
											// a piece still in the column was never handed any
											// part of the gesture.
											pieza_seleccionada.onTouch(v, event);
										}
										pieza_seleccionada = null;
										return false;
									}

									// Returning true for ACTION_DOWN is what keeps the move and up
									// events of the same gesture coming to this listener.
									return true;
								}
							});

							// Every piece gets the same measures: with main at 1000x600 the
							// arguments are 245, 210 and 300, plus its number and this activity.
							pieza1 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 1,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza2 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 2,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza3 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 3,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza4 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 4,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza5 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 5,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza6 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 6,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza7 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 7,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza8 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 8,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza9 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 9,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza10 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 10,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza11 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 11,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza12 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 12,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza13 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 13,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza14 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 14,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza15 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 15,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));
							pieza16 = new PiezaPuzzleGrande(Puzzle_grande.this,
									(int) (main.getWidth() * 0.245f),
									(int) (main.getHeight() * 0.35f), 16,
									Puzzle_grande.this,
									(int) (main.getWidth() * 0.3f));

							// Bitmap index i goes to piece number i+1, tying each number to a
							// fixed tile of the 4x4 grid.
							pieza1.setImageBitmap(piezas[0]);
							pieza2.setImageBitmap(piezas[1]);
							pieza3.setImageBitmap(piezas[2]);
							pieza4.setImageBitmap(piezas[3]);
							pieza5.setImageBitmap(piezas[4]);
							pieza6.setImageBitmap(piezas[5]);
							pieza7.setImageBitmap(piezas[6]);
							pieza8.setImageBitmap(piezas[7]);
							pieza9.setImageBitmap(piezas[8]);
							pieza10.setImageBitmap(piezas[9]);
							pieza11.setImageBitmap(piezas[10]);
							pieza12.setImageBitmap(piezas[11]);
							pieza13.setImageBitmap(piezas[12]);
							pieza14.setImageBitmap(piezas[13]);
							pieza15.setImageBitmap(piezas[14]);
							pieza16.setImageBitmap(piezas[15]);

                            ArrayList<PiezaPuzzleGrande> lista = new ArrayList<>();
							lista.add(pieza1);
							lista.add(pieza2);
							lista.add(pieza3);
							lista.add(pieza4);
							lista.add(pieza5);
							lista.add(pieza6);
							lista.add(pieza7);
							lista.add(pieza8);
                            lista.add(pieza9);
                            lista.add(pieza10);
                            lista.add(pieza11);
                            lista.add(pieza12);
                            lista.add(pieza13);
                            lista.add(pieza14);
                            lista.add(pieza15);
                            lista.add(pieza16);

							// Seeded with nanoTime so each start or restart gives a different
							// column order; the shuffle changes only the list, not which field
							// holds which number.
							Collections.shuffle(lista, new Random(System.nanoTime()));

							// Column order is the shuffled list order, top to bottom.
							ll.addView(lista.get(0));
							ll.addView(lista.get(1));
							ll.addView(lista.get(2));
							ll.addView(lista.get(3));
							ll.addView(lista.get(4));
							ll.addView(lista.get(5));
							ll.addView(lista.get(6));
							ll.addView(lista.get(7));
                            ll.addView(lista.get(8));
                            ll.addView(lista.get(9));
                            ll.addView(lista.get(10));
                            ll.addView(lista.get(11));
                            ll.addView(lista.get(12));
                            ll.addView(lista.get(13));
                            ll.addView(lista.get(14));
                            ll.addView(lista.get(15));
						}
					});
				}
			}).start();

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
		}

	}

	/**
	 * Rebuilds a piece from the board as a new view with the same number, measures and bitmap,
	 * stores it in the field for that number, and appends it to the bottom of the column.
	 */
	public void addViewToLL(PiezaPuzzleGrande p) {
		main.removeView(p);
		// The cast relies on the piece's drawable being the BitmapDrawable that setImageBitmap
		// installs.
		Bitmap image = ((BitmapDrawable) p.getDrawable()).getBitmap();
		PiezaPuzzleGrande pieza = new PiezaPuzzleGrande(Puzzle_grande.this,
				(int) (main.getWidth() * 0.245f),
				(int) (main.getHeight() * 0.35f), p.numPieza,
				Puzzle_grande.this, (int) (main.getWidth() * 0.3f));
		pieza.setImageBitmap(image);

		// Exactly one test matches for numbers 1 to 16; any other number replaces no field, yet
		// the view is still added to the column.
		if (pieza.numPieza == 1)
			pieza1 = pieza;
		if (pieza.numPieza == 2)
			pieza2 = pieza;
		if (pieza.numPieza == 3)
			pieza3 = pieza;
		if (pieza.numPieza == 4)
			pieza4 = pieza;
		if (pieza.numPieza == 5)
			pieza5 = pieza;
		if (pieza.numPieza == 6)
			pieza6 = pieza;
		if (pieza.numPieza == 7)
			pieza7 = pieza;
		if (pieza.numPieza == 8)
			pieza8 = pieza;
        if (pieza.numPieza == 9)
            pieza9 = pieza;
        if (pieza.numPieza == 10)
            pieza10 = pieza;
        if (pieza.numPieza == 11)
            pieza11 = pieza;
        if (pieza.numPieza == 12)
            pieza12 = pieza;
        if (pieza.numPieza == 13)
            pieza13 = pieza;
        if (pieza.numPieza == 14)
            pieza14 = pieza;
        if (pieza.numPieza == 15)
            pieza15 = pieza;
        if (pieza.numPieza == 16)
            pieza16 = pieza;

		ll.addView(pieza);
	}

	/**
	 * Called to check for completion; && stops at the first piece whose correcta() is false, and
	 * only when all sixteen pass is the completion image added and animated.
	 */
	public void piezaSoltada() {
		if (pieza1.correcta() && pieza2.correcta() && pieza3.correcta()
				&& pieza4.correcta() && pieza5.correcta() && pieza6.correcta()
				&& pieza7.correcta() && pieza8.correcta() && pieza9.correcta()
                && pieza10.correcta() && pieza11.correcta() && pieza12.correcta()
                && pieza13.correcta() && pieza14.correcta() && pieza15.correcta()
                && pieza16.correcta()) {
			perfect = new ImageView(this);
			perfect.setImageResource(R.drawable.perfect);
			perfect.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			main.addView(perfect);

			// Passing true makes the scale and fade share one interpolator; the scale grows from
			// 10% to 40% about the parent's centre over 1500 ms while the fade-in takes 1000 ms.
			AnimationSet s = new AnimationSet(true);

			ScaleAnimation sa = new ScaleAnimation(0.1f, 0.4f, 0.1f, 0.4f,
					Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT,
					0.5f);
			sa.setDuration(1500);
			s.addAnimation(sa);

			AlphaAnimation aa = new AlphaAnimation(0, 1);
			aa.setDuration(1000);
			s.addAnimation(aa);

			perfect.startAnimation(s);

			Sonidos.reproducir(R.raw.sfx_aplauso, this);

			s.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Without fillAfter the view returns to its un-animated full-size state when
					// the set ends, so its alpha is set to 0 to hide it instead.
					perfect.setAlpha(0);
					
				}
			});
		}
	}

	/**
	 * Saves only the board: the right 70% of main, without the piece list. With a width of 1000
	 * the crop starts at x=300 and is 699 wide, ending at 999, so rounding cannot run past the
	 * bitmap edge. A failed write gives null instead of the path.
	 */
	public String guardarPuzzle() {
		// Captures main as drawn on screen, the pieces placed on the board included.
		Bitmap b = getBitmapFromView(main);
		Bitmap bitmap = Bitmap.createBitmap(b, (int) (b.getWidth() * 0.3f), 0,
				(int) (b.getWidth() * 0.7f) - 1, b.getHeight());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// JPEG stores no alpha, so the bitmap from getBitmapFromView, drawn over a background or
		// white, is compressed as is at quality 95.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

		// A millisecond timestamp in the name keeps each save from overwriting an earlier one.
		String ruta = RUTA_FOTOS + File.separator + "saved_"
				+ System.currentTimeMillis() + ".jpg";
		File f = new File(ruta);

		try {
			// createNewFile returns false for an existing file and that result is ignored;
			// FileOutputStream truncates the file either way.
			f.createNewFile();
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				// The stream is closed even when the write fails; the IOException still reaches
				// the catch below.
				fo.close();
			}

			Toast.makeText(this, "Picture saved!",
                    Toast.LENGTH_LONG).show();

			// Registers the new file with the media store so it appears to other apps; the
			// completion callback does nothing.
			MediaScannerConnection.scanFile(this, new String[]{ruta},
					null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});
			
		} catch (IOException e) {
            Toast.makeText(this, "Error saving picutre",
                    Toast.LENGTH_LONG).show();
            return null;
		}

        return ruta;
	}

	/**
	 * Stretches the image to 1100x1100 and cuts a 4x4 grid of 350-pixel squares on a 250-pixel
	 * step, so neighbours overlap by 100 and the last row and column end exactly at 1100. Index is
	 * row*4+column: p[6] is row 1, column 2, starting at x=500, y=250. Each tile is then shaped by
	 * its own mask.
	 */
	public Bitmap[] recortar16(int res) {
		Bitmap p[] = new Bitmap[16];
		Bitmap b = BitmapFactory.decodeResource(getResources(), res);

        // The aspect ratio is not kept, and the decoded original is recycled inside
        // getResizedBitmap, so only the returned bitmap may be used afterwards.
        b = getResizedBitmap(b, 1100, 1100);


		p[0] = Bitmap.createBitmap(b, 0, 0, 350, 350);
		p[1] = Bitmap.createBitmap(b, 250, 0, 350, 350);
		p[2] = Bitmap.createBitmap(b, 500, 0, 350, 350);
		p[3] = Bitmap.createBitmap(b, 750, 0, 350, 350);

		p[4] = Bitmap.createBitmap(b, 0, 250, 350, 350);
		p[5] = Bitmap.createBitmap(b, 250, 250, 350, 350);
		p[6] = Bitmap.createBitmap(b, 500, 250, 350, 350);
		p[7] = Bitmap.createBitmap(b, 750, 250, 350, 350);

		p[8] = Bitmap.createBitmap(b, 0, 500, 350, 350);
		p[9] = Bitmap.createBitmap(b, 250, 500, 350, 350);
		p[10] = Bitmap.createBitmap(b, 500, 500, 350, 350);
		p[11] = Bitmap.createBitmap(b, 750, 500, 350, 350);

		p[12] = Bitmap.createBitmap(b, 0, 750, 350, 350);
		p[13] = Bitmap.createBitmap(b, 250, 750, 350, 350);
		p[14] = Bitmap.createBitmap(b, 500, 750, 350, 350);
		p[15] = Bitmap.createBitmap(b, 750, 750, 350, 350);

		aplicarMascara(p[0], R.drawable.grande1);
		aplicarMascara(p[1], R.drawable.grande2);
		aplicarMascara(p[2], R.drawable.grande3);
		aplicarMascara(p[3], R.drawable.grande4);

		aplicarMascara(p[4], R.drawable.grande5);
		aplicarMascara(p[5], R.drawable.grande6);
		aplicarMascara(p[6], R.drawable.grande7);
		aplicarMascara(p[7], R.drawable.grande8);

		aplicarMascara(p[8], R.drawable.grande9);
		aplicarMascara(p[9], R.drawable.grande10);
		aplicarMascara(p[10], R.drawable.grande11);
		aplicarMascara(p[11], R.drawable.grande12);

        aplicarMascara(p[12], R.drawable.grande13);
        aplicarMascara(p[13], R.drawable.grande14);
        aplicarMascara(p[14], R.drawable.grande15);
        aplicarMascara(p[15], R.drawable.grande16);

		// This method runs on the worker thread, so hiding the loading panel has to be posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.loadingPanel).setVisibility(View.GONE);
			}
		});

		return p;
	}

	/**
	 * Changes pt in place: the mask is stretched to pt's size, and each pixel whose mask red value
	 * is above 128 becomes fully transparent. A mask red of 200 clears the pixel; 128 keeps it.
	 * With 350x350 tiles that is 122,500 getPixel calls per tile, 1,960,000 for all sixteen.
	 */
	public void aplicarMascara(Bitmap pt, int mascara) {
		// Marks the bitmap as carrying alpha so the transparent pixels written below show as
		// transparent when drawn.
		pt.setHasAlpha(true);
		Bitmap p = BitmapFactory.decodeResource(getResources(), mascara);
        p = getResizedBitmap(p, pt.getWidth(), pt.getHeight());

		// Pixels where the mask is light become transparent
		for (int x = 0; x < pt.getWidth(); x++) {
			for (int y = 0; y < pt.getHeight(); y++) {
				try {
					// Only the red channel decides; an exception on a pixel is swallowed and
					// leaves that pixel unchanged, then the loop goes on.
					if (Color.red(p.getPixel(x, y)) > 128) {
						pt.setPixel(x, y, Color.TRANSPARENT);
					}
				} catch (Exception e) {

				}
			}
		}
	}

    /**
     * Stretches to exactly newWidth x newHeight, so a 2200x1650 input gets scales 0.5 and about
     * 0.667. The input bitmap is recycled, unless it already has the size and is returned itself,
     * so callers must use only the returned bitmap.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        if (resizedBitmap != bm) bm.recycle();
        return resizedBitmap;
    }

	/**
	 * Renders the view into a new ARGB_8888 bitmap of its current size, so the view must already
	 * be laid out with a non-zero size or createBitmap throws.
	 */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null) {
			bgDrawable.draw(canvas);
		} else {
			// With no background drawable the canvas is filled white first, so areas the view
			// leaves transparent come out white.
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Does nothing before the puzzle has been completed, since perfect is null until piezaSoltada
	 * creates it.
	 */
	public void ocultarCompletado() {
		if (perfect != null) {
			perfect.setAlpha(0);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Passed on to Sonidos after the framework's own resume handling.
        Sonidos.onResume();
    }
}
