/*
 * Google Mobile Ads implementation of the ad network contract. inicializar has to run first,
 * because it stores the context, CommonAds instance and unit IDs that the other methods use.
 * Banner and interstitial requests depend on consent: for users in the EEA or of unknown location
 * without consent, the npa extra asks for non-personalized ads. When a banner or interstitial
 * fails or is not ready, control goes back to CommonAds' mostrarSiguiente methods with position +
 * 1. The interstitial is reloaded after each close or miss.
 */
package com.ads.server.toptrendingapps;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class ModuloAdmob implements IRedAnuncios {
    Context context;
    CommonAds commonAds;
    String banner_id;
    String interstitial_id;
    String app_id;
    InterstitialAd mInterstitialAd;
    /**
     * Personalization consent; it stays false until setNewConsent is called, so EEA or
     * unknown-location requests start out non-personalized.
     */
    boolean consent = false;
    @Override
    public void inicializar(CommonAds ca, Context c, String bannerId, String interstitialId, String appId) {
        commonAds = ca;
        context = c;
        banner_id = bannerId;
        interstitial_id = interstitialId;
        app_id = appId;
        // Starts the Mobile Ads SDK with the stored app ID.
        MobileAds.initialize(context, app_id);
    }

    @Override
    public void mostrarBanner(final ViewGroup bannerContainer, final int posicion, final String idUbicacion) {
        try {
            // Removes any earlier banner before the new one is added at index 0.
            bannerContainer.removeAllViews();
            final AdView banner = new AdView(context);
            banner.setAdSize(AdSize.SMART_BANNER);
            banner.setAdUnitId(banner_id);
            banner.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // On a failed load the same container and placement go back to CommonAds at
                    // posicion + 1; for example, an AdMob banner failing at position 2 asks for
                    // position 3.
                    commonAds.mostrarSiguienteBanner(bannerContainer, posicion + 1, idUbicacion);
                    Log.d("SDK_INFO", "Error al cargar el banner de admob, cargando el siguiente");
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdClosed() {

                }


                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }


            });
            // The container is shown and the banner added before the ad has loaded, so it can stay
            // empty until a load succeeds.
            bannerContainer.setVisibility(View.VISIBLE);
            AdRequest request;
            // Personalized requests go out outside the EEA, or inside or unknown only when consent
            // is true; every other case attaches npa=1.
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                if(consent){
                    request = new AdRequest.Builder()
                            .build();
                }
                else {
                    // Sin consentimiento se piden anuncios no personalizados
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    request = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
            } else {
                request = new AdRequest.Builder()
                        .build();
            }
            banner.loadAd(request);
            bannerContainer.addView(banner, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while building or loading also moves on to the next position, like a
            // load failure.
            commonAds.mostrarSiguienteBanner(bannerContainer, posicion + 1, idUbicacion);
        }
    }


    @Override
    public void cargarInterstitial() {
        try {
            Log.d("Anuncio", interstitial_id);
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(interstitial_id);
            AdRequest request;
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                if(consent){
                    request = new AdRequest.Builder()
                            .build();
                }
                else {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    request = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }
            } else {
                request = new AdRequest.Builder()
                        .build();
            }
            mInterstitialAd.loadAd(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Replaces the consent flag, drops the current interstitial and requests a new one, so the
     * next show uses the new setting.
     */
    public void setNewConsent(boolean newConsent){
        consent = newConsent;
        Log.d("SDK_INFO", "" + consent);
        mInterstitialAd = null;
        cargarInterstitial();
    }

    /**
     * Shows the preloaded interstitial only if it has finished loading; otherwise it starts a new
     * load and passes at once to CommonAds at posicion + 1 without waiting. If cargarInterstitial
     * has never run, mInterstitialAd is null, the call throws, and the catch also moves to the
     * next position.
     */
    @Override
    public void mostrarInterstitial(final int posicion, final String idUbicacion, boolean ignorarTiempo) {
        try {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        commonAds.mostrarSiguienteInterestitial(posicion + 1, idUbicacion, ignorarTiempo);
                        Log.d("SDK_INFO", "Error al cargar el interstitial de admob, cargando el siguiente");
                    }

                    @Override
                    public void onAdClicked() {
                    }


                    @Override
                    public void onAdClosed(){
                        // Preloads the next interstitial as soon as this one closes, then reports
                        // the finish to CommonAds; setLastTime is skipped when ignorarTiempo is
                        // true.
                        cargarInterstitial();
                        CommonAds.setInterstitialFinished(true);
                        Log.d("SDK-INFO-Inter", "Google close pulsado");
                        if(!ignorarTiempo) {
                            CommonAds.setLastTime();
                        }
                    }


                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdOpened() {

                    }
                });
                mInterstitialAd.show();
            } else {
                mInterstitialAd = null;
                cargarInterstitial();
                commonAds.mostrarSiguienteInterestitial(posicion + 1, idUbicacion, ignorarTiempo);
                Log.d("SDK_INFO", "Error al cargar el interstitial de admob, cargando el siguiente");
            }
        } catch (Exception e) {
            e.printStackTrace();
            commonAds.mostrarSiguienteInterestitial(posicion + 1, idUbicacion, ignorarTiempo);
        }
    }
}
