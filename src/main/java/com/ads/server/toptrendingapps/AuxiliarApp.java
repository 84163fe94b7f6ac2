package com.ads.server.toptrendingapps;

import java.util.ArrayList;

/**
 * The app's ad config. The field names are the config's keys, since Gson stores this class under
 * them and CommonAds.fileToObject reads it back by those keys.
 */
public class AuxiliarApp {
    String _id;
    int id;
    String nombre;
    String user;
    String version;
    String plataforma;
    String variables_especiales;
    int tiempo_entre_inter;
    ArrayList<Integer> tiempo_entre_inters;
    ArrayList<String> categories;
    ArrayList<AuxiliarUbicacion> ubicaciones;

    public AuxiliarApp(String _id, int id, String nombre, String user, String version, String plataforma, String variables_especiales,
                       int tiempo_entre_inter, ArrayList<Integer> tiempo_entre_inters, ArrayList<String> categories, ArrayList<AuxiliarUbicacion> ubicaciones) {
        this._id = _id;
        this.id = id;
        this.nombre = nombre;
        this.user = user;
        this.version = version;
        this.plataforma = plataforma;
        this.variables_especiales = variables_especiales;
        this.tiempo_entre_inter = tiempo_entre_inter;
        this.tiempo_entre_inters = tiempo_entre_inters;
        this.categories = categories;
        this.ubicaciones = ubicaciones;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getVersion() {
        return version;
    }

    public String getPlataforma() {
        return plataforma;
    }

    public int getTiempo_entre_inter() {
        return tiempo_entre_inter;
    }

    public ArrayList<Integer> getTiempo_entre_inters() {
        return tiempo_entre_inters;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }

    /**
     * The value written after "name:" in variables_especiales, or "" when the name is absent.
     */
    public String getVariableEspecial(String nombreVariable) {
        int inicio = variables_especiales.indexOf(nombreVariable + ":");
        return inicio < 0 ? "" : variables_especiales.substring(inicio + nombreVariable.length() + 1);
    }

    private AuxiliarUbicacion buscar(String tipo, String numero) {
        for (AuxiliarUbicacion ubicacion : ubicaciones) {
            if (ubicacion.es(tipo, numero)) {
                return ubicacion;
            }
        }
        return null;
    }

    /**
     * The placement's network order, empty when no placement of that type has that number.
     */
    public ArrayList<String> getOrdenRedes(String tipo, String numero) {
        AuxiliarUbicacion ubicacion = buscar(tipo, numero);
        return ubicacion == null ? new ArrayList<>() : ubicacion.orden_redes;
    }

    public boolean getIgnorarUbicacion(String numero) {
        AuxiliarUbicacion ubicacion = buscar("Interstitial", numero);
        return ubicacion != null && ubicacion.ignorarTiempos;
    }

    /**
     * The placement's full id, sent with the tracking requests; null when there is none.
     */
    public String getIdUbicacion(String tipo, String numero) {
        AuxiliarUbicacion ubicacion = buscar(tipo, numero);
        return ubicacion == null ? null : ubicacion.id_ubicacion;
    }
}
