/*
 * Runs the four-piece level of a jigsaw game: the drawable named by the "img" extra is cut into
 * four overlapping masked tiles, which are shuffled into a scrollable column on the left 30% of
 * the screen beside a faint guide copy of the image on the right 70%. A transparent touch layer
 * over the column either scrolls it by hand or, on a rightward swipe, moves the touched piece into
 * the main frame and forwards the drag to that piece. addViewToLL puts a piece back into the
 * column, and piezaSoltada shows an animated "perfect" image with applause once all four pieces
 * report correct. Toolbar buttons restart the level, open the nine-piece or large level with the
 * same extras, save the board's right part as a JPEG, or share that file through a FileProvider
 * after the interstitial has closed. Board building waits for main to be measured, because every
 * size comes from main's width and height.
 */
package com.evdatia.tinsoldier;

import android.app.Activity;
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
import java.util.List;
import java.util.Random;

public class Puzzle extends Activity {

    /**
     * Folder named after the slug string under external storage, created in onCreate if absent;
     * guardarPuzzle writes its JPEGs here.
     */
    String RUTA_FOTOS;
    /**
     * Drawable name and story received as extras; they are passed on unchanged whenever this level
     * restarts or another level is opened.
     */
    String nombreDrawable, cuento;
    /**
     * Resource id looked up from nombreDrawable with getIdentifier, which yields 0 when no
     * drawable of that name exists.
     */
    int drawablePuzzle;
    ScrollView sv;
    /**
     * Column scroll offset saved on each ACTION_UP; it is the base that manual scrolling adds to
     * and the offset subtracted from touch Y when hit-testing pieces.
     */
    float posInicialSV;
    LinearLayout ll;
    /**
     * Masked tiles from recortar4, filled on a worker thread before the UI runnable reads them.
     */
    Bitmap[] piezas;
    /**
     * Piece chosen on ACTION_DOWN and cleared on ACTION_UP; while null, move and up events are
     * ignored.
     */
    PiezaPuzzle pieza_seleccionada;
    /**
     * Pieces held by number, whatever their shuffled position; addViewToLL repoints the matching
     * field at a new instance so these always name the live view.
     */
    PiezaPuzzle pieza1, pieza2, pieza3, pieza4;
    ImageView perfect;
    View eventos;
    /**
     * Touch coordinates at ACTION_DOWN, used to measure swipe distance.
     */
    float xini, yini;
    FrameLayout main;
    ImageView lvl1, lvl2, lvl3;

