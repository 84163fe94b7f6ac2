/*
 * Runs a colouring screen in which the user paints over page pag and can then save or share the
 * result. onCreate stacks a DrawView under the page's trace image inside zonaDibujo, wires the
 * palette, eraser, trash, save and share buttons, and places the thickness slider. The artwork and
 * the slider's touch handling are only loaded after the first layout pass. guardar renders
 * zonaDibujo to a JPEG under RUTA_FOTOS, and compartir reuses that file for a send intent. Every
 * colour button goes through limpiarColores first, so only the tapped swatch shows its selected
 * image.
 */
package com.evdatia.tinsoldier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ads.server.toptrendingapps.CommonAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Pinta extends Activity{

	/**
	 * Must match the authority of the FileProvider the app declares, or getUriForFile in compartir
	 * throws and the share shows the error toast.
	 */
	private static final String AUTHORITY = "com.evdatia.tinsoldier.fileprovider";

	/**
	 * Built in onCreate from the external storage root plus the slug string, and read by guardar
	 * for every saved file.
	 */
	String RUTA_FOTOS; // Ruta principal de almacenamiento

	FrameLayout zonaDibujo;
	DrawView dv;
	View compartir, guardar, papelera, goma;
	ImageView color1, color2, color3, color4, color5, color6, color7, color8, color9, color10, color11, color12, color13, color14, magico;
	/**
	 * Guards the layout listener on zonaDibujo, which is never removed and fires on every layout
	 * pass.
	 */
	boolean inicializado = false;
	int pag, widthTam;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pinta);

		// Splash.c is a static ad helper shared with other screens, so it is created here only if
		// no earlier screen set it.
		if (Splash.c == null){
			Splash.c = new CommonAds(Pinta.this);
		}
		Splash.c.mostrarInterstitial("1");

		Sonidos.reproducir(R.raw.pintar, this);

		// Creamos el path de la aplicación y si no existe lo creamos!
		RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.slug);
    	// mkdir creates only the last folder, which sits directly under the storage root.
    	File f = new File(RUTA_FOTOS);
    	if(!f.exists()){
    		f.mkdir();
    	}

		zonaDibujo = findViewById(R.id.zona_dibujo);

		dv = new DrawView(this);
		zonaDibujo.addView(dv);

		Bundle b = getIntent().getExtras();
		// getInt returns 0 when the extra is absent, and the page number picks both drawables by
		// name through getIdentifier.
		pag = b.getInt("pag");

		String trazar = "ilustracion_trazo" + pag;
		int id = getResources().getIdentifier(trazar, "drawable", getPackageName());

		// The trace is added after dv so it is drawn on top of the paint. A plain ImageView does
		// not consume touches, so strokes still reach dv.
		ImageView trazo = new ImageView(this);
		trazo.setImageResource(id);
		trazo.setScaleType(ImageView.ScaleType.FIT_XY);
		zonaDibujo.addView(trazo);

		color1 = findViewById(R.id.color1);
		color2 = findViewById(R.id.color2);
		color3 = findViewById(R.id.color3);
		color4 = findViewById(R.id.color4);
		color5 = findViewById(R.id.color5);
		color6 = findViewById(R.id.color6);
		color7 = findViewById(R.id.color7);
		color8 = findViewById(R.id.color8);
		color9 = findViewById(R.id.color9);
		color10 = findViewById(R.id.color10);
		color11 = findViewById(R.id.color11);
		color12 = findViewById(R.id.color12);
		color13 = findViewById(R.id.color13);
		color14 = findViewById(R.id.color14);
		magico = findViewById(R.id.magico);
		goma = findViewById(R.id.goma);
		guardar = findViewById(R.id.guardar);
		compartir = findViewById(R.id.compartir);
		papelera = findViewById(R.id.papelera);

		color1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same pattern holds for all fourteen swatches: reset every icon to its "on"
				// image, mark the tapped one "off", then pass its hex colour to dv.
				limpiarColores();
				color1.setImageResource(R.drawable.color1_off);
				dv.setColor("#000000");
			}
		});

		color2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color2.setImageResource(R.drawable.color2_off);
				dv.setColor("#f2ca9d");
			}
		});

		color3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color3.setImageResource(R.drawable.color3_off);
				dv.setColor("#0aca5c");
			}
		});

		color4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color4.setImageResource(R.drawable.color4_off);
				dv.setColor("#6c6c6c");
			}
		});

		color5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color5.setImageResource(R.drawable.color5_off);
				dv.setColor("#37c0fa");
			}
		});
		
		color6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color6.setImageResource(R.drawable.color6_off);
				dv.setColor("#11629c");
			}
		});
		
		color7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color7.setImageResource(R.drawable.color7_off);
				dv.setColor("#a56234");
			}
		});
		
		color8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color8.setImageResource(R.drawable.color8_off);
				dv.setColor("#b00dcd");
			}
		});
		
		color9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color9.setImageResource(R.drawable.color9_off);
				dv.setColor("#b4e72d");
			}
		});
		
		color10.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color10.setImageResource(R.drawable.color10_off);
				dv.setColor("#df851a");
			}
		});
		
		color11.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color11.setImageResource(R.drawable.color11_off);
				dv.setColor("#f42396");
			}
		});
		
		color12.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color12.setImageResource(R.drawable.color12_off);
				dv.setColor("#f50513");
			}
		});
		
		color13.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color13.setImageResource(R.drawable.color13_off);
				dv.setColor("#ffed00");
			}
		});
		
		color14.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				color14.setImageResource(R.drawable.color14_off);
				dv.setColor("#ffffff");
			}
		});
		
		magico.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				magico.setImageResource(R.drawable.color_magico_off);
				dv.setColorMagico();
			}
		});

		// The eraser paints white but marks no swatch, so after limpiarColores every swatch shows
		// as unselected.
		goma.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				limpiarColores();
				dv.setColor("#ffffff");
			}
		});

		papelera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dv.borrar();
				Sonidos.reproducir(R.raw.trash, Pinta.this);
			}
		});

		guardar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (Splash.c == null){
					Splash.c = new CommonAds(Pinta.this);
				}
				Splash.c.mostrarInterstitial("1");

				guardar();
			}
		});

		compartir.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				if (Splash.c == null){
					Splash.c = new CommonAds(Pinta.this);
				}
				Splash.c.mostrarInterstitial("1");

				// Espera a que termine el intersticial antes de compartir
				final Handler handler = new Handler();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Checks every 500 ms until the interstitial reports finished. The first
						// check runs at once, so with no pending ad compartir runs immediately.
						if (!Splash.c.isInterstitialFinished()){
							handler.postDelayed(this, 500);
						}else{
							compartir();
						}
					}
				};
				runnable.run();
			}
		});

		zonaDibujo.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				if (!inicializado){
					inicializado = true;

					// Loaded here rather than in onCreate because zonaDibujo has a real size only
					// after layout.
					String ilustracion_propia = "ilustracion_" + pag;
					int id = getResources().getIdentifier(ilustracion_propia, "drawable", getPackageName());
					dv.setTexture(BitmapFactory.decodeResource(getResources(), id));

					// Until this runs, touches on the slider do nothing.
					cargarBarraGrosor();

					// Fixes zonaDibujo at its first measured width, so later layouts keep the
					// drawing area the same size.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(zonaDibujo.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
					lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
					zonaDibujo.setLayoutParams(lp);

				}
			}
		});

		final FrameLayout fl_grosor = findViewById(R.id.contenedor_grosor);
		final ImageView bola = findViewById(R.id.bola_grosor);

		fl_grosor.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout () {
				// The listener removes itself on its first call, so the slider's starting position
				// is set only once.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					fl_grosor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					fl_grosor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				bola.setX(fl_grosor.getWidth() * 0.10f);
				// Uses the same formula as the touch handler with pos at 10% of the width. For
				// width 400 at x 0: 4000/400 = 10, halved to 5, giving a size of 6.
				float pos = ((0.10f * fl_grosor.getWidth() * 100) / (fl_grosor.getWidth() + fl_grosor.getX())) / 2;
				dv.setTamanyo(pos + 1);
			}
		});
	}

	public void cargarBarraGrosor () {
		final FrameLayout fl_grosor = findViewById(R.id.contenedor_grosor);
		final ImageView bola = findViewById(R.id.bola_grosor);

		fl_grosor.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Centres the ball on the finger, clamped between 0 and width minus ball width.
				// For width 400, ball 40 and a touch at 220, pos is 200.
				float pos = Math.min(Math.max(0, event.getX() - (bola.getWidth() / 2)), fl_grosor.getWidth() - bola.getWidth());
				bola.setX(pos);

				// Divides by width plus the container's x, so an offset container gives smaller
				// sizes. With pos 200, width 400 and x 0, this is 50, giving a size of 26. The
				// largest reachable size, at pos 360, is 46.
				float porcentaje = (pos * 100 / (fl_grosor.getWidth() + fl_grosor.getX()));
				dv.setTamanyo((porcentaje / 2) + 1);
				// Returning true keeps the touch stream, so ACTION_MOVE events keep moving the
				// ball.
				return true;
			}
		});
	}

    public void compartir(){
    	// Every share first writes a new file through guardar, so sharing also leaves a saved copy
    	// and shows the save toast.
    	String file_ruta = guardar();

    	try {
            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // Lets the app the user picks read the content URI without any storage permission of
            // its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		Uri uri = FileProvider.getUriForFile(this, AUTHORITY, new File(file_ruta));
    		intent.setType("image/jpg");
    		intent.putExtra(Intent.EXTRA_STREAM, uri);
    	    startActivity(Intent.createChooser(intent, "Share image using"));
    	}catch(Exception e){
    		e.printStackTrace();
    		Toast.makeText(this, "Error sharing the image", Toast.LENGTH_LONG).show();
    	}
    }

    public String guardar(){
    	// Captures the whole frame, including the paint layer and the trace drawn above it.
    	Bitmap b = getBitmapFromView(zonaDibujo);
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	b.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

    	// The millisecond timestamp gives each save a new name, so earlier pictures are not
    	// overwritten.
    	String file_ruta = RUTA_FOTOS + File.separator + "saved_" + System.currentTimeMillis() + ".jpg";
    	File newfile;

    	try{
    		newfile = new File(file_ruta);
    		newfile.createNewFile();
    		FileOutputStream fo = new FileOutputStream(newfile);
    		try {
    			fo.write(bytes.toByteArray());
    		} finally {
    			fo.close();
    		}
    		Toast.makeText(this, "Picture saved!", Toast.LENGTH_LONG).show();
    		// Registers the new file with the media scanner so gallery apps can list it. The empty
    		// callback ignores the result.
    		MediaScannerConnection.scanFile(this, new String[] { file_ruta }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

    	}catch(IOException ioe){
    		Toast.makeText(this, "Error saving picutre", Toast.LENGTH_LONG).show();
    		return null;
    	}

    	// A failed write returned null above, so compartir never gets a path with no file behind it.
    	return file_ruta;
    }

    public void limpiarColores(){
    	// Plays the pencil sound on every palette and eraser tap, because they all call this
    	// method.
    	Sonidos.reproducir(R.raw.pencil, this);
    	color1.setImageResource(R.drawable.color1_on);
    	color2.setImageResource(R.drawable.color2_on);
    	color3.setImageResource(R.drawable.color3_on);
    	color4.setImageResource(R.drawable.color4_on);
    	color5.setImageResource(R.drawable.color5_on);
    	color6.setImageResource(R.drawable.color6_on);
    	color7.setImageResource(R.drawable.color7_on);
    	color8.setImageResource(R.drawable.color8_on);
    	color9.setImageResource(R.drawable.color9_on);
    	color10.setImageResource(R.drawable.color10_on);
    	color11.setImageResource(R.drawable.color11_on);
    	color12.setImageResource(R.drawable.color12_on);
    	color13.setImageResource(R.drawable.color13_on);
    	color14.setImageResource(R.drawable.color14_on);
    	magico.setImageResource(R.drawable.color_magico_on);
    }

	public static Bitmap getBitmapFromView(View view) {
		// Throws if the view has not been laid out yet, since a bitmap needs a nonzero width and
		// height.
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		Drawable bgDrawable = view.getBackground();
		// Paints the background first, or plain white when there is none, so any area the view
		// leaves transparent does not stay transparent in the JPEG.
		if (bgDrawable != null){
			bgDrawable.draw(canvas);
		}else{
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return returnedBitmap;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Lets Sonidos restore its state each time the screen comes back to the foreground.
		Sonidos.onResume();
	}

}
