/*
 * Runs a ten-page illustrated story reader. Page texts for the chosen language are read from the
 * JSON asset "texto.json" and shown in a ViewPager with a fade transformer. Each page's narration
 * is a raw resource looked up by name, and an autoplay mode advances the page whenever narration
 * completes. The fields voz, audio, autoPlay, mayusculas and pageNotMoving are shared by the
 * page-change listener, the adapter's button handlers and the lifecycle methods. inicializado and
 * noResume decide whether onResume may restart narration. contadorPag triggers a
 * mostrarInterstitial call every fourth page change.
 */
package com.evdatia.tinsoldier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ads.server.toptrendingapps.CommonAds;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONObject;

public class Cuento extends Activity
{
	/**
	 * One text per page, indexes 0 to 9, filled in onCreate. If JSON parsing throws partway, the
	 * remaining entries stay null.
	 */
	String[] textos = new String[NUM_PAGS];

	/**
	 * Reassigned on every instantiateItem call, so they point at the most recently inflated page,
	 * not necessarily the visible one.
	 */
	ImageView btn_audio, btn_autoPlay, btn_mayus;

	ViewPagerCustomDuration mPager;
	View masApps_fin;

	/**
	 * Narration player for the current page. Completion listeners and onPause set it to null, and
	 * several paths start new narration only when it is null.
	 */
	MediaPlayer voz;
	/**
	 * audio is the user's sound choice, restored from the "sonido" preference. audioDisponible
	 * becomes true only when the JSON value "audio_<lang>" equals "si".
	 */
	boolean audio = true, audioDisponible = false;
	/**
	 * Used both as the JSON key and inside raw resource names, for example "audio_en_3".
	 */
	String lang="es";


	Animation animZoomIn;
	Animation animZoomOut;
	/**
	 * While true, every narration completion calls siguientePagina.
	 */
	boolean autoPlay=false;
	private static final int NUM_PAGS = 10;

	private PagerAdapter pagerAdapter;
	/**
	 * Read by instantiateItem for newly built pages and flipped by aMayusculas.
	 */
	boolean mayusculas=false;
	/**
	 * Gates the arrow sensors. A tap clears it, and it is restored after 2000 ms, or at once when
	 * the first or last page blocks the move.
	 */
	boolean pageNotMoving = true;
	SharedPreferences sp;
	/**
	 * Counts page selections. On reaching 4 it is reset to 0 after the interstitial request, so a
	 * request happens on every fourth page change.
	 */
	int contadorPag=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, which is why it precedes the
		// layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cuento);
		// Maps the Textos.idioma index to a language code. An index outside 0 to 7 keeps the
		// default "es".
		switch(Textos.idioma)
		{
			case 0:
				lang = "es";
				break;
			case 1:
				lang = "en";
				break;
			case 2:
				lang = "ru";
				break;
			case 3:
				lang = "pl";
				break;
			case 4:
				lang = "ch";
				break;
			case 5:
				lang = "tr";
				break;
			case 6:
				lang = "vl";
				break;
			case 7:
				lang = "pt";
				break;
		}
		if(Splash.c==null) Splash.c = new CommonAds(this);

		Splash.c.mostrarInterstitial("1");

		// Parsed further down, after the listener is attached. ViewPager defers building pages
		// until its first layout, so textos is filled before instantiateItem reads it.
		String jsonString=Textos.loadJSONFromAsset("texto.json", this);
		sp = getSharedPreferences("cuentos", Context.MODE_PRIVATE);
		audio = sp.getBoolean("sonido", true);


		mPager = findViewById(R.id.viewPager);
		pagerAdapter = new CustomPagerAdapter(this);