    boolean inicializado = false;
    /**
     * Must match the authority of a FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    private static final String AUTHORITY = "com.evdatia.tinsoldier.fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-screen and no-title flags must be set before setContentView; requesting a window
        // feature after content is set throws.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.puzzle_banner);

        // The ad helper is shared as a static on Splash; it is created here if still null, then an
        // interstitial is requested on entry.
        if (Splash.c ==null){
            Splash.c = new CommonAds(this);
        }
        Splash.c.mostrarInterstitial("1");



        lvl1 = findViewById(R.id.nivel1);
        lvl2 = findViewById(R.id.nivel2);
        lvl3 = findViewById(R.id.nivel3);

        // This activity is level one, so only its icon is shown as on.
        lvl1.setImageResource(R.drawable.puzzle_nivel1_on);
        lvl2.setImageResource(R.drawable.puzzle_nivel2_off);
        lvl3.setImageResource(R.drawable.puzzle_nivel3_off);

        // An empty click listener makes the loading panel consume taps, so the board under it
        // can't be touched until recortar4 hides the panel.
        findViewById(R.id.loadingPanel).setOnClickListener(view -> {

        });

        // Opening another level forwards both extras and finishes this activity so it does not
        // stay on the back stack.
        lvl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Puzzle.this, Puzzle_nueve.class);
                i.putExtra("img", nombreDrawable);
                i.putExtra("cuento", cuento);
                startActivity(i);
                finish();
            }
        });

        lvl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Puzzle.this, Puzzle_grande.class);
                i.putExtra("img", nombreDrawable);
                i.putExtra("cuento", cuento);
                startActivity(i);
                finish();
            }
        });

        // mkdir creates only the last path segment, and its result is not checked.
        RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath() +"/" + getString(R.string.slug);
        File file = new File(RUTA_FOTOS);
        if (!file.exists()) {
            file.mkdir();
        }

        main = findViewById(R.id.main);
        // The activity must be started with an extras bundle; getExtras() returning null would
        // throw here.
        nombreDrawable = getIntent().getExtras().getString("img");
        cuento = getIntent().getExtras().getString("cuento");
        drawablePuzzle = getResources().getIdentifier(nombreDrawable, "drawable", getPackageName());


        findViewById(R.id.papelera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Sonidos.reproducir(R.raw.sfx_trash,Puzzle.this);

                // Restarts this level with the same image and story, freshly shuffled.
                Intent i = new Intent(Puzzle.this, Puzzle.class);
                i.putExtra("img", nombreDrawable);
                i.putExtra("cuento", cuento);
                startActivity(i);
                finish();
            }
        });

        // Saving requests the interstitial but writes the file at once, without waiting for the
        // ad.
        findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Splash.c ==null){
                    Splash.c = new CommonAds(Puzzle.this);
                }
                Splash.c.mostrarInterstitial("1");
                guardarPuzzle();
            }
        });

        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Splash.c ==null){
                    Splash.c = new CommonAds(Puzzle.this);
                }
                Splash.c.mostrarInterstitial("1");

                // The runnable re-posts itself every 500 ms until the interstitial reports
                // finished, then saves and shares; the Handler is built on the UI thread, so the
                // checks run there.
                final Handler handler = new Handler();
                // Espera a que termine el interstitial antes de compartir
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!Splash.c.isInterstitialFinished()) {
                            handler.postDelayed(this, 500);
                        } else {
                            // If saving failed, r is null and new File(r) throws
                            // NullPointerException, which the catch turns into the error toast.
                            String r = guardarPuzzle();
                            try {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // Lets the receiving app read the content URI without storage
                                // permission of its own.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri imageUri = FileProvider.getUriForFile(Puzzle.this,AUTHORITY,new File(r));
                                shareIntent.setType("image/jpg");
                                shareIntent.putExtra(Intent.EXTRA_STREAM,imageUri);
                                startActivity(Intent.createChooser(shareIntent,"Share image using"));


                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(Puzzle.this, "Error sharing the image", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                };
                // The first check runs at once, so sharing starts with no delay when no ad is
                // showing.
                runnable.run();
            }
        });

        // Runs once after main is laid out, because the listener removes itself at its first call.
        main.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        main.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        Guideline g34 = findViewById(R.id.guideline34);
                        ConstraintLayout.LayoutParams l34 = (ConstraintLayout.LayoutParams) g34.getLayoutParams();
                        // A percent of -1 turns off percent placement, so guideBegin puts the
                        // guideline at an absolute offset equal to main's width.
                        l34.guidePercent = -1;
                        l34.guideBegin = main.getWidth();
                        g34.setLayoutParams(l34);

                        // Loading starts only here because piece and column sizes need main's
                        // measured size.
                        new Load().execute();
                    }
                });
    }

    /**
     * Takes a piece out of main and appends a new PiezaPuzzle with the same bitmap and number to
     * the end of the column, built with the same size arguments as at first creation. Example:
     * main 1000x600 gives a 420x360 piece, last argument 300, a column slot 180 high and margins
     * of 15 (1000*0.3*0.05).
     */
    public void addViewToLL(PiezaPuzzle p){
        main.removeView(p);

        Bitmap bm = ((BitmapDrawable) p.getDrawable()).getBitmap();
        PiezaPuzzle nueva = new PiezaPuzzle(Puzzle.this, (int) (main.getWidth() * .6f * .7f), (int) (main.getHeight() *  .6f),
                p.numPieza, Puzzle.this, (int) (main.getWidth()*0.3f));
        nueva.setImageBitmap(bm);
        // Repointing the field makes the completion check and the column hit test use the new
        // instance instead of the removed one.
        if (nueva.numPieza == 1) {
            pieza1 = nueva;
        }
        if (nueva.numPieza == 2) {
            pieza2 = nueva;
        }
        if (nueva.numPieza == 3) {
            pieza3 = nueva;
        }
        if (nueva.numPieza == 4) {
            pieza4 = nueva;
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (main.getHeight() * .3f));
        lp.topMargin = (int) (main.getWidth() * 0.3f * .05f);
        lp.bottomMargin = (int) (main.getWidth() * 0.3f * .05f);
        ll.addView(nueva, lp);
    }

