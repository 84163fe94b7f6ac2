package com.ads.server.toptrendingapps;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * A campaign of the own ad network, with the resources it shows.
 */
public class AuxiliarCampana {
    String _id;
    int id_app;
    ArrayList<AuxiliarRecurso> recursos;

    public AuxiliarCampana(String _id, int id_app, String nombre, String user, String version_app, String plataforma, int objetivo,
                           String activa, ArrayList<String> paises, ArrayList<String> idiomas, ArrayList<String> categorias,
                           ArrayList<AuxiliarRecurso> recursos) {
        this._id = _id;
        this.id_app = id_app;
        this.recursos = recursos;
    }

    public String get_id() {
        return _id;
    }

    public int getId_app() {
        return id_app;
    }

    /**
     * The urls of the resources of one type; get_idByType gives their ids in the same order.
     */
    public ArrayList<String> getUrlsByType(String tipo) {
        return porTipo(tipo, recurso -> recurso.url);
    }

    public ArrayList<String> get_idByType(String tipo) {
        return porTipo(tipo, recurso -> recurso.id);
    }

    private ArrayList<String> porTipo(String tipo, Function<AuxiliarRecurso, String> campo) {
        ArrayList<String> valores = new ArrayList<>();
        for (AuxiliarRecurso recurso : recursos) {
            if (recurso.tipo.equals(tipo)) {
                valores.add(campo.apply(recurso));
            }
        }
        return valores;
    }
}
