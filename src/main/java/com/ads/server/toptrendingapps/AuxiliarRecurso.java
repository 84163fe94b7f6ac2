package com.ads.server.toptrendingapps;

/**
 * One resource of a campaign: a page of a type such as "Banner" or "Interstitial".
 */
public class AuxiliarRecurso {
    String id;
    String url;
    String tipo;

    public AuxiliarRecurso(String id, String url, String tipo) {
        this.id = id;
        this.url = url;
        this.tipo = tipo;
    }
}
