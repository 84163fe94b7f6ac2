/*
 * Runs the nine-piece (3x3) level of a picture jigsaw. onCreate wires the buttons, then waits for
 * the first layout of main, because every size depends on main's width and height. It then runs
 * Load, whose thread cuts the picture into nine masked tiles with recortar9 and aplicarMascara.
 * Back on the UI thread it lays out a faint guide picture on the right 70% of main, a scrolling
 * list of shuffled pieces on the left 30%, and a transparent touch overlay on top of the list. The
 * overlay shares pieza_seleccionada, xini/yini and posInicialSV across one gesture, so a touch
 * either scrolls the list or drags a piece onto the board. piezaSoltada shows the completion image
 * once all nine pieces report correcta(); save and share write the board area to a JPEG.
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
import java.util.Random;

public class Puzzle_nueve extends Activity {

    /**
     * Root board container: its left 30% holds the piece list and its right 70% the guide picture
     * and placed pieces.
     */
    FrameLayout main;
    /**
     * Vertical list inside sv holding the pieces that have not been dragged onto the board yet.
     */
    LinearLayout ll;
    /**
     * Piece picked on ACTION_DOWN by the overlay; reset to null on ACTION_UP, so it only lives for
     * one gesture.
     */
    PiezaPuzzleNueve pieza_seleccionada;
    /**
     * Piece n shows tile n-1 of recortar9. addViewToLL replaces these references, so they always
     * point at the view currently on screen.
     */
    PiezaPuzzleNueve pieza1,pieza2,pieza3,pieza4,pieza5,pieza6,pieza7,pieza8,pieza9;
    /**
     * Drawable name from the "img" extra; it is resolved to drawablePuzzle and passed on unchanged
     * when switching level or restarting.
     */
    String nombreDrawable;
    int drawablePuzzle;

    View eventos;

    /**
     * Folder for saved pictures, built in onCreate from the external storage root and the slug
     * string.
     */
    String RUTA_FOTOS;
    ScrollView sv;
    /**
     * xini/yini are the overlay coordinates of the last touch-down; posInicialSV is sv's scroll
     * offset stored at the last ACTION_UP and is used both as the base for scrolling and to shift
     * touch Y in piece selection.
     */
    float xini, yini, posInicialSV;

    /**
     * Must equal the authority of a FileProvider declared by the app, or getUriForFile throws and
     * sharing ends in the error toast.
     */
    private static final String AUTHORITY = "com.evdatia.tinsoldier.fileprovider";

    ImageView perfect;

    /**
     * Level selectors; onCreate lights only lvl2 because this activity is the middle level.
     */
    ImageView lvl1,lvl2,lvl3;

    Bitmap piezas[];

    boolean inicializado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView, otherwise Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.puzzle_banner);

        if(Splash.c==null) {
            Splash.c = new CommonAds(Puzzle_nueve.this);
        }

        Splash.c.mostrarInterstitial("1");



        lvl1 = findViewById(R.id.nivel1);
        lvl2 = findViewById(R.id.nivel2);
        lvl3 = findViewById(R.id.nivel3);
        lvl1.setImageResource(R.drawable.puzzle_nivel1_off);
        lvl2.setImageResource(R.drawable.puzzle_nivel2_on);
        lvl3.setImageResource(R.drawable.puzzle_nivel3_off);

        // Swallows touches while the loading panel is visible
        findViewById(R.id.loadingPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        lvl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the first level with the same picture and story, and finishes this
                // one so Back does not return to it.
                Intent i = new Intent(Puzzle_nueve.this, Puzzle.class);
                i.putExtra("img",nombreDrawable);
                i.putExtra("cuento",cuento);
                startActivity(i);
                finish();
            }
        });

        lvl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the third level, carrying over the same two extras.
                Intent i = new Intent(Puzzle_nueve.this, Puzzle_grande.class);
                i.putExtra("img",nombreDrawable);
                i.putExtra("cuento", cuento);
                startActivity(i);
                finish();
            }
        });






        // Pictures go into a folder named by the slug string under external storage; mkdir creates
        // only that last directory and its result is not checked.
        RUTA_FOTOS =  Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.slug);
        File file = new File( RUTA_FOTOS );
        if (!file.exists()) {
            file.mkdir();
        }

        main = findViewById(R.id.main);
        // Requires the launching intent to carry the "img" and "cuento" extras.
        nombreDrawable = getIntent().getExtras().getString("img");
        cuento = getIntent().getExtras().getString("cuento");
        // getIdentifier returns 0 when no drawable has this name.
        drawablePuzzle = getResources().getIdentifier(nombreDrawable, "drawable", getPackageName());

        findViewById(R.id.papelera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts this same activity with the same extras, which builds and shuffles a
                // fresh set of pieces.
                Sonidos.reproducir(R.raw.sfx_trash, Puzzle_nueve.this);
                Intent i = new Intent(Puzzle_nueve.this,Puzzle_nueve.class);
                i.putExtra("img",nombreDrawable);
                i.putExtra("cuento",cuento);
                startActivity(i);
                finish();
            }
        });

        findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Splash.c==null) {
                    Splash.c = new CommonAds(Puzzle_nueve.this);
                }

                Splash.c.mostrarInterstitial("1");

                // The returned path is not needed here; guardarPuzzle shows its own success or
                // error toast.
                guardarPuzzle();
            }
        });

        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Splash.c==null) {
                    Splash.c = new CommonAds(Puzzle_nueve.this);
                }

                Splash.c.mostrarInterstitial("1");

                // Created on the UI thread, so the retries below and the save they trigger also
                // run on the UI thread.
                final Handler handler = new Handler();
                // Waits until the interstitial is closed before saving and sharing
                Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        // Re-checks every 500 ms until isInterstitialFinished reports true, then
                        // saves and shares once.
                        if (!Splash.c.isInterstitialFinished()) {
                            handler.postDelayed(this, 500);
                        } else {

                            String ruta = guardarPuzzle();
                            try {
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                // A content URI is shared instead of a file path, and
                                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
                                Uri uri = FileProvider.getUriForFile(Puzzle_nueve.this, AUTHORITY, new File(ruta));

                                shareIntent.setType("image/jpg");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                startActivity(Intent.createChooser(shareIntent, "Share image using"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(Puzzle_nueve.this, "Error sharing the image", Toast.LENGTH_LONG).show();
                            }




                        }
                    }
                };

                // The first check runs at once and synchronously; only the retries are posted.
                run.run();


            }
        });


        // main has width and height 0 until its first layout, and every piece and guide size below
        // derives from them, so loading waits for this callback.
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the layout changes made here and by Load do not trigger this
                // callback again and build a second set of pieces.
                main.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Guideline guideline = findViewById(R.id.guideline34);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
                // guidePercent -1 turns off the percent placement so guideBegin applies; the
                // guideline then sits main.getWidth() pixels from the start edge, e.g. 1000 px for
                // a 1000 px wide board.
                params.guidePercent=-1;
                params.guideBegin= main.getWidth();
                guideline.setLayoutParams(params);

                new Load().execute();
            }
        });

    }

    /**
     * Puts a piece back in the list by replacing its view with a new one that has the same number
     * and bitmap. For a 1000x600 board the new piece is 326x279, and the last argument is 300, the
     * list strip width. It is appended at the end of ll, not at its old position.
     */
    public void addViewToLL(PiezaPuzzleNueve v){
        main.removeView(v);

        Bitmap b = ((BitmapDrawable)v.getDrawable()).getBitmap();
        PiezaPuzzleNueve nueva = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), v.numPieza, this, ((int) (main.getWidth()*0.3f)));
        nueva.setImageBitmap(b);

        // The matching field must point at the new view, because piezaSoltada and the overlay's
        // hit test read these fields; keeping the removed view would test a detached piece.
        if(nueva.numPieza==1) pieza1 = nueva;
        if(nueva.numPieza==2) pieza2 = nueva;
        if(nueva.numPieza==3) pieza3 = nueva;
        if(nueva.numPieza==4) pieza4 = nueva;
        if(nueva.numPieza==5) pieza5 = nueva;
        if(nueva.numPieza==6) pieza6 = nueva;
        if(nueva.numPieza==7) pieza7 = nueva;
        if(nueva.numPieza==8) pieza8 = nueva;
        if(nueva.numPieza==9) pieza9 = nueva;


        ll.addView(nueva);
    }

    /**
     * Checks all nine pieces on each call and does nothing unless each one reports correcta().
     */
    public void piezaSoltada(){
        if(pieza1.correcta() && pieza2.correcta() && pieza3.correcta() && pieza4.correcta() && pieza5.correcta() && pieza6.correcta() && pieza7.correcta() && pieza8.correcta() && pieza9.correcta()){

            // A new overlay is added to main each time the check passes; perfect keeps only the
            // latest one for ocultarCompletado.
            perfect = new ImageView(this);
            perfect.setImageResource(R.drawable.perfect);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            perfect.setLayoutParams(params);
            main.addView(perfect);

            // AnimationSet(true) shares one interpolator: the image grows from 10% to 40% of its
            // size about its centre over 1500 ms and fades in over the first 1000 ms.
            AnimationSet anim = new AnimationSet(true);

            ScaleAnimation sa = new ScaleAnimation(0.1f, 0.4f, 0.1f, 0.4f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            sa.setDuration(1500);
            anim.addAnimation(sa);
            AlphaAnimation a = new AlphaAnimation(0f, 1f);
            a.setDuration(1000);
            anim.addAnimation(a);

            perfect.startAnimation(anim);
            Sonidos.reproducir(R.raw.sfx_aplauso, Puzzle_nueve.this);


            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The animation does not keep its end state, so after it the view would be
                    // drawn full size and opaque; alpha 0 hides it instead.
                    perfect.setAlpha(0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

        }
    }

    /**
     * Renders main to a bitmap and crops out the left list strip. For width 1000 the crop starts
     * at x=300 and is int(700)-1 = 699 px wide, so columns 300 to 998 at full height are kept. It
     * is written as JPEG at quality 95 to a file named by the current time in milliseconds. It
     * returns the file path, or null after showing a toast on IOException.
     */
    public String guardarPuzzle() {

        Bitmap original = getBitmapFromView(main);
        Bitmap b = Bitmap.createBitmap(original,((int) (original.getWidth() * 0.3f)),0,((int) (original.getWidth() * 0.7f)-1), original.getHeight());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

        String ruta = RUTA_FOTOS + File.separator + "saved_" + System.currentTimeMillis() + ".jpg";
        File f = new File(ruta);

        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }

            Toast.makeText(Puzzle_nueve.this, "Picture saved!", Toast.LENGTH_LONG).show();

            // Asks the media scanner to index the new file so gallery apps can list it; the
            // completion callback is left empty.
            MediaScannerConnection.scanFile(this,
                    new String[]{ruta}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        } catch (IOException e) {
            Toast.makeText(Puzzle_nueve.this, "Error saving picutre", Toast.LENGTH_LONG).show();
            return null;
        }

        // A failed write returned null above, so sharing never points at a missing file.
        return ruta;

    }

    /**
     * Runs on Load's background thread. The picture is scaled to 566x566 and cut row by row into
     * nine 233x233 tiles at offsets 0, 166 and 333; 333+233 = 566 reaches the edge exactly, and
     * neighbouring tiles overlap by 233-166 = 67 px. Tile k then gets mask nueve(k+1).
     */
    public Bitmap[] recortar9(int res){
        Bitmap[] p = new Bitmap[9];

        Bitmap b1 = BitmapFactory.decodeResource(getResources(), res);
        b1 = getResizedBitmap(b1, 566, 566);

        p[0] = Bitmap.createBitmap(b1,0,0,233,233);
        p[1] = Bitmap.createBitmap(b1,166,0,233,233);
        p[2] = Bitmap.createBitmap(b1,333,0,233,233);
        p[3] = Bitmap.createBitmap(b1,0,166,233,233);
        p[4] = Bitmap.createBitmap(b1,166,166,233,233);
        p[5] = Bitmap.createBitmap(b1,333,166,233,233);
        p[6] = Bitmap.createBitmap(b1,0,333,233,233);
        p[7] = Bitmap.createBitmap(b1,166,333,233,233);
        p[8] = Bitmap.createBitmap(b1,333,333,233,233);

        aplicarMascara(p[0], R.drawable.nueve1);
        aplicarMascara(p[1], R.drawable.nueve2);
        aplicarMascara(p[2], R.drawable.nueve3);
        aplicarMascara(p[3], R.drawable.nueve4);
        aplicarMascara(p[4], R.drawable.nueve5);
        aplicarMascara(p[5], R.drawable.nueve6);
        aplicarMascara(p[6], R.drawable.nueve7);
        aplicarMascara(p[7], R.drawable.nueve8);
        aplicarMascara(p[8], R.drawable.nueve9);

        // The loading panel is a view, so it is hidden from the UI thread; this happens before the
        // pieces are added, once the tiles are ready.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loadingPanel).setVisibility(View.GONE);
            }
        });

        return p;

    }

    /**
     * Scales the mask to the tile size, 233x233 here, and tests each of the 54289 pixels one by
     * one.
     */
    public void aplicarMascara(Bitmap b, int res){
        b.setHasAlpha(true);

        Bitmap mask = BitmapFactory.decodeResource(getResources(), res);
        mask = getResizedBitmap(mask, b.getWidth(), b.getHeight());

        // Pixels where the mask is light become transparent
        for (int i = 0; i<b.getWidth(); i++){
            // Only the red channel of the mask decides, on the 0 to 255 scale: red 129 clears the
            // pixel, red 128 keeps it.
            for (int j = 0; j<b.getHeight(); j++){
                try {
                    int pixel = mask.getPixel(i, j);
                    if (Color.red(pixel) > 128) {
                        b.setPixel(i, j, Color.TRANSPARENT);
                    }
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * doInBackground only starts a thread and returns null at once, so onPostExecute runs before
     * any piece exists. The real order is thread, then recortar9, then a UI-thread runnable that
     * builds the views. piezas is assigned before that runnable is posted, so it is already set
     * when the runnable reads it.
     */
    class Load extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    piezas = recortar9(drawablePuzzle);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ImageView fondo = new ImageView(Puzzle_nueve.this);
                            fondo.setImageResource(drawablePuzzle);

                            // The guide drops a 33 px margin on each side of the 566x566 scaled
                            // picture, keeping the middle 500x500, and FIT_XY stretches it over
                            // the board's 70% width and full height.
                            Bitmap b1 = BitmapFactory.decodeResource(getResources(), drawablePuzzle);
                            b1 = getResizedBitmap(b1, 566, 566);
                            b1 = Bitmap.createBitmap(b1, 33, 33, 500, 500);

                            fondo.setImageBitmap(b1);

                            fondo.setLayoutParams(new FrameLayout.LayoutParams(((int) (main.getWidth() * 0.7f)), main.getHeight()));
                            fondo.setX(main.getWidth() * 0.3f);
                            fondo.setScaleType(ImageView.ScaleType.FIT_XY);
                            // At 10% opacity over the white fondo2 the guide stays faint; fondo2
                            // is added first so it lies underneath.
                            fondo.setAlpha(0.1f);

                            ImageView fondo2 = new ImageView(Puzzle_nueve.this);
                            fondo2.setImageResource(R.drawable.blanco);
                            fondo2.setLayoutParams(new FrameLayout.LayoutParams(((int) (main.getWidth() * 0.7f)), main.getHeight()));
                            fondo2.setX(main.getWidth() * 0.3f);
                            fondo2.setScaleType(ImageView.ScaleType.FIT_XY);

                            main.addView(fondo2);
                            main.addView(fondo);

                            sv = new ScrollView(Puzzle_nueve.this);
                            // The list strip takes 30% of main's width, e.g. 300 px of 1000.
                            sv.setLayoutParams(new FrameLayout.LayoutParams(((int) (main.getWidth() * 0.3f)), main.getHeight()));

                            ll = new LinearLayout(Puzzle_nueve.this);
                            ll.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            ll.setOrientation(LinearLayout.VERTICAL);
                            sv.addView(ll);
                            main.addView(sv);

                            // Transparent overlay over the piece list that handles scrolling and dragging pieces out
                            eventos = new View(Puzzle_nueve.this);
                            // Added after sv, so in the FrameLayout it sits above the list and
                            // receives its touches first.
                            eventos.setLayoutParams(new FrameLayout.LayoutParams(((int) (main.getWidth() * 0.3f)), main.getHeight()));
                            main.addView(eventos);
                            // One gesture is DOWN to choose a piece, MOVE to scroll or drag it,
                            // and UP to finish. DOWN always returns true so the overlay keeps
                            // receiving the gesture.
                            eventos.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                        xini = event.getX();
                                        yini = event.getY();

                                        // Y of each piece still in the list; -9999 marks pieces
                                        // already on the board (fuera) so the hit test below skips
                                        // them.
                                        int posY[] = new int[9];
                                        if (!pieza1.fuera)
                                            posY[0] = pieza1.getYRelativeParent();
                                        else posY[0] = -9999;
                                        if (!pieza2.fuera)
                                            posY[1] = pieza2.getYRelativeParent();
                                        else posY[1] = -9999;
                                        if (!pieza3.fuera)
                                            posY[2] = pieza3.getYRelativeParent();
                                        else posY[2] = -9999;
                                        if (!pieza4.fuera)
                                            posY[3] = pieza4.getYRelativeParent();
                                        else posY[3] = -9999;
                                        if (!pieza5.fuera)
                                            posY[4] = pieza5.getYRelativeParent();
                                        else posY[4] = -9999;
                                        if (!pieza6.fuera)
                                            posY[5] = pieza6.getYRelativeParent();
                                        else posY[5] = -9999;
                                        if (!pieza7.fuera)
                                            posY[6] = pieza7.getYRelativeParent();
                                        else posY[6] = -9999;
                                        if (!pieza8.fuera)
                                            posY[7] = pieza8.getYRelativeParent();
                                        else posY[7] = -9999;
                                        if (!pieza9.fuera)
                                            posY[8] = pieza9.getYRelativeParent();
                                        else posY[8] = -9999;


                                        // A piece is chosen when event.getY() - posInicialSV lies
                                        // strictly between its top and its bottom; if several
                                        // match, the last one tested wins. Example: posInicialSV
                                        // 0, piece top 279, height 279, touch at y 400 selects it,
                                        // while y 279 exactly selects nothing.
                                        if(posY[0]>-9998 && event.getY()-posInicialSV>posY[0] && event.getY()-posInicialSV<posY[0] + pieza1.getHeight()) pieza_seleccionada=pieza1;
                                        if(posY[1]>-9998 && event.getY()-posInicialSV>posY[1] && event.getY()-posInicialSV<posY[1] + pieza2.getHeight()) pieza_seleccionada=pieza2;
                                        if(posY[2]>-9998 && event.getY()-posInicialSV>posY[2] && event.getY()-posInicialSV<posY[2] + pieza3.getHeight()) pieza_seleccionada=pieza3;
                                        if(posY[3]>-9998 && event.getY()-posInicialSV>posY[3] && event.getY()-posInicialSV<posY[3] + pieza4.getHeight()) pieza_seleccionada=pieza4;
                                        if(posY[4]>-9998 && event.getY()-posInicialSV>posY[4] && event.getY()-posInicialSV<posY[4] + pieza5.getHeight()) pieza_seleccionada=pieza5;
                                        if(posY[5]>-9998 && event.getY()-posInicialSV>posY[5] && event.getY()-posInicialSV<posY[5] + pieza6.getHeight()) pieza_seleccionada=pieza6;
                                        if(posY[6]>-9998 && event.getY()-posInicialSV>posY[6] && event.getY()-posInicialSV<posY[6] + pieza7.getHeight()) pieza_seleccionada=pieza7;
                                        if(posY[7]>-9998 && event.getY()-posInicialSV>posY[7] && event.getY()-posInicialSV<posY[7] + pieza8.getHeight()) pieza_seleccionada=pieza8;
                                        if(posY[8]>-9998 && event.getY()-posInicialSV>posY[8] && event.getY()-posInicialSV<posY[8] + pieza9.getHeight()) pieza_seleccionada=pieza9;



                                    }
                                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                        if (pieza_seleccionada == null) {
                                            // A gesture that did not start on a piece neither
                                            // scrolls the list nor drags.
                                            return false;
                                        }
                                        float diff = yini - event.getY();
                                        // A drag counts as horizontal once the finger has moved
                                        // right by more than 10% of main's height, e.g. 60 px on a
                                        // 600 px tall board; any smaller or leftward motion
                                        // scrolls instead.
                                        if (xini - event.getX() < -main.getHeight() * 0.1f) {
                                            if (!pieza_seleccionada.fuera) {

                                                ((LinearLayout) pieza_seleccionada.getParent()).removeView(pieza_seleccionada);
                                                // On the first horizontal move the piece leaves ll
                                                // for main and is marked fuera, so later moves go
                                                // straight to its own touch handler.
                                                pieza_seleccionada.setLayoutParamsMain();
                                                main.addView(pieza_seleccionada);
                                                pieza_seleccionada.fuera = true;

                                                // The event is rewritten as an ACTION_DOWN at (0, 0)
                                                // so the piece starts its own drag from this point.
                                                event.setAction(MotionEvent.ACTION_DOWN);
                                                event.setLocation(0, 0);

                                                pieza_seleccionada.onTouch(v, event);


                                            } else {
                                                pieza_seleccionada.onTouch(v, event);
                                            }
                                        } else {
                                            // Scroll follows the vertical distance from
                                            // touch-down: moving the finger up 50 px from
                                            // posInicialSV 100 sets scroll to 150.
                                            sv.setScrollY((int) (posInicialSV + diff));
                                        }
                                    }
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        if (pieza_seleccionada == null) return false;



                                        // The scroll offset is stored here, so the next gesture
                                        // scrolls and hit-tests from where this one ended.
                                        posInicialSV = sv.getScrollY();


                                        if (pieza_seleccionada.fuera) {
                                            // Only a piece that reached the board gets the UP
                                            // event to finish its drag; a piece still in the list
                                            // is just deselected.
                                            pieza_seleccionada.onTouch(v, event);
                                        }

                                        pieza_seleccionada = null;
                                        return false;

                                    }
                                    return true;
                                }
                            });


                            // Each piece is 32.6% of main's width by 46.6% of its height, e.g.
                            // 326x279 on a 1000x600 board; the last argument is the 30% list
                            // width.
                            pieza1 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 1, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza2 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 2, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza3 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 3, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza4 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 4, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza5 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 5, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza6 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 6, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza7 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 7, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza8 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 8, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));
                            pieza9 = new PiezaPuzzleNueve(Puzzle_nueve.this, ((int) (main.getWidth() * 0.326f)), ((int) (main.getHeight() * 0.466f)), 9, Puzzle_nueve.this, ((int) (main.getWidth()*0.3f)));

                            pieza1.setImageBitmap(piezas[0]);
                            pieza2.setImageBitmap(piezas[1]);
                            pieza3.setImageBitmap(piezas[2]);
                            pieza4.setImageBitmap(piezas[3]);
                            pieza5.setImageBitmap(piezas[4]);
                            pieza6.setImageBitmap(piezas[5]);
                            pieza7.setImageBitmap(piezas[6]);
                            pieza8.setImageBitmap(piezas[7]);
                            pieza9.setImageBitmap(piezas[8]);

                            ArrayList<PiezaPuzzleNueve> l = new ArrayList<>();
                            l.add(pieza1);
                            l.add(pieza2);
                            l.add(pieza3);
                            l.add(pieza4);
                            l.add(pieza5);
                            l.add(pieza6);
                            l.add(pieza7);
                            l.add(pieza8);
                            l.add(pieza9);

                            // Only the display order in the list is shuffled, with a nanoTime
                            // seed; each pieceN field keeps number N and tile N-1.
                            Collections.shuffle(l, new Random(System.nanoTime()));

                            ll.addView(l.get(0));
                            ll.addView(l.get(1));
                            ll.addView(l.get(2));
                            ll.addView(l.get(3));
                            ll.addView(l.get(4));
                            ll.addView(l.get(5));
                            ll.addView(l.get(6));
                            ll.addView(l.get(7));
                            ll.addView(l.get(8));


                        }
                    });

                }
            });
            t.start();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Story name from the "cuento" extra, passed on unchanged when switching level or restarting.
     */
    String cuento;

    /**
     * Scales each axis on its own, so the aspect ratio is not kept: a 1132x849 image gets factors
     * 0.5 and 0.667 and becomes 566x566. With filter false, pixels are sampled without bilinear
     * smoothing.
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
        // The input bitmap is recycled, unless it already has the size and is returned itself, so
        // callers must use only the returned bitmap, as the reassignments in this file do.
        if (resizedBitmap != bm) bm.recycle();
        return resizedBitmap;
    }

    public static Bitmap getBitmapFromView(View view) {
        // The view must already be laid out, because Bitmap.createBitmap throws for a width or
        // height of 0.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        // Filling with white when there is no background keeps transparent areas from turning
        // black once the bitmap is saved as JPEG, which has no alpha.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    public void ocultarCompletado(){
        // Hides the latest completion overlay; before any completion perfect is null and nothing
        // happens.
        if(perfect!=null) perfect.setAlpha(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards every resume to Sonidos, including the first one after onCreate.
        Sonidos.onResume();
    }

}
