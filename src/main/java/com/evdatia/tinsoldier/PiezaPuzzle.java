/*
 * Draggable puzzle piece for a two-by-two board. It starts with tray sizing from b, and its touch
 * handler works only while the public fuera flag is true. On touch-down the piece takes
 * FrameLayout params at its board size and is raised above its siblings, and moves keep it centred
 * under the finger. On release it snaps either to the tray at the left or to one of two columns
 * and two rows. That spot is then checked by getPosPieza, and a match with numPieza sets correcta,
 * calls puzzle.piezaSoltada() and plays a short grow-and-shrink pulse.
 */
package com.evdatia.tinsoldier;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PiezaPuzzle extends ImageView implements View.OnTouchListener {
    /**
     * Board-size dimensions, applied as FrameLayout params when a drag starts or through
     * setLayoutParamsMain; the tray size comes from b instead.
     */
    int width, height;
    /**
     * percY is the row height as a fraction of the board height, and ACTION_UP snaps the piece to
     * multiples of it.
     */
    float percX = 0.28f, percY = 0.4f;
    float eXini, eYini, Yant;
    /**
     * Holds the outcome of the last drop only: each ACTION_UP sets it true or false, so a correct
     * piece that is moved again is judged again.
     */
    boolean correcta = false;
    /**
     * Cell number this piece belongs in, compared against the result of getPosPieza.
     */
    int numPieza;
    /**
     * Gate for onTouch: while false, every event is returned unconsumed, so the piece cannot be
     * dragged.
     */
    public boolean fuera = false;
    /**
     * Supplies main for getYRelativeParent and receives the addViewToLL, ocultarCompletado and
     * piezaSoltada calls.
     */
    Puzzle puzzle;

    public PiezaPuzzle(Context context, int w, int h, int posOrig,Puzzle puzzle, int b){
        super(context);

        this.width = w;
        this.height = h;
        // Tray sizing: the full width of the tray and 80% of b tall, until a drag swaps in
        // board-size params.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(b*0.8f)));
        this.setOnTouchListener(this);
        this.numPieza = posOrig;
        this.puzzle = puzzle;
    }


    public boolean correcta(){
        return correcta;
    }

    /**
     * Adds the Y of the LinearLayout parent to this view's own, both measured from the board's top,
     * so it is only usable while the piece is in the tray.
     */
    public int getYRelativeParent(){
        int[] boardLocation = new int[2];
        puzzle.main.getLocationOnScreen(boardLocation);
        int[] parentLocation = new int[2];
        ((LinearLayout)this.getParent()).getLocationOnScreen(parentLocation);
        int parentY = parentLocation[1] - boardLocation[1];
        int[] childLocation = new int[2];
        this.getLocationOnScreen(childLocation);
        int childY = childLocation[1] - boardLocation[1];
        return parentY+childY;
    }

    public void setLayoutParamsMain(){
        this.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
    }


    @Override
    public boolean onTouch(View v, MotionEvent e) {

        // Returning false leaves the event unconsumed, so the view's default touch handling runs
        // instead.
        if(!fuera)
            return false;



        float x = e.getRawX();
        float y = e.getRawY();

        switch (e.getAction()){

            case MotionEvent.ACTION_DOWN:

               // The board size replaces the tray params here, and FIT_XY stretches the image to
               // exactly those bounds.
               this.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
                this.setScaleType(ImageView.ScaleType.FIT_XY);
                eXini = x;
                eYini = y;

                // Manejamos el eje Z
                this.bringToFront();
                puzzle.ocultarCompletado();

                break;

            case MotionEvent.ACTION_MOVE:
                // Centres the piece on the finger: its raw screen position, less the board's.
                int[] tablero = new int[2];
                ((View) this.getParent()).getLocationOnScreen(tablero);
                this.setX(x-tablero[0]-this.getWidth()/2);
                this.setY(y-tablero[1]-this.getHeight()/2);
                break;

            case MotionEvent.ACTION_UP:

                // Runs on every release, before the snap, whatever the drop spot turns out to be.
                Sonidos.reproducir(R.raw.puzzle, this.getContext());


                // Row snap: hY is 40% of the board height, and the piece's top plus half a row is
                // rounded down to a multiple of hY. On a 1000-px board, hY is 400, and a top at
                // 350 gives centroY 550 and newY 400.
                int hY = (int)(((FrameLayout)(this.getParent())).getHeight()*percY);

                float centroY = this.getY()+hY/2;
                float newY = centroY-centroY%(hY);

                int wx = ((FrameLayout)(this.getParent())).getWidth();
                float hx = ((FrameLayout)(this.getParent())).getHeight();
                // A snapped value past the first row's height is halved: on a 1000-px board, a top
                // at 700 gives centroY 900 and newY 800, which becomes 400.
                if(newY > hx*percY){
                    newY = newY/2;
                }

                int newX;
                // The left 15% of the board counts as the tray: the piece is handed to
                // puzzle.addViewToLL and its X is set to 0.
                if(this.getX()<wx*0.15f){ // Supuestamente llega a la caja de posibles
                    newX = 0;
                    puzzle.addViewToLL(this);
                }else{ // En el Frame

                    // On a 1000-px-wide board, an X below 440 snaps to 300 and anything else snaps
                    // to 580.
                    if(this.getX()<wx*0.44f){ // Columna 1
                        newX = (int)(wx*0.3f);

                    }else { // Columna 2

                        newX = (int)(wx*0.58f);

                    }
                }



                // The extra pixel is also passed to getPosPieza, so a column-1 anchor of 300 on a
                // 1000-px board is checked as 301, just past the 30% tray limit.
                this.setX(newX+1);
                this.setY(newY+1);

                // Miramos si es correcta la posición
                if (getPosPieza(newX+1, (int) (newY+1), wx, hx) ==  numPieza ) {
                    correcta = true;
                    // Reached only on a matching drop, never on a wrong drop or a tray drop.
                    puzzle.piezaSoltada();

                    // Grows to 110% over 300 ms around the parent's centre, then the listener
                    // shrinks it back; a view animation only draws the scale and leaves the
                    // snapped layout position as it is.
                    ScaleAnimation scale_up = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    scale_up.setDuration(300);
                    this.startAnimation(scale_up);

                    scale_up.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ScaleAnimation scale_down = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                            scale_down.setDuration(300);
                            startAnimation(scale_down);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                } else {
                    correcta = false;
                }
                // Release returns false, unlike the other actions, so the event is not reported as
                // consumed.
                return false;

            default:
                break;
        }
        return true;//Le decimos que sí ha consumido nuestro objeto el evento



    }



    /**
     * Cells run 1 2 / 3 4, with the columns split at 35% of w and the rows at 30% of h; a posx
     * below 30% of w is the tray and gives -1.
     */
    public int getPosPieza(float posx, float posy, float w, float h){

        if(posx<w*0.30f) {
            return -1;
        }
        float limiteColumna = w*0.35f;
        if(posx<limiteColumna && posy<h*0.30f){
            return 1;
        }
        if(posx>limiteColumna && posy<h*0.30f){
            return 2;
        }
        // A posy exactly at 30% of h, or a posx exactly at 35% of w, passes none of the tests
        // above and gives 4.
        if(posx<w*0.35 && posy>h*0.30f){
            return 3;
        }
        return 4;


    }
}
