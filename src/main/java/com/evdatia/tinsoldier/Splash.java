/*
 * Start screen of the app. Each flag button sets Textos.idioma, saves it under "lang" in the
 * "cuentos" preferences and opens Cuento; on API 23 and newer a storage permission request comes
 * first. A speaker button toggles music through Sonidos and saves the choice under "sonido".
 * onPause mutes the music and onResume restarts it when that choice is on. A settings panel, faded
 * in and out by toggleConfig behind a modal that blocks touches, holds info, privacy and more-apps
 * entries plus an ad-consent entry that depends on c. After the first layout its labels are given
 * one common size.
 */
package com.evdatia.tinsoldier;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;

import com.ads.server.toptrendingapps.CommonAds;

import java.util.ArrayList;

public class Splash extends Activity {
	/**
	 * Mirrors the "sonido" preference (default true) and decides whether onResume restarts the
	 * music.
	 */
	boolean musica;
	SharedPreferences sp;
	/**
	 * Static, so one instance is kept across Splash instances; onCreate and adsSettings rebind it
	 * to the current activity.
	 */
	public static CommonAds c;
	ImageView iv_ads_eu, modalSettings;
	View configLeftDown, configLeftUp, configRightUp, configRightDown, configMiddleDown, configMiddleUp;
	/**
	 * False while a panel fade runs, so extra taps on the settings button are ignored until an
	 * animation ends.
	 */
	Boolean enableConfig = true;
	int durationAnim = 500;
	ConstraintLayout constraintConfig;
	View v_ads_eu_clicker, v_info_eu_clicker, v_moreapps_eu_clicker,
			v_privacity_eu_clicker;
	/**
	 * Settings labels that resizeAll brings to a common maximum size; inicializarConfiguracion
	 * fills the list.
	 */
	ArrayList<TextView> textViews = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash);
		if (c == null) {
			c = new CommonAds(this);
		} else {
			c.setActivity(this);
		}
		sp = getSharedPreferences("cuentos", Activity.MODE_PRIVATE);
		// Index of the last chosen language, or 1 when none was saved; the flag buttons below use
		// 0 to 7.
		Textos.idioma = sp.getInt("lang", 1);
		musica = sp.getBoolean("sonido", true);
		final ImageView iv_vol = findViewById(R.id.iv_vol);
		final ImageView configuracion = findViewById(R.id.configuracion);
		// Must run before the modalSettings listener further down is set, because this call is
		// what assigns modalSettings.
		inicializarConfiguracion();
		if (musica) {
			Sonidos.playMusicService(this, R.raw.fondo);
			iv_vol.setImageResource(R.drawable.gen_music_on);
		} else {
			Sonidos.silenciarMusica();
			iv_vol.setImageResource(R.drawable.gen_music_off);
		}
		
		final TextView tv = findViewById(R.id.tv);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Noteworthy.otf");
		tv.setTypeface(tf);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 10,
				100, 1, TypedValue.COMPLEX_UNIT_SP);
		// Each flag sets its language index and then continues in lanzarCuento, which saves it.
		findViewById(R.id.iv_es).setOnClickListener((v) -> {
					Textos.idioma = 0;
					lanzarCuento();
				});
		findViewById(R.id.iv_en).setOnClickListener((v) -> {
					Textos.idioma = 1;
					lanzarCuento();
				});
		findViewById(R.id.iv_ru).setOnClickListener((v) -> {
					Textos.idioma = 2;
					lanzarCuento();
				});
		findViewById(R.id.iv_pl).setOnClickListener((v) -> {
					Textos.idioma = 3;
					lanzarCuento();
				});
		findViewById(R.id.iv_ch).setOnClickListener((v) -> {
					Textos.idioma = 4;
					lanzarCuento();
				});
		findViewById(R.id.iv_tr).setOnClickListener((v) -> {
					Textos.idioma = 5;
					lanzarCuento();
				});
		findViewById(R.id.iv_vl).setOnClickListener((v) -> {
					Textos.idioma = 6;
					lanzarCuento();
				});
		findViewById(R.id.iv_pt).setOnClickListener((v) -> {
					Textos.idioma = 7;
					lanzarCuento();
				});

		// Turning off mutes both music and effects. Turning on clears both mute flags before
		// starting the service, because playMusicService alone would leave effects muted.
		iv_vol.setOnClickListener((v) -> {
					SharedPreferences.Editor editor = sp.edit();
					if (musica) {
						musica = false;
						Sonidos.silenciarTodo();
						iv_vol.setImageResource(R.drawable.gen_music_off);
						editor.putBoolean("sonido", false);

					} else {
						musica = true;
						Sonidos.desbloquearTodo();
						Sonidos.playMusicService(this, R.raw.fondo);

						iv_vol.setImageResource(R.drawable.gen_music_on);
						editor.putBoolean("sonido", true);
					}
					// commit writes synchronously and returns whether the write succeeded.
					editor.commit();
				});
		configuracion.setOnClickListener((v) -> {
			toggleConfig();
		});

		modalSettings.setOnClickListener((v) -> {
			// Do nothing. The modal is used to avoid other component interactions.
		});
		
		ViewTreeObserver vto = configuracion.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				configuracion.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Goes through pararMusica, so it also clears servicio and ends the watcher thread;
		// onResume can then start a fresh service.
		Sonidos.silenciarMusica();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pausing muted the music; it plays again if the user left it on.
		if (musica) {
			Sonidos.playMusicService(this, R.raw.fondo);
		}
	}

	public void lanzarCuento() {
		// Above API 22 the flow continues in onRequestPermissionsResult with request code 1; at
		// API 22 and below the same steps run here directly.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, 1);
		} else {
			// Picks either language sound with roughly even odds.
			if (Math.random() > 0.5) {
				Sonidos.reproducir(R.raw.select_lang, this);
			} else {
				Sonidos.reproducir(R.raw.select_lang2, this);
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("lang", Textos.idioma);
			editor.commit();
			Intent i = new Intent(this, Cuento.class);
			i.putExtra("cuento", "ilustracion");
			startActivity(i);
			// finish takes the splash off the back stack, so going back from Cuento does not
			// return here.
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		Boolean permisosOk = true;
		// An empty array leaves permisosOk true, which is why the length check below is also
		// needed. Any single denied entry makes it false; for example {GRANTED, DENIED} shows the
		// toast. Every request code is handled the same way.
		for (Integer gr : grantResults) {
			if (gr != PackageManager.PERMISSION_GRANTED) {
				permisosOk = false;
			}
		}
		if (grantResults.length > 0 && permisosOk) {
			if (Math.random() > 0.5) {
				Sonidos.reproducir(R.raw.select_lang, this);
			} else {
				Sonidos.reproducir(R.raw.select_lang2, this);
			}
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("lang", Textos.idioma);
			editor.commit();
			Intent i = new Intent(this, Cuento.class);
			i.putExtra("cuento", "ilustracion");
			startActivity(i);
			finish();
		} else {
			Toast.makeText(this, "Permission denied.",
					Toast.LENGTH_SHORT).show();
		}
	}

	public void inicializarConfiguracion() {
		modalSettings = findViewById(R.id.modalSettings);
		constraintConfig = findViewById(R.id.constraintConfig);
		TextView tv_info_eu = findViewById(R.id.tv_info_eu);
		TextView tv_privacity_eu = findViewById(R.id.tv_privacity_eu);
		TextView tv_moreapps_eu = findViewById(R.id.tv_moreapps_eu);
		TextView tv_ads_eu = findViewById(R.id.tv_ads_eu);
		configLeftDown = findViewById(R.id.configLeftDown);
		configLeftUp = findViewById(R.id.configLeftUp);
		configRightDown = findViewById(R.id.configRightDown);
		configRightUp = findViewById(R.id.configRightUp);
		configMiddleDown = findViewById(R.id.configMiddleDown);
		configMiddleUp = findViewById(R.id.configMiddleUp);

		iv_ads_eu = findViewById(R.id.iv_ads_eu);
		v_ads_eu_clicker = findViewById(R.id.v_ads_eu_clicker);
		v_info_eu_clicker = findViewById(R.id.v_info_eu_clicker);
		v_moreapps_eu_clicker = findViewById(R.id.v_moreapps_eu_clicker);
		v_privacity_eu_clicker = findViewById(R.id.v_privacity_eu_clicker);
		boolean showMoreApps = false;

		// When c exists and imInEurope() is true, the ad entry is shown and the six config corner
		// views are hidden. Otherwise, including when c is null, the reverse applies.
		if (c != null) {
			if (c.imInEurope()) {
				
				v_ads_eu_clicker.setVisibility(View.VISIBLE);
				iv_ads_eu.setVisibility(View.VISIBLE);
				tv_ads_eu.setVisibility(View.VISIBLE);
				configLeftDown.setVisibility(View.GONE);
				configLeftUp.setVisibility(View.GONE);
				configRightDown.setVisibility(View.GONE);
				configRightUp.setVisibility(View.GONE);
				configMiddleDown.setVisibility(View.GONE);
				configMiddleUp.setVisibility(View.GONE);
				showMoreApps = true;
			} else {
			
				v_ads_eu_clicker.setVisibility(View.GONE);
				iv_ads_eu.setVisibility(View.GONE);
				tv_ads_eu.setVisibility(View.GONE);
				configLeftDown.setVisibility(View.VISIBLE);
				configLeftUp.setVisibility(View.VISIBLE);
				configRightDown.setVisibility(View.VISIBLE);
				configRightUp.setVisibility(View.VISIBLE);
				configMiddleDown.setVisibility(View.VISIBLE);
				configMiddleUp.setVisibility(View.VISIBLE);
				showMoreApps = false;
			}
		} else {

			v_ads_eu_clicker.setVisibility(View.GONE);
			iv_ads_eu.setVisibility(View.GONE);
			tv_ads_eu.setVisibility(View.GONE);
			configLeftDown.setVisibility(View.VISIBLE);
			configLeftUp.setVisibility(View.VISIBLE);
			configRightDown.setVisibility(View.VISIBLE);
			configRightUp.setVisibility(View.VISIBLE);
			configMiddleDown.setVisibility(View.VISIBLE);
			configMiddleUp.setVisibility(View.VISIBLE);
			showMoreApps = false;
		}

		// showMoreApps decides whether the ad label joins textViews and gets the font and
		// autosizing; the other three labels always do.
		if (showMoreApps) {
			textViews.add(tv_ads_eu);
		}
		textViews.add(tv_info_eu);
		textViews.add(tv_privacity_eu);
		textViews.add(tv_moreapps_eu);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Noteworthy.otf");
		if (showMoreApps) {
			tv_ads_eu.setTypeface(tf);
		}
		tv_info_eu.setTypeface(tf);
		tv_privacity_eu.setTypeface(tf);
		tv_moreapps_eu.setTypeface(tf);

		if (showMoreApps) {
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
					tv_ads_eu, 10, 100, 1, TypedValue.COMPLEX_UNIT_SP);
		}
		// Autosizing between 10 and 100 sp in 1 sp steps lets each label fit its box; the sizes
		// are evened out after layout.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				tv_info_eu, 10, 100, 1, TypedValue.COMPLEX_UNIT_SP);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				tv_privacity_eu, 10, 100, 1, TypedValue.COMPLEX_UNIT_SP);
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv_moreapps_eu, 10, 100, 1, TypedValue.COMPLEX_UNIT_SP);
		
		v_ads_eu_clicker.setOnClickListener((v) -> {
			adsSettings();			
		});
		
		v_info_eu_clicker.setOnClickListener((v) -> {
			info();
		});
		v_moreapps_eu_clicker.setOnClickListener((v) -> {
			moreApps();
		});
		v_privacity_eu_clicker.setOnClickListener((v) -> {
			privacy();
		});
		
		// Close buttons fade the popup from full opacity to 0 over 500 ms. The listener sets it
		// GONE at the end, which privacy() and info() check before fading it in again.
		findViewById(R.id.cerrar_wv).setOnClickListener((v) -> {
					LinearLayout popup_wv = findViewById(
							R.id.popup_wv);
					popup_wv.setAlpha(1.0f);
					popup_wv.setVisibility(View.VISIBLE);

					popup_wv.animate()
							.setDuration(500)
							.alpha(0.0f)
							.setListener(new PopupHideListener(this, popup_wv));
				});
		findViewById(R.id.cerrar_wv_info).setOnClickListener(
				(v) -> {
					LinearLayout popup_wv_info = findViewById(R.id.popup_wv_info);
					popup_wv_info.setAlpha(1.0f);
					popup_wv_info.setVisibility(View.VISIBLE);
					popup_wv_info.animate()
							.setDuration(500)
							.alpha(0.0f)
							.setListener(new PopupInfoHideListener(this, popup_wv_info));
				});

		// Runs once after the first layout, when autosizing has set real sizes, and the smallest
		// label size becomes the cap for all of them. For example, sizes of 40, 32 and 36 px lead
		// to resizeAll(32).
		ViewTreeObserver vto = tv_moreapps_eu.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				tv_moreapps_eu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				resizeAll(minimumSize());
			}
		});
	}

	/**
	 * Does nothing while enableConfig is false. If the panel is visible, panel and modal fade from
	 * 1 to 0 over durationAnim ms and then become GONE. If it is hidden, both are made visible at
	 * alpha 0 and fade to 1. The end of either animation re-enables the toggle.
	 */
	public void toggleConfig() {
		if (enableConfig) {
			enableConfig = false;
			if (constraintConfig.getVisibility() == View.VISIBLE) {
				constraintConfig.setAlpha(1.0f);
				constraintConfig.animate().setDuration(durationAnim).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						constraintConfig.setVisibility(View.GONE);
						enableConfig = true;
					}
				});

				constraintConfig.setVisibility(View.VISIBLE);
				modalSettings.setAlpha(1.0f);
				modalSettings.animate().setDuration(durationAnim).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						modalSettings.setVisibility(View.GONE);
						enableConfig = true;
					}
				});

			} else {

				constraintConfig.setAlpha(0.0f);
				constraintConfig.setVisibility(View.VISIBLE);
				constraintConfig.animate().setDuration(durationAnim).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						enableConfig = true;
					}
				});
				
				modalSettings.setAlpha(0.0f);
				modalSettings.setVisibility(View.VISIBLE);
				modalSettings.animate().setDuration(durationAnim).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						enableConfig = true;
					}
				});
			
			}
		}
	}

	/**
	 * Smallest current text size in pixels among textViews. Starting at 999999 means any real size
	 * replaces it; an empty list returns 999999.
	 */
	public float minimumSize() {
		float result = 999999;

		for (int i = 0; i < textViews.size(); i++) {
			if (textViews.get(i).getTextSize() < result) {
				result = textViews.get(i).getTextSize();
			}
		}
		return result;
	}

	/**
	 * Keeps autosizing on but caps each label at size pixels, with a 10 px minimum. The int cast
	 * drops any fraction, so 31.7 becomes 31.
	 */
	public void resizeAll(float size) {
		for (TextView x : textViews) {
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(x, 10, (int) size, 1, TypedValue.COMPLEX_UNIT_PX);
		}
	}


	/**
	 * Loads the page with JavaScript on each call. The popup fades in from alpha 0 only when it is
	 * GONE, so a tap while it is open just reloads it.
	 */
	public void privacy() {
		LinearLayout popup_wv = findViewById(R.id.popup_wv);
		((WebView) findViewById(R.id.wv)).getSettings().setJavaScriptEnabled(true);
		((WebView) findViewById(R.id.wv))
				.loadUrl("https://legal.example/htmls/privacy.html");
		if (popup_wv.getVisibility() == View.GONE) {
			popup_wv.setAlpha(0.0f);
			popup_wv.setVisibility(View.VISIBLE);
			popup_wv.animate()
					.setDuration(500)
					.alpha(1.0f)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							popup_wv.setVisibility(View.VISIBLE);
						}
					});
		}
	}

	/**
	 * Same steps as privacy, applied to the info popup and its own web view.
	 */
	public void info() {
		LinearLayout popup_wv_info = findViewById(
				R.id.popup_wv_info);
		
		((WebView) findViewById(R.id.wv_info)).getSettings().setJavaScriptEnabled(true);
		((WebView) findViewById(R.id.wv_info))
				.loadUrl("http://tales.example/webviews/conte5155.html");
		if (popup_wv_info.getVisibility() == View.GONE) {
			popup_wv_info.setAlpha(0.0f);
			popup_wv_info.setVisibility(View.VISIBLE);

			popup_wv_info.animate()
					.setDuration(500)
					.alpha(1.0f)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							popup_wv_info.setVisibility(View.VISIBLE);
						}
					});
		}
	}

	/**
	 * Opens the store app through the market scheme and falls back to the web store page when no
	 * app handles that intent.
	 */
	public void rateUs() {
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Makes sure c exists and is bound to this activity before loadConsent is called.
	 */
	public void adsSettings() {
		if (c == null) {
			c = new CommonAds(this);
		} else {
			c.setActivity(this);
		}
		c.loadConsent();
	}

	public void moreApps() {
		if (c == null) {
			c = new CommonAds(this);
		}
		// An empty value falls back to a store search for a fixed publisher query; any other value
		// is opened as a URI. If starting either activity fails, the error is only printed.
		String url = c.getVariableEspecial("EnlaceCuenta");

		if ("".equals(url)) {
			String uri = "Demo+Studio";
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + uri)));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
