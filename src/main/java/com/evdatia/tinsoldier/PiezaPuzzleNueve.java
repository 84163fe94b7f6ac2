/*
 * Draggable piece for a three-by-three board, with the same drag lifecycle as the other piece
 * types: tray params from b at construction, board-size FrameLayout params and bringToFront on
 * touch-down, and moves that keep the piece centred under the finger. On release, Y snaps to rows
 * a third of the board high, lifted by 6.6% of the height. X snaps to one of three columns or to
 * the tray at the left, and both values are nudged by one pixel. getPosPieza turns that spot into
 * a cell from 1 to 9, or -1, and a match with numPieza sets correcta, calls puzzle.piezaSoltada()
 * and pulses the piece.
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

public class PiezaPuzzleNueve extends ImageView implements View.OnTouchListener {
    int width, height;
    /**
     * percY sets the row height at 33.2% of the board height.
     */
    float percX = 0.23239999f, percY = 0.332f;
    float eXini, eYini, Yant;
    boolean correcta = false;
    int numPieza;
    /**
     * Touches are ignored until this is true.
     */
    public boolean fuera = false;
    Puzzle_nueve puzzle;

    public PiezaPuzzleNueve(Context context, int w, int h, int posOrig, Puzzle_nueve puzzle, int b){
        super(context);

        this.width = w;
        this.height = h;
        // Tray size: full width and 80% of b tall, until a drag starts.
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

        // Returning false here leaves the event to the view's default handling.
        if(!fuera)
            return false;



        float x = e.getRawX();
        float y = e.getRawY();

        switch (e.getAction()){

            case MotionEvent.ACTION_DOWN:

               // Board-size params take over from the tray ones, and FIT_XY stretches the image to
               // fill them.
               this.setLayoutParams(new FrameLayout.LayoutParams(this.width, this.height));
                this.setScaleType(ImageView.ScaleType.FIT_XY);
                eXini = x;
                eYini = y;

                // Manejamos el eje Z
                this.bringToFront();
                puzzle.ocultarCompletado();

                break;

            case MotionEvent.ACTION_MOVE:
                int[] tablero = new int[2];
                ((View) this.getParent()).getLocationOnScreen(tablero);
                // Centres the piece on the finger in the parent's coordinates by subtracting the
                // parent's screen origin and half the piece's size.
                this.setX(x-tablero[0]-this.getWidth()/2);
                this.setY(y-tablero[1]-this.getHeight()/2);
                break;

            case MotionEvent.ACTION_UP:

                Sonidos.reproducir(R.raw.puzzle, this.getContext());


                // Row snap on a 1000-px board: hY is 332, and a top at 400 gives centroY 566,
                // which rounds down to 332; taking off 66 and adding 1 gives 267, and the later +1
                // makes it 268.
                int hY = (int)(((FrameLayout)(this.getParent())).getHeight()*percY);

                float centroY = this.getY()+hY/2;
                float newY = centroY-centroY%(hY);
                // The lift and the two extra pixels put the rows at -64, 268 and 600, so the lower
                // two clear the 25% and 55% row thresholds in getPosPieza.
                newY -=((FrameLayout)(this.getParent())).getHeight()*0.066f;
                newY+=1;

                int wx = ((FrameLayout)(this.getParent())).getWidth();
                int hx = ((FrameLayout)(this.getParent())).getHeight();

                int newX;
                // The left 15% of the board width is the tray: the piece goes back through
                // puzzle.addViewToLL with X at 0, is checked as posx 1 and so gives -1.
                if(this.getX()<wx*0.15f){ // Supuestamente llega a la caja de posibles
                    newX = 0;
                    puzzle.addViewToLL(this);
                }else{ // En el Frame

                    // On a 1000-px-wide board, an X below 344.6 snaps to 253, below 608.2 to 486,
                    // and otherwise to 718.
                    if(this.getX()<wx*0.3446f){ // Columna 1
                        newX = (int)(wx*0.2538f);

                    }else if(this.getX()<wx*0.6082f){ // Columna 2

                        newX = (int)(wx*0.4862);

                    }else{
                        newX = (int)(wx*0.7186f);
                    }
                }



                // Truncating the anchor and then adding one pixel always leaves posx above 25.38%
                // of w, so a column-1 drop is never read as the tray; on a 1000-px board, 253
                // becomes 254.
                this.setX(newX+1);
                this.setY(newY+1);

                // Miramos si es correcta la posición
                if (getPosPieza(newX+1, (int) (newY+1), wx, hx) ==  numPieza ) {
                    correcta = true;
                    puzzle.piezaSoltada();

                    // Scales to 110% over 300 ms around the parent's centre and then back; the
                    // pulse is only drawn and does not move the snapped layout position.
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
                // Release alone reports the event as not consumed.
                return false;

            default:
                break;
        }
        return true;//Le decimos que sí ha consumido nuestro objeto el evento



    }



    /**
     * Cells run 1 2 3 / 4 5 6 / 7 8 9, with rows split at 25% and 55% of h. A posx at or left of
     * 25.38% of w, column 1's anchor before its extra pixel, is the tray and gives -1.
     */
    public int getPosPieza(float posx, float posy, float w, float h){

        if(posx<=w*0.2538f) {
            return -1;
        }else if (posy>h*0.55f){
            if(posx>w*0.70f){
                return 9;
            }else if(posx>w*0.45){
                return 8;
            }else if(posx>w*0.2538f){
                return 7;
            }
        }else if (posy>h*0.25f){
            if(posx>w*0.70f){
                return 6;
            }else if(posx>w*0.45){
                return 5;
            }else if(posx>w*0.2538f){
                return 4;
            }
        }
        // Reached for the top row only, since the lower-row branches return for every posx past
        // the tray limit.
        if(posx>w*0.70f){
            return 3;
        }else if(posx>w*0.45){
            return 2;
        }
        return 1;

    }
}