    /**
     * Needs all four pieces to exist, which holds once Load's UI runnable has run.
     */
    public void piezaSoltada() {
        if (pieza1.correcta() && pieza2.correcta() && pieza3.correcta() && pieza4.correcta()) {
            perfect = new ImageView(Puzzle.this);
            perfect.setImageResource(R.drawable.perfect);
            perfect.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            main.addView(perfect);

            AnimationSet s = new AnimationSet(true);
            // Grows from 10% to 40% of its size about its centre over 1.5 s while fading in over 1
            // s; true makes both animations share one interpolator.
            ScaleAnimation sa = new ScaleAnimation(.1f, .4f, .1f, .4f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            sa.setDuration(1500);
            s.addAnimation(sa);
            AlphaAnimation alpha = new AlphaAnimation(0, 1);
            alpha.setDuration(1000);
            s.addAnimation(alpha);
            perfect.startAnimation(s);

            Sonidos.reproducir(R.raw.sfx_aplauso,Puzzle.this);

            s.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the animation ends the view falls back to its own alpha, so setting 0
                    // here hides the image while it stays in main.
                    perfect.setAlpha(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Returns the saved file's path, which the share button needs for its content URI.
     */
    public String guardarPuzzle() {
        Bitmap resultado = getBitmapFromView(main);
        // Keeps the right 70%, dropping the column. Example: width 1000 gives x 300 and width 699,
        // so columns 300 to 998 are kept and x plus width stays inside the bitmap.
        Bitmap crop = Bitmap.createBitmap(resultado, (int) (resultado.getWidth() * .3f), 0, (int) (resultado.getWidth() * .7f) - 1, resultado.getHeight());


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        crop.compress(Bitmap.CompressFormat.JPEG, 95, bytes);


        // The millisecond timestamp gives each save its own file name.
        String imagePath = RUTA_FOTOS + File.separator + "saved_" + System.currentTimeMillis() + ".jpg";
        File f = new File(imagePath);
        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            Toast.makeText(Puzzle.this, "Picture saved!", Toast.LENGTH_LONG).show();
            // Scanning adds the new file to the media store so galleries list it; the completion
            // callback does nothing.
            MediaScannerConnection.scanFile(Puzzle.this, new String[]{imagePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });


        } catch (IOException e) {
            Toast.makeText(Puzzle.this, "Error saving picutre", Toast.LENGTH_LONG).show();
            return null;
        }

        // The path is returned once the write succeeded; a failure gave null.
        return imagePath;
    }


    /**
     * doInBackground only starts another thread and returns at once, so onPostExecute does not
     * mean the pieces are ready.
     */
    class Load extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            new Thread(new Runnable() {
                public void run() {
                    // The per-pixel masking in recortar4 runs off the UI thread; views are built
                    // afterwards on the UI thread.
                    piezas = recortar4(drawablePuzzle);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView vista = new ImageView(Puzzle.this);
                            vista.setImageResource(drawablePuzzle);
                            Bitmap bm = BitmapFactory.decodeResource(getResources(), drawablePuzzle);
                            // The image is scaled to 566x566 and its centre 500x500 is cut out
                            // from offset 33 (33 + 500 + 33 = 566), then stretched over the right
                            // 70% of main.
                            vista.setImageBitmap(Bitmap.createBitmap(getResizedBitmap(bm,566,566),33,33,500,500));
                            vista.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * .7f), main.getHeight()));
                            vista.setX(main.getWidth() * .3f);
                            vista.setScaleType(ImageView.ScaleType.FIT_XY);

                            vista.setAlpha(.1f);

                            ImageView blanco = new ImageView(Puzzle.this);
                            blanco.setImageResource(R.drawable.blanco);
                            blanco.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * .7f), main.getHeight()));
                            blanco.setX(main.getWidth() * .3f);
                            blanco.setScaleType(ImageView.ScaleType.FIT_XY);
                            // FrameLayout draws children in adding order, so the white sheet lies
                            // under the 10%-alpha guide image.
                            main.addView(blanco);

                            main.addView(vista);

