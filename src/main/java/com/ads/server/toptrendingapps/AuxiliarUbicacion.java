package com.ads.server.toptrendingapps;

import java.util.ArrayList;

/**
 * One ad placement of the config. The field names are the config's keys, since Gson stores this
 * class under them and CommonAds.fileToObject reads it back by those keys.
 */
public class AuxiliarUbicacion {
    String id_ubicacion;
    String nombre_ubicacion;
    String resolucion_ubicacion;
    ArrayList<String> orden_redes;
    boolean ignorarTiempos;

    public AuxiliarUbicacion(String id_ubicacion, String nombre_ubicacion, String resolucion_ubicacion, ArrayList<String> orden_redes) {
        this(id_ubicacion, nombre_ubicacion, resolucion_ubicacion, orden_redes, false);
    }

    public AuxiliarUbicacion(String id_ubicacion, String nombre_ubicacion, String resolucion_ubicacion, ArrayList<String> orden_redes, boolean ignorarTiempos) {
        this.id_ubicacion = id_ubicacion;
        this.nombre_ubicacion = nombre_ubicacion;
        this.resolucion_ubicacion = resolucion_ubicacion;
        this.orden_redes = orden_redes;
        this.ignorarTiempos = ignorarTiempos;
    }

    /**
     * The app names a placement by the last part of its id: "2" for "5155-1-Interstitial-720x1080px-2".
     */
    boolean es(String tipo, String numero) {
        return nombre_ubicacion.equals(tipo) && id_ubicacion.substring(id_ubicacion.lastIndexOf('-') + 1).equals(numero);
    }
}
