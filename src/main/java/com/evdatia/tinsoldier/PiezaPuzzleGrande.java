/*
 * Draggable piece for a four-by-four board, with the same drag lifecycle as the two-by-two piece:
 * tray sizing at construction, board-size FrameLayout params and bringToFront on touch-down, and
 * moves that keep the piece centred under the finger. On release, Y snaps to quarter-height rows
 * less a 5% lift, and X snaps to one of four columns or to the tray at the left. getPosPieza then
 * maps the spot to a cell from 1 to 16, or to -1. A match with numPieza sets correcta, calls
 * puzzle.piezaSoltada() and plays a pulse; any other spot clears correcta.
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

public class PiezaPuzzleGrande extends ImageView implements View.OnTouchListener {
    int width, height;
    /**
     * A percY of 0.25 makes each snapped row a quarter of the board height.
     */
    float percX = 0.175f, percY = 0.25f;
    float eXini, eYini, Yant;
    boolean correcta = false;
    int numPieza;
    /**
     * onTouch ignores every event while this is false.
     */
    public boolean fuera = false;
    /**
     * Supplies main for getYRelativeParent and receives the addViewToLL, ocultarCompletado and
     * piezaSoltada calls.
     */
    Puzzle_grande puzzle;

    public PiezaPuzzleGrande(Context context, int w, int h, int posOrig, Puzzle_grande puzzle, int b){
        super(context);

        this.width = w;
        this.height = h;
        // Tray size: full width and 80% of b tall.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(b*0.80f)));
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

        // Returned unconsumed while fuera is false, so the view's default handling runs.
        if(!fuera)
            return false;



        float x = e.getRawX();
        float y = e.getRawY();

        switch (e.getAction()){

            case MotionEvent.ACTION_DOWN:

               // Board-size params replace the tray ones before the drag, and FIT_XY makes the
               // image fill them exactly.
               this.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
                this.setScaleType(ImageView.ScaleType.FIT_XY);
                eXini = x;
                eYini = y;
                this.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));

                // Manejamos el eje Z
                this.bringToFront();
                puzzle.ocultarCompletado();

                break;

            case MotionEvent.ACTION_UP:

                Sonidos.reproducir(R.raw.puzzle, this.getContext());


                // Row snap on a 1000-px board: hY is 250, and a top at 300 gives centroY 425,
                // which rounds down to 250; taking off 50 (5%) and adding 1 gives 201.
                int hY = (int)(((FrameLayout)(this.getParent())).getHeight()*percY);

                float centroY = this.getY()+hY/2;
                float newY = centroY-centroY%(hY);
                // The 5% lift and the extra pixel put the snapped rows at -49, 201, 451 and 701 on
                // a 1000-px board, each just past the matching getPosPieza row threshold of 19%,
                // 44% or 69%.
                newY-=((FrameLayout)(this.getParent())).getHeight()*0.05f;
                newY+=1;

                int wx = ((FrameLayout)(this.getParent())).getWidth();
                int hx = ((FrameLayout)(this.getParent())).getHeight();


                int newX;
                // Anything left of 20% of the width goes back to the tray through
                // puzzle.addViewToLL, with X set to 0.
                if(this.getX()<wx*0.2f){ // Supuestamente llega a la caja de posibles
                    newX = 0;
                    puzzle.addViewToLL(this);
                }else{ // En el Frame

                    // On a 1000-px-wide board, an X below 352, 527 or 702 snaps to 265, 440 or
                    // 615, and anything further right snaps to 790; each target sits just past the
                    // 26%, 43%, 61% or 78% column threshold in getPosPieza.
                    if(this.getX()<wx*0.352f){ // Columna 1
                        newX = (int)(wx*0.265f);

                    }else if(this.getX()<wx*0.527f){ // Columna 2

                        newX = (int)(wx*0.44f);

                    }else if(this.getX()<wx*0.702f){ // Columna 3

                        newX = (int)(wx*0.615f);

                    }else{
                        newX = (int)(wx*0.79f);
                    }
                }



                // No extra pixel is added to X here, because the column targets already clear the
                // getPosPieza thresholds.
                this.setX(newX);
                this.setY(newY);

                // Miramos si es correcta la posición
                if (getPosPieza(newX, (int) newY, wx, hx) == numPieza) {
                    correcta = true;
                    puzzle.piezaSoltada();

                    // Pulses to 110% over 300 ms and back, pivoting on the parent's centre; the
                    // drawn scale does not move the layout position.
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
                // Release reports false, while touch-down and move report the event as consumed.
                return false;

            case MotionEvent.ACTION_MOVE:
                int[] tablero = new int[2];
                ((View) this.getParent()).getLocationOnScreen(tablero);
                // Keeps the finger at the piece's centre by subtracting the board's screen origin
                // and half the piece's size.
                this.setX(x-tablero[0]-this.getWidth()/2);
                this.setY(y-tablero[1]-this.getHeight()/2);
                break;

            default:
                break;
        }
        return true;//Le decimos que sí ha consumido nuestro objeto el evento



    }



    /**
     * Rows are tested bottom-up at 69%, 44% and 19% of h, and columns right to left at 78%, 61%,
     * 43% and 26% of w. Cells run 1 to 4 along the top row and 13 to 16 along the bottom row.
     */
    public int getPosPieza(float posx, float posy, float w, float h){

        // The tray test uses <=, so a posx exactly at 20% of w still counts as the tray.
        if(posx<=w*0.20f) {
            return -1;
        } else if (posy>h*0.69f) {
            if (posx > w * 0.78f) {
                return 16;
            } else if (posx > w * 0.61f) {
                return 15;
            } else if (posx > w * 0.43f) {
                return 14;
            } else if (posx > w * 0.26f) {
                return 13;
            }
        } else if (posy>h*0.44f) {
            if (posx > w * 0.78f) {
                return 12;
            } else if (posx > w * 0.61f) {
                return 11;
            } else if (posx > w * 0.43f) {
                return 10;
            } else if (posx > w * 0.26f) {
                return 9;
            }
        } else if (posy>h*0.19f) {
            if (posx > w * 0.78f) {
                return 8;
            } else if (posx > w * 0.61f) {
                return 7;
            } else if (posx > w * 0.43f) {
                return 6;
            } else if (posx > w * 0.26f) {
                return 5;
            }
        }

        // Reached for the top row, and also when a lower row's posx is not past 26% of w; a posx
        // between 20% and 26% of w therefore ends here in any row and gives 1.
        if (posx > w * 0.78f) {
            return 4;
        } else if (posx > w * 0.61f) {
            return 3;
        } else if (posx > w * 0.43f) {
            return 2;
        }

        return 1;


    }
}
