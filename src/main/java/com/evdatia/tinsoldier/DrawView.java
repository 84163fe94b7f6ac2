/*
 * Finger-drawing view with two tools. Each finished stroke is stored as a path and paint at the
 * same index of two parallel lists, and a third list flags whether that entry is auxiliary. onDraw
 * paints the lists in order, then any strokes still held in the path fields. The drawing tool
 * makes one solid path per gesture. The ink tool makes a main path plus three auxiliary paths,
 * jittered in different directions, that spread less the faster the finger moves. Undo removes the
 * auxiliary entries together with the main stroke added before them.
 */
package com.evdatia.tinsoldier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class DrawView extends View {

    /**
     * Parallel lists: index i of paths, paints and auxiliares describes the same stroke, so all
     * three have to grow and shrink together.
     */
    private ArrayList<Path> paths = new ArrayList<>();
    private ArrayList<Paint> paints = new ArrayList<>();
    /**
     * true for the three jitter strokes of an ink gesture and false for the main stroke of either
     * tool; deshacer uses it to find where a stroke group starts.
     */
    private ArrayList<Boolean> auxiliares = new ArrayList<>();

    /**
     * Strokes in progress: path for either tool, path2 to path4 only for ink. They stay set after
     * the gesture ends, until undo or clear.
     */
    private Path path;
    private Paint paint;
    private Path path2;
    private Paint paint2;
    private Path path3;
    private Paint paint3;
    private Path path4;
    private Paint paint4;
    /**
     * Last touch position, updated only by the ink tool and used to measure finger speed between
     * moves.
     */
    private float xant, yant;
    /**
     * size is the user setting; sizeFloat is the pixel width computed from it and the view width
     * when a stroke starts.
     */
    float size, sizeFloat;
    int color;
    int herramienta = 0;
    public static final int HERRAMIENTA_DIBUJO = 0, HERRAMIENTA_TINTA = 1;
    /**
     * Shader used instead of the solid color while texture is true.
     */
    BitmapShader bmp;
    boolean texture = false;
    boolean touchDeactivated = false;

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inicializar();
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicializar();
    }

    public DrawView(Context context) {
        super(context);
        inicializar();
    }

    /**
     * Defaults are black and size 5, which on a 1080-pixel-wide view gives a 13.5-pixel stroke.
     */
    public void inicializar() {
        color = Color.BLACK;
        size = 5;
    }

    /**
     * Establece el tamaño para todos los paint
     */
    public void setTamanyo(float size) {
        // Affects only strokes started afterwards, because the width is read in nuevoPath.
        this.size = size;
    }



    /**
     * Limpia todos los trazos
     */
    public void borrar() {
        paths = new ArrayList<>();
        paints = new ArrayList<>();
        path4 = null;
        path3 = null;
        path2 = null;
        path = null;
        postInvalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    MotionEvent ev;
    float pointX;
    float pointY;
    @Override
    protected void onDraw(Canvas canvas) {
        // Saved strokes are drawn first, in insertion order, so later strokes cover earlier ones.
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        if (path != null && paint != null) {
            canvas.drawPath(path, paint);
        }

        if (path2 != null && paint2 != null) {
            canvas.drawPath(path2, paint2);
        }
        if (path3 != null && paint3 != null) {
            canvas.drawPath(path3, paint3);
        }
        if (path4 != null && paint4 != null) {
            canvas.drawPath(path4, paint4);
        }
    }

    public void setColor(String color) {
        texture = false;
        // Color.parseColor takes forms like #RRGGBB and throws IllegalArgumentException for
        // unknown strings; choosing a color also turns texture painting off.
        this.color = Color.parseColor(color);
    }


    /**
     * Activa el uso de la textura como color
     */
    public void setColorMagico() {
        // Only sets the mode; the shader exists only after setTexture has succeeded.
        texture = true;
    }

    public void setTexture(Bitmap texture) {
        try {
            // The bitmap is stretched to the view's current size, so this has to run after layout;
            // with a width or height of 0, createScaledBitmap throws and a toast is shown instead.
            Bitmap t = Bitmap.createScaledBitmap(texture, getWidth(), getHeight(), false);
            bmp = new BitmapShader(t, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } catch (IllegalArgumentException e) {
            Toast.makeText(getContext(), "Error: DrawView has no dimensions yet. Please set texture after the DrawView will be placed on Layout.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects HERRAMIENTA_DIBUJO or HERRAMIENTA_TINTA; with any other value, touches only trigger
     * a redraw.
     */
    public void cambiarHerramienta(int herramienta) {
        this.herramienta = herramienta;
    }

    public void deshacer() {
        // Drops the live stroke references first, so onDraw stops drawing the stroke from these
        // fields once it is popped from the lists below.
        if (path != null && paint != null) {
            path = null;
            if (path2 != null && paint2 != null) {
                path2 = null;
            }
            if (path3 != null && paint3 != null) {
                path3 = null;
            }
            if (path4 != null && paint4 != null) {
                path4 = null;
            }
        }
        // Quita trazos hasta llegar al principal (los auxiliares van con él)
        while(paths.size() > 0) {
            // Popping from the end: an ink gesture was stored as main, aux, aux, aux, so three
            // true entries are removed before the false main entry ends the loop; a drawing stroke
            // ends it after one pop.
            boolean toClean = auxiliares.get(auxiliares.size() - 1);
            auxiliares.remove(auxiliares.size() - 1);
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);

            if(!toClean) {
                postInvalidate();
                return;
            }
        }
        postInvalidate();
        return;

    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pointX = event.getX();
        pointY = event.getY();
        // Drawing tool: DOWN starts a path, MOVE extends it, and UP saves it with a false
        // auxiliary flag.
        if (herramienta == HERRAMIENTA_DIBUJO) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    nuevoPath();
                    path.moveTo(pointX, pointY);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (path != null) {
                        paths.add(path);
                        paints.add(paint);
                        auxiliares.add(false);
                    }
                    // DOWN and UP return here without reaching the postInvalidate below.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (path != null)
                        path.lineTo(pointX, pointY);
                    break;
                default:
                    break;
            }
        }
        if (herramienta == HERRAMIENTA_TINTA) {
            Log.d("event things","getY " + event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // nuevoPath has to run before nuevosPathsAux, because it computes the
                    // sizeFloat the auxiliary paints use.
                    nuevoPath();
                    nuevosPathsAux();
                    path.moveTo(pointX, pointY);
                    path2.moveTo(pointX, pointY);
                    path3.moveTo(pointX, pointY);
                    path4.moveTo(pointX, pointY);
                    break;
                case MotionEvent.ACTION_UP:
                    // The four paths are saved before their last segment is added; the lists hold
                    // the same Path objects, so the final lineTo still shows.
                    paths.add(path);
                    paints.add(paint);
                    auxiliares.add(false);
                    paths.add(path2);
                    paints.add(paint2);
                    auxiliares.add(true);
                    paths.add(path3);
                    paints.add(paint3);
                    auxiliares.add(true);
                    paths.add(path4);
                    paints.add(paint4);
                    auxiliares.add(true);

                    path.lineTo(pointX, pointY);
                    path2.lineTo(pointX, pointY);
                    path3.lineTo(pointX, pointY);
                    path4.lineTo(pointX, pointY);

                    return false;
                case MotionEvent.ACTION_MOVE:
                    // La dispersión se reduce cuanto más rápido se mueve el dedo
                    float xdelta = (xant - pointX);
                    float ydelta = (yant - pointY);
                    // distancia is the pixel distance since the last event plus 1, so preAlpha =
                    // sizeFloat / (movement / 5 + 1). With sizeFloat 13.5, no movement gives 13.5
                    // and a 20-pixel move gives 13.5 / 5 = 2.7.
                    float distancia = (float) Math.sqrt(xdelta * xdelta + ydelta * ydelta) + 1;
                    float preAlpha = sizeFloat / ((distancia - 1) / 5f + 1);
                    preAlpha = Math.max(0, preAlpha);
                    float xRand = Math.min(sizeFloat, preAlpha);
                    // Each path moves by a random amount below xRand in its own diagonal
                    // direction: down-right, up-left, down-left and up-right. Coordinates are cut
                    // to whole pixels.
                    path.lineTo((int)(pointX + xRand*Math.random()), (int)(pointY + xRand*Math.random()));
                    path2.lineTo((int)(pointX - xRand*Math.random()), (int)(pointY - xRand*Math.random()));
                    path3.lineTo((int)(pointX - xRand*Math.random()), (int)(pointY + xRand*Math.random()));
                    path4.lineTo((int)(pointX + xRand*Math.random()), (int)(pointY - xRand*Math.random()));
                    break;
                default:
                    break;
            }
            // Stored after every ink event, DOWN included, so the first MOVE measures from the
            // touch-down point.
            xant = pointX;
            yant = pointY;
        }
        postInvalidate();
        return true;
    }

    public void nuevoPath() {
        path = new Path();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // Pixel width is size percent of a quarter of the view width: size 5 on a 1080-wide view
        // gives 5 × 1080 × 0.25 × 0.01 = 13.5.
        sizeFloat = (size * getWidth() * 0.25f)*0.01f;
        paint.setStrokeWidth(sizeFloat);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (texture) {
            paint.setShader(bmp);
        }
    }
    /**
     * Builds the three auxiliary ink paths with the main stroke's color, width and shader, using
     * the sizeFloat that nuevoPath set.
     */
    public void nuevosPathsAux() {
        path2 = new Path();
        paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setColor(color);
        paint2.setStrokeWidth(sizeFloat);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        path3 = new Path();
        paint3 = new Paint();
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setColor(color);
        paint3.setStrokeWidth(sizeFloat);
        paint3.setStrokeCap(Paint.Cap.ROUND);
        paint3.setStrokeJoin(Paint.Join.ROUND);
        path4 = new Path();
        paint4 = new Paint();
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setColor(color);
        paint4.setStrokeWidth(sizeFloat);
        paint4.setStrokeCap(Paint.Cap.ROUND);
        paint4.setStrokeJoin(Paint.Join.ROUND);
        if (texture) {
            paint2.setShader(bmp);
            paint3.setShader(bmp);
            paint4.setShader(bmp);
        }
    }
}
