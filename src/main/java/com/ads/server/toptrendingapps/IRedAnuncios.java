/*
 * Contract an ad network implements: set up with CommonAds, a context and unit IDs, then show
 * banners, or load and show interstitials, for a position and placement ID.
 */
package com.ads.server.toptrendingapps;

import android.content.Context;
import android.view.ViewGroup;

public interface IRedAnuncios {
    public void inicializar(CommonAds ca, Context c, String bannerId, String interstitialId, String appId);

    public void mostrarBanner(ViewGroup bannerContainer, int posicion, String idUbicacion);

    public void mostrarInterstitial(int posicion, String idUbicacion, boolean ignorarTiempos);

    public void cargarInterstitial();
}