                            sv = new ScrollView(Puzzle.this);
                            sv.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * .3f), main.getHeight()));
                            ll = new LinearLayout(Puzzle.this);
                            ll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                            ll.setOrientation(LinearLayout.VERTICAL);
                            sv.addView(ll);
                            main.addView(sv);

                            // Added after the ScrollView, this view lies on top of the column and
                            // takes its touches, so the column is scrolled by hand with
                            // setScrollY.
                            eventos = new View(Puzzle.this);
                            eventos.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * .3f), main.getHeight()));
                            main.addView(eventos);

                            eventos.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        xini = event.getX();
                                        yini = event.getY();

                                        // Pieces already moved into main get -9999, which the
                                        // checks below skip through the greater-than -9998 test.
                                        int posY[] = new int[4];
                                        if (!pieza1.fuera) {
                                            posY[0] = pieza1.getYRelativeParent();
                                        } else {
                                            posY[0] = -9999;
                                        }
                                        if (!pieza2.fuera) {
                                            posY[1] = pieza2.getYRelativeParent();
                                        } else {
                                            posY[1] = -9999;
                                        }
                                        if (!pieza3.fuera) {
                                            posY[2] = pieza3.getYRelativeParent();
                                        } else {
                                            posY[2] = -9999;
                                        }
                                        if (!pieza4.fuera) {
                                            posY[3] = pieza4.getYRelativeParent();
                                        } else {
                                            posY[3] = -9999;
                                        }

                                        // A piece is chosen when touch Y minus posInicialSV lies
                                        // strictly between its top and bottom. Example: offset 0,
                                        // piece top 195 and height 180, a touch at 250 selects it.
                                        // Later checks overwrite earlier ones, so on overlap the
                                        // higher-numbered piece wins.
                                        if (posY[0] > -9998 && event.getY() - posInicialSV > posY[0] && event.getY() - posInicialSV < (posY[0] + pieza1.getHeight())) {
                                            pieza_seleccionada = pieza1;
                                        }
                                        if (posY[1] > -9998 && event.getY() - posInicialSV > posY[1] && event.getY() - posInicialSV < (posY[1] + pieza2.getHeight())) {
                                            pieza_seleccionada = pieza2;
                                        }
                                        if (posY[2] > -9998 && event.getY() - posInicialSV > posY[2] && event.getY() - posInicialSV < (posY[2] + pieza3.getHeight())) {
                                            pieza_seleccionada = pieza3;
                                        }
                                        if (posY[3] > -9998 && event.getY() - posInicialSV > posY[3] && event.getY() - posInicialSV < (posY[3] + pieza4.getHeight())) {
                                            pieza_seleccionada = pieza4;
                                        }
                                    }
                                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                        if (pieza_seleccionada == null) {
                                            return false;
                                        }

                                        // Positive when the finger moves up. Example: down at 400
                                        // and now at 300 gives 100, so the column scrolls to
                                        // posInicialSV + 100.
                                        float diffy = yini - event.getY();
                                        // With main 600 high, the finger must move more than 60 px
                                        // to the right of where it went down.
                                        if (xini - event.getX() < -main.getHeight() * .1f) {//Si se desliza lateralmente mas de un 10% de la altura de la pantalla
                                            if (!pieza_seleccionada.fuera) {

                                                //Creamos la misma imagen pero en Main para poder moverla libremente
                                                LinearLayout lll = (LinearLayout) pieza_seleccionada.getParent();
                                                lll.removeView(pieza_seleccionada);
                                                pieza_seleccionada.setLayoutParamsMain();
                                                main.addView(pieza_seleccionada);
                                                pieza_seleccionada.fuera = true;

                                                // The same event is turned into an ACTION_DOWN at
                                                // (0, 0) so the piece starts its own drag; later
                                                // moves are passed to it unchanged.
                                                event.setAction(MotionEvent.ACTION_DOWN);
                                                event.setLocation(0, 0);
                                                pieza_seleccionada.onTouch(v, event);
                                            } else {
                                                pieza_seleccionada.onTouch(v, event);
                                            }
                                        } else {
                                            // Any move short of the swipe threshold, sideways
                                            // included, only scrolls the column.
                                            sv.setScrollY((int) (posInicialSV + diffy));
                                        }
                                    }
                                    if (event.getAction() == MotionEvent.ACTION_UP) {

                                        if (pieza_seleccionada == null) {
                                            return false;
                                        }

                                        posInicialSV = sv.getScrollY();//Guardamos la ultima posicion en la que se quedo el scroll
                                        if (pieza_seleccionada.fuera) {
                                            // Only a piece in main gets the release; a column
                                            // piece has no drag to end.
                                            pieza_seleccionada.onTouch(v, event);
                                        }
                                        pieza_seleccionada = null;
                                        return false;
                                    }
                                    // Returning true for ACTION_DOWN keeps later MOVE and UP
                                    // events of the gesture coming to this listener.
                                    return true;
                                }
                            });

                            //creamos las piezas
                            pieza1 = new PiezaPuzzle(Puzzle.this, (int) (main.getWidth() * .6f * .7f), (int) (main.getHeight() * .6f), 1, Puzzle.this, (int) (main.getWidth() * .3f));
                            // Each piece is 42% of main's width by 60% of its height, the same
                            // arguments addViewToLL uses.
                            pieza2 = new PiezaPuzzle(Puzzle.this, (int) (main.getWidth() * .6f * .7f), (int) (main.getHeight() * .6f), 2, Puzzle.this, (int) (main.getWidth() * .3f));
                            pieza3 = new PiezaPuzzle(Puzzle.this, (int) (main.getWidth() * .6f * .7f), (int) (main.getHeight() * .6f), 3, Puzzle.this, (int) (main.getWidth() * .3f));
                            pieza4 = new PiezaPuzzle(Puzzle.this, (int) (main.getWidth() * .6f * .7f), (int) (main.getHeight() * .6f), 4, Puzzle.this, (int) (main.getWidth() * .3f));
                            pieza1.setImageBitmap(piezas[0]);
                            pieza2.setImageBitmap(piezas[1]);
                            pieza3.setImageBitmap(piezas[2]);
                            pieza4.setImageBitmap(piezas[3]);

                            List<PiezaPuzzle> lista = new ArrayList<>();
                            lista.add(pieza1);
                            lista.add(pieza2);
                            lista.add(pieza3);
                            lista.add(pieza4);
                            // Seeding with nanoTime gives a new column order on each load, while
                            // pieza1 to pieza4 keep their numbers.
                            Collections.shuffle(lista, new Random(System.nanoTime()));//Barajamos la lista

                            //Añadimos las piezas en orden aleatorio al linearLayout
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (main.getHeight() * .3f));
                            lp.topMargin = (int) (main.getWidth() * 0.3f * .05f);
                            lp.bottomMargin = (int) (main.getWidth() * 0.3f * .05f);
                            // One LayoutParams instance serves all four slots, so every slot gets
                            // the same height and margins.
                            ll.addView(lista.get(0), lp);
                            ll.addView(lista.get(1), lp);
                            ll.addView(lista.get(2), lp);
                            ll.addView(lista.get(3), lp);
                        }
                    });
                }
            }).

                    start();

            return null;
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);
        }
    }

    /**
     * Called from a worker thread, so hiding the loading panel is posted to the UI thread.
     */
    public Bitmap[] recortar4(int res) {
        Bitmap[] piezas = new Bitmap[4];
        Bitmap pequena = BitmapFactory.decodeResource(getResources(), res);
        // The image is squashed to 500x500 whatever its ratio, so tile offsets below are fixed
        // pixel values.
        pequena = getResizedBitmap(pequena, 500, 500);

        // Tiles of 300x300 start at 0 or 200 on each axis, so neighbours share 100 px: tile 1
        // covers x 0 to 299, tile 2 x 200 to 499.
        piezas[0] = Bitmap.createBitmap(pequena, 0, 0, 300, 300);
        piezas[1] = Bitmap.createBitmap(pequena, 200, 0, 300, 300);
        piezas[2] = Bitmap.createBitmap(pequena, 0, 200, 300, 300);
        piezas[3] = Bitmap.createBitmap(pequena, 200, 200, 300, 300);

        // Masks are given in the same order as tiles, so tile index i matches piece number i + 1.
        aplicarMascara(piezas[0], R.drawable.pieza_cuatro1);
        aplicarMascara(piezas[1], R.drawable.pieza_cuatro2);
        aplicarMascara(piezas[2], R.drawable.pieza_cuatro3);
        aplicarMascara(piezas[3], R.drawable.pieza_cuatro4);

        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        });

        return piezas;
    }

    public void aplicarMascara(Bitmap bm, int mascara) {
        bm.setHasAlpha(true);
        // The mask is stretched to the tile's size so each mask pixel lines up with one tile
        // pixel.
        Bitmap pieza = getResizedBitmap(BitmapFactory.decodeResource(getResources(), mascara), bm.getWidth(), bm.getHeight());
        for (int x = 0; x < bm.getWidth(); x++) {
            for (int y = 0; y < bm.getHeight(); y++) {
                try {
                    int pixel = pieza.getPixel(x, y);
                // Only the red channel is read: a mask value of 255 clears the tile pixel and 0
                // keeps it; pixels with red at or below 128 stay unchanged.
                if (Color.red(pixel) > 128) {//Si el pixel es blanco
                    bm.setPixel(x, y, Color.TRANSPARENT);//Lo hacemos transparente
                }
                }catch (Exception e){}
            }
        }
    }

    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Separate factors allow the aspect ratio to change. Example: 1000x800 to 500x500 gives
        // 0.5 and 0.625.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Filtering is off, so scaling picks nearest pixels without smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        // The input bitmap is recycled, unless it already has the size and is returned itself, so
        // callers must use only the returned bitmap.
        if (resizedBitmap != bm) bm.recycle();
        return resizedBitmap;
    }

    public static Bitmap getBitmapFromView(View view) {
        // The view must have non-zero width and height, which createBitmap requires.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            // With no background the canvas is filled white, so transparent parts come out white
            // in the JPEG.
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Hides the completion image if one was shown; before the first completion perfect is null and
     * nothing happens.
     */
    public void ocultarCompletado() {
        if (perfect != null) {
            perfect.setAlpha(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Sonidos.onResume();
    }

}