		// Passing true makes the pager draw pages in reverse order, which the fade transformer
		// relies on.
		mPager.setPageTransformer(true, new FadePageTransformer());
		mPager.setAdapter(pagerAdapter);

		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(final int position)
			{
				contadorPag++;

				if (contadorPag >= 4)
				{
					if(Splash.c==null) Splash.c = new CommonAds(Cuento.this);

					Splash.c.mostrarInterstitial("1");
					// Keeps onResume from starting narration on its own while the runnable below
					// is still waiting.
					noResume = true;
					contadorPag=0;
				}


				// Polls isInterstitialFinished every 500 ms and then updates the icons, arrows and
				// narration for the selected page. run() is first called directly, so with nothing
				// pending the update happens at once.
				final Handler handler = new Handler();
				// waits until the interstitial is closed before updating the page
				final Runnable runnable = new Runnable()
				{
					public void run()
					{

						if (!(Splash.c.isInterstitialFinished()))
						{
							handler.postDelayed(this, 500);
						}
						else
						{

							// Cleared once the wait ends, so later onResume calls may replay
							// narration again.
							noResume=false;
							Sonidos.silenciarTodo();
							// The previous page's narration is stopped before the new page's
							// narration can start.
							if(voz!=null)
							{
								try{voz.stop();}catch(Exception e){}
							}
							Sonidos.desbloquearTodo();

							// Page views are found by the position tag set in instantiateItem. If
							// that view is missing, the resulting exception is caught and the
							// icons are left unchanged.
							try{
								if(sp.getBoolean("sonido",true))
								{
									((ImageView) mPager.findViewWithTag(position)
											.findViewById(R.id.boton_audio)).setImageResource(R.drawable.audio_encendido);
								}
								else
								{
									((ImageView) mPager.findViewWithTag(position)
											.findViewById(R.id.boton_audio)).setImageResource(R.drawable.audio_apagado);
								}
								// The icon shows the action the button will take: auto_play_off
								// while autoplay is running.
								if (autoPlay)
								{
									((ImageView) mPager.findViewWithTag(position).findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_off);
								}
								else
								{
									((ImageView) mPager.findViewWithTag(position).findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_on);
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}






							// The first page hides "anterior". The last page (position 9) hides
							// "siguiente" and starts the zoom loop. Middle pages make both arrows
							// visible again.
							if (position == 0)
							{
								findViewById(R.id.anterior).setVisibility(View.GONE);
							}
							else if((position + 1) == NUM_PAGS)
							{
								findViewById(R.id.siguiente).setVisibility(View.GONE);
								startAnimation();

							}
							else
							{
								findViewById(R.id.anterior).setVisibility(View.VISIBLE);
								findViewById(R.id.siguiente).setVisibility(View.VISIBLE);

							}

							if (audioDisponible&&audio)
							{

								if(voz!=null){
									voz.stop();
								}

								//reproducir voz
								String nombre="audio_"+lang+"_"+(position+1);
								int idVoz=getResources().getIdentifier(nombre, "raw", getPackageName());
								Log.d("Rumper", "Scroll");
								voz=Sonidos.reproducir(idVoz, Cuento.this);
								// Completion clears voz so other paths see that nothing is
								// playing, and it chains to the next page when autoplay is on.
								if(voz!=null)
									voz.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
									{
										public void onCompletion(MediaPlayer mp)
										{
											voz=null;
											if(autoPlay) siguientePagina();}});
							}
						}
					}
				};
				runnable.run();

			}
		});

		//textos


		try {
			// Expects one object per language code with keys "pag1" to "pag10", plus a top-level
			// "audio_<lang>" string. getString throws on a missing key, so a missing audio flag
			// also skips every page text.
			JSONObject jo=new JSONObject(jsonString);
			JSONObject joIdioma=jo.getJSONObject(lang);
			if(jo.getString("audio_" + lang).equals("si")){
				audioDisponible=true;

			}
			for(int i=1;i<=NUM_PAGS;i++){
				textos[i-1]=joIdioma.getString("pag"+i);
			}

		} catch (Exception e)
		{
			Log.e("", "aaa:"+e.toString());
		}


		// Starts the first narration once the pager has laid out, and removes itself so this runs
		// only once. onResume runs before this first layout and requires inicializado, so startup
		// narration is not started twice.
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if(voz==null)
				{
					if (audioDisponible&&audio)
					{
						Log.d("Rumper", "Tree");
						String nombre="audio_"+lang+"_"+(mPager.getCurrentItem()+1);
						int idVoz=getResources().getIdentifier(nombre, "raw", getPackageName());
						voz=Sonidos.reproducir(idVoz, Cuento.this );
						if(voz!=null) voz.setOnCompletionListener(f -> {
							voz = null;
							if(autoPlay) siguientePagina();
						});
						inicializado = true;
					}

				}

			}
		});


		// The 2000 ms re-enable delay matches the scroll duration set in anteriorPagina and
		// siguientePagina, so a second tap cannot interrupt a running scroll.
		findViewById(R.id.sensorAnterior).setOnClickListener(f -> {

			if (this.pageNotMoving)
			{
				pageNotMoving = false;
				anteriorPagina();
				Handler enableFlechas=new Handler();
				enableFlechas.postDelayed(() -> enableArrows(), 2000);

			}

		});

		findViewById(R.id.sensorSiguiente).setOnClickListener(f -> {

			if (this.pageNotMoving)
			{
				pageNotMoving = false;
				siguientePagina();
				Handler enableFlechas=new Handler();
				enableFlechas.postDelayed(() -> enableArrows(), 2000);
			}

		});


	};

	/**
	 * Toggles case on the current page and its two neighbours, which ViewPager keeps built with
	 * its default offscreen limit of one. Pages built later read mayusculas in instantiateItem.
	 * The checks against 0 and 9 keep the indexes inside the ten-slot arrays.
	 */
	public void aMayusculas()
	{
		if(mayusculas)
		{
			stvs[mPager.getCurrentItem()].setText(textos[mPager.getCurrentItem()]);
			if(mPager.getCurrentItem()!=0) stvs[mPager.getCurrentItem()-1].setText(textos[mPager.getCurrentItem()-1]);
			if(mPager.getCurrentItem()!=9) stvs[mPager.getCurrentItem()+1].setText(textos[mPager.getCurrentItem()+1])	;

			// Autosize is reapplied only to the current page. It uses maxima of 40 sp for xlarge
			// and 30 sp for large screens, higher than the 30 and 25 used in instantiateItem, and
			// a 10 sp minimum with a 1 sp step.
			switch (this.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK)
			{

				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 40, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 20,1, TypedValue.COMPLEX_UNIT_SP);
					break;
				default: // small
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
			}
			mayusculas=false;
		}
		else
		{
			stvs[mPager.getCurrentItem()].setText(textos[mPager.getCurrentItem()].toUpperCase());
			if(mPager.getCurrentItem()!=0) stvs[mPager.getCurrentItem()-1].setText(textos[mPager.getCurrentItem()-1].toUpperCase());
			if(mPager.getCurrentItem()!=9) stvs[mPager.getCurrentItem()+1].setText(textos[mPager.getCurrentItem()+1].toUpperCase())	;

			switch (this.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK)
			{

				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 40, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				default: // small
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()],
							10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
			}
			mayusculas=true;
		}
	}

	/**
	 * Stops narration, plays the back sound, and returns to Splash with the extra "inter" set to
	 * true before finishing.
	 */
	@Override
	public void onBackPressed()
	{
		Intent intent= new Intent(this, Splash.class);
		if(voz!=null)
		{
			try{voz.stop();}catch(Exception e){}
		}
		intent.putExtra("inter",true);
		Sonidos.reproducir(R.raw.back, this);
		startActivity(intent);
		finish();
	}

	public class FadePageTransformer implements ViewPager.PageTransformer
	{
		private static final float MIN_SCALE = 0.75f;

		public void transformPage(View page, float position)
		{
			// The page width is needed to cancel ViewPager's own slide for the incoming page.
			int pageWidth = page.getWidth();
			if (position < -1)
			{
				// [-Infinity,-1)
				// This page is way off-screen to the left.
				page.setAlpha(0);
			}
			else if (position <= 0)
			{ // [-1,0]
				// Use the default slide transition when moving to the left page
				page.setAlpha(1);
				page.setTranslationX(0);
				page.setScaleX(1);
				page.setScaleY(1);
			}
			else if (position <= 1)
			{ // (0,1]
				// Fade the page out.
				page.setAlpha(1 - position);

				// Counteract the default slide transition
				page.setTranslationX(pageWidth * -position);
				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE)
						* (1 - Math.abs(position));
				page.setScaleX(scaleFactor);
				page.setScaleY(scaleFactor);
			}
			else
			{
				// (1,+Infinity]
				// This page is way off-screen to the right.
				page.setAlpha(0);
			}
		}
	}
	/**
	 * At the last page nothing can scroll, so the arrows are re-enabled at once, which also ends
	 * an autoplay chain there. Otherwise the pager scrolls over 2000 ms and onPageSelected handles
	 * the new page.
	 */
	public void siguientePagina()
	{
		if (mPager.getCurrentItem() != 9)
		{
			mPager.setScrollDuration(2000);
			mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
		}
		else
			enableArrows();
	}

	public void anteriorPagina()
	{
		if (mPager.getCurrentItem() != 0)
		{
			mPager.setScrollDuration(2000);
			mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
		}
		else
			enableArrows();
	}

	public void enableArrows()
	{
		pageNotMoving = true;
	}
	/**
	 * inicializado is set when the layout listener first starts narration. noResume is true while
	 * onPageSelected waits for the interstitial.
	 */
	boolean inicializado=false;
	boolean noResume=false;

	/**
	 * Replays the current page's narration only when nothing is playing, the first narration has
	 * already started, and no interstitial wait is pending. onPause nulls voz, so returning from
	 * Pinta or Puzzle restarts narration here.
	 */
	public void onResume()
	{
		super.onResume();
		Sonidos.desbloquearTodo();
		try
		{

			if(voz==null&&inicializado&&!noResume)
			{
				Log.d("Rumper", "Resume");
				if (audioDisponible&&audio){
					String nombre="audio_"+lang+"_"+(mPager.getCurrentItem()+1);
					int idVoz=getResources().getIdentifier(nombre, "raw", getPackageName());
					voz=Sonidos.reproducir(idVoz, this);
					if(voz!=null)
						voz.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							public void onCompletion(MediaPlayer mp)
							{
								voz=null;
								if(autoPlay) siguientePagina();}});
				}
			}




		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	/**
	 * Filled by instantiateItem at each page's index and used by aMayusculas to restyle the text.
	 */
	TextView[] stvs=new TextView[NUM_PAGS];


	private class CustomPagerAdapter extends PagerAdapter
	{

		Context mContext;
		LayoutInflater mLayoutInflater;

		public CustomPagerAdapter(Context context)
		{
			mContext = context;
			mLayoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return NUM_PAGS;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the inflated view itself as the page key, so identity
			// comparison is enough.
			return view == ((ConstraintLayout) object);
		}

		public void transformPage(View page, float position)
		{
			if (position <= -1.0F || position >= 1.0F)
			{
				page.setTranslationX(page.getWidth() * position);
				page.setAlpha(0.0F);
			}
			else if (position == 0.0F)
			{
				page.setTranslationX(page.getWidth() * position);
				page.setAlpha(1.0F);
			}
			else
			// position is between -1.0F & 0.0F OR 0.0F & 1.0F
			{
				page.setTranslationX(page.getWidth() * -position);
				page.setAlpha(1.0F - Math.abs(position));
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position)
		{

			final View itemView = mLayoutInflater.inflate(R.layout.pagina,
					container, false);
			// The position tag lets the activity find a page's view later with findViewWithTag.
			itemView.setTag(position);


			TextView stv=itemView.findViewById(R.id.texto);
			stvs[position]=stv;
			if(mayusculas)
			{
				stv.setText(textos[position].toUpperCase());
			}
			else
			{
				stv.setText(textos[position]);
			}


			switch (Cuento.this.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK)
			{

				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stv,
							10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stv,
							10, 25, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stv,
							10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
				default: // small
					TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stv,
							10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
					break;
			}

			// s is the 1-based page number. The last page (s = 10) drops the illustration and the
			// paint and puzzle buttons and shows the "more apps" image. Every other page loads
			// "ilustracion_<s>".
			int s=position+1;

			if(NUM_PAGS==s)
			{
				itemView.findViewById(R.id.imagen).setVisibility(View.GONE);
				itemView.findViewById(R.id.boton_pinta).setVisibility(View.GONE);
				itemView.findViewById(R.id.boton_puzzle).setVisibility(View.GONE);
				itemView.findViewById(R.id.imagenFondo).setVisibility(View.VISIBLE);
				// zoom_in ending starts zoom_out, and zoom_out ending calls startAnimation, which
				// restarts zoom_in after 3000 ms. The loop continues only while the current item
				// is 9.
				animZoomIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
				animZoomIn.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						startZoomOut();
					}
				});

				animZoomOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_out);
				animZoomOut.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						startAnimation();
					}
				});
				itemView.findViewById(R.id.imagenMoreApps).setVisibility(View.VISIBLE);
				itemView.findViewById(R.id.imagenMoreApps).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(Splash.c==null) Splash.c = new CommonAds(Cuento.this);
						// A link is opened only when the value is non-empty, and a failure to
						// start the viewer is caught and printed.
						String url=Splash.c.getVariableEspecial("EnlaceCuenta");
						if(!"".equals(url))
						{
							try{
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(i);
							}catch (Exception e)
							{
								e.printStackTrace();
							}


						}

					}
				});

			}
			else
			{
				Glide.with(Cuento.this)
						.load(getResources().getIdentifier("ilustracion_" + s, "drawable", getPackageName()))
					 	.skipMemoryCache(true)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.into(((ImageView) itemView.findViewById(R.id.imagen)));
			}

			btn_autoPlay=itemView.findViewById(R.id.boton_autoplay);
			btn_mayus = itemView.findViewById(R.id.boton_mayus);
			btn_audio = itemView.findViewById(R.id.boton_audio);

			btn_autoPlay.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					// Turning autoplay on advances at once only when no narration is playing and
					// sound is on. Otherwise the running narration's completion listener does the
					// advancing.
					if (!autoPlay)
					{
						autoPlay=true;
						((ImageView) itemView.findViewById(R.id.boton_autoplay))
								.setImageResource(R.drawable.auto_play_off);
						if(voz==null && audio) siguientePagina();

					}
					else
					{
						autoPlay=false;
						((ImageView) itemView.findViewById(R.id.boton_autoplay))
								.setImageResource(R.drawable.auto_play_on);

					}
				}
			});

			btn_mayus.setOnClickListener(new View.OnClickListener()
									  {

										  public void onClick(View v)
										  {
											  aMayusculas();
										  }
									  });

			btn_audio.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					// The toggle persists "sonido" with commit. Turning sound on restarts
					// narration for this page's captured position.
					SharedPreferences.Editor e = sp.edit();
					if (audio)
					{
						audio=false;
						Sonidos.silenciarTodo();
						((ImageView) itemView.findViewById(R.id.boton_audio))
								.setImageResource(R.drawable.audio_apagado);
						e.putBoolean("sonido", false);
						if(voz!=null)
						{
							try{voz.stop();}catch(Exception e2){}
						}

					}
					else
					{
						audio=true;
						Sonidos.desbloquearTodo();
						e.putBoolean("sonido", true);
						String nombre="audio_"+lang+"_"+(position+1);
						int idVoz=getResources().getIdentifier(nombre, "raw", getPackageName());
						voz=Sonidos.reproducir(idVoz, Cuento.this);
						if(voz!=null)
							voz.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								public void onCompletion(MediaPlayer mp)
								{
									voz=null;
									if(autoPlay) siguientePagina();}});

						((ImageView) itemView.findViewById(R.id.boton_audio))
								.setImageResource(R.drawable.audio_encendido);
					}
					e.commit();
				}
			});

			// Sets the initial icon from the current audio choice, because this view may be built
			// after the user has toggled sound.
			if (audio)
			{
				btn_audio.setImageResource(R.drawable.audio_encendido);
			}
			else
			{
				btn_audio.setImageResource(R.drawable.audio_apagado);
			}


			itemView.findViewById(R.id.boton_pinta)
					.setOnClickListener(new LanzadorPinta());

			itemView.findViewById(R.id.boton_puzzle)
					.setOnClickListener(new LanzadorPuzzle());

			// Languages without narration hide both the audio and autoplay buttons.
			if (!audioDisponible)
			{
				itemView.findViewById(R.id.boton_audio)
						.setVisibility(View.GONE);
				itemView.findViewById(R.id.boton_autoplay)
						.setVisibility(View.GONE);
			}

			container.addView(itemView);

			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((ConstraintLayout) object);
		}
	}

	/**
	 * Stops autoplay and narration, resets the current page's autoplay icon, and opens Pinta with
	 * "pag" as the 1-based page number.
	 */
	class LanzadorPinta implements View.OnClickListener
	{
		public LanzadorPinta()
		{}

		public void onClick(View v)
		{
			autoPlay=false;
			((ImageView) mPager.findViewWithTag(mPager.getCurrentItem())
					.findViewById(R.id.boton_autoplay))
					.setImageResource(R.drawable.auto_play_on);
			Sonidos.pararTodo();
			if(voz!=null)
			{
				try{voz.stop();}catch(Exception e){}
			}
			Cuento.this.startActivity(new Intent(Cuento.this, Pinta.class).putExtra("pag", mPager.getCurrentItem()+1));
		}
	}

	/**
	 * Same stop sequence as LanzadorPinta, then opens Puzzle with the illustration name, for
	 * example "ilustracion_4" for index 3.
	 */
	class LanzadorPuzzle implements View.OnClickListener
	{
		public LanzadorPuzzle()
		{}

		public void onClick(View v)
		{
			autoPlay=false;
			((ImageView) mPager.findViewWithTag(mPager.getCurrentItem())
					.findViewById(R.id.boton_autoplay))
					.setImageResource(R.drawable.auto_play_on);
			Sonidos.pararTodo();
			if(voz!=null)
			{
				try{voz.stop();}catch(Exception e){}
			}
			startActivity(new Intent(Cuento.this, Puzzle.class).putExtra(
					"img", "ilustracion_" + (mPager.getCurrentItem()+1)));
		}
	}



	/**
	 * Each step is swallowed by its try block if the page-9 view is not currently attached.
	 */
	public void startZoomOut()
	{
		try{
			if(mPager.getCurrentItem()==9)mPager.findViewWithTag(mPager.getCurrentItem()).findViewById(R.id.imagenMoreApps).startAnimation(animZoomOut);
		}catch(Exception e){}
	}

	public void startZoomIn()
	{
		try{
			if(mPager.getCurrentItem()==9){
				mPager.findViewWithTag(mPager.getCurrentItem()).findViewById(R.id.imagenMoreApps).startAnimation(animZoomIn);}
		}catch(Exception e){}

	}

	/**
	 * Schedules the next zoom-in after 3000 ms, but only while the last page is shown.
	 */
	public void startAnimation()
	{
		try
		{
			if(mPager.getCurrentItem()==9){
				Handler h=new Handler();
				h.postDelayed(() -> startZoomIn(),3000);
			}
		}catch(Exception e){}
	}

	/**
	 * Stopping and nulling voz here is what allows onResume to restart narration when the activity
	 * comes back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(voz!=null)
		{
			voz.stop();
			voz=null;
		}
		Sonidos.silenciarTodo();
	}

}
