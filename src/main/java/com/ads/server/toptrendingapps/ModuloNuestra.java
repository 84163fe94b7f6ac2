/*
 * Serves house-ad banners and full-screen interstitials from a campaign list downloaded during
 * initialization, and reports each impression and banner click to a stats endpoint with plain GET
 * requests. Initialization builds a query from country, language and app categories.
 * DownloadJsonFile fetches it in the background, and readJsonAppData turns the reply array into
 * campaigns; failMode is set instead when the reply is not an array. Until the list arrives,
 * mostrarBanner shows a default page and polls through esperarAInicializacion so it can redraw
 * once the list exists. Banner and interstitial picks rotate through the campaigns with two
 * counters that the impression tasks advance after each report, and the chosen resource id and URL
 * sit in shared fields that the report tasks read later.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The onPostExecute bodies of the inner tasks run on the main thread and change the same fields
 * the display methods read, such as campanasNuestras, failMode and the two counters.
 */
public class ModuloNuestra implements IRedAnuncios {
    //Variables principales
    String languageCode = "EN";
    String countryCode = "US";
    /**
     * Starts as an empty list so the loop in getJsonAppData works even before categories are set;
     * it is also handed to every parsed campaign.
     */
    ArrayList<String> categorias = new ArrayList<>();
    Context context;
    Activity activity;
    CommonAds commonAds;

    //Variables de recursos
    ArrayList<AuxiliarCampana> campanasNuestras;

    //Anuncios
    InterstitialAd mInterstitialAd;
    /**
     * Last posicion passed to a display method, kept so esperarAInicializacion can redraw the
     * banner with the same arguments.
     */
    int siguiente = 0;
    /**
     * Rotation counters: the campaign used is counter % list size, so with three campaigns the
     * counter values 0, 1, 2, 3 pick campaigns 0, 1, 2, 0. They grow when an impression report
     * finishes, and when urlToLoad or _idToLoad skip a campaign that has no resources of the
     * requested type.
     */
    int contadorDeAnuncios = 0;
    int contadorDeBanners = 0;
    /**
     * Set when the campaign reply is not a JSON array; it forces the default pages. masApps clears
     * it and may set it again.
     */
    boolean failMode = false;

    /**
     * Fallback pages. The report tasks also compare against them to choose the default form of
     * each report.
     */
    String defaultBannerWeb = "https://content.example/publi/htmls/defaultBannerAndroid.html";
    String defaultInterWeb = "https://content.example/publi/htmls/defaultInterAndroid.html";

    //Variables para registro
    Intent intent;
    /**
     * Resource id and URL of the most recent random pick, set by the selector methods and read by
     * the reports; a fallback to the default page leaves them unchanged.
     */
    String _idActual;
    String urlActual;
    String app_id;
    /**
     * Placement id and container of the last banner call, reused by the banner report tasks and by
     * the delayed redraw.
     */
    String id_banner_cargado;
    ViewGroup viewActual;

    //Control de errores por modulo:
    Boolean errorId = false;
    Boolean errorUrl = false;
    int errorIdCount = 0;
    int errorUrlCount = 0;


    /**
     * Sets only the locale codes and categories, not context, activity or commonAds.
     * getJsonAppData therefore sees commonAds as null here unless inicializarAct ran before, and
     * it leaves the app id and version out of the query.
     */
    @Override
    public void inicializar(CommonAds _commonAds, Context _context, String bannerId, String interstitialId, String appId) {
        // Language comes from the default locale and country from the resources configuration,
        // both upper-cased, so a device set to Spanish in Mexico yields ES and MX.
        languageCode = Locale.getDefault().getLanguage().toUpperCase();
        countryCode = _context.getResources().getConfiguration().locale.getCountry().toUpperCase();
        categorias = _commonAds.app_data.getCategories();
        getJsonAppData();
    }

    /**
     * Full setup. It stores the activity that views and Intents are built with and the commonAds
     * that the report tasks dereference, then starts the campaign download. It has to run before
     * mostrarBanner, mostrarInterstitial or masApps, since those use activity directly.
     */
    public void inicializarAct(CommonAds _commonAds, Activity _activity, Context _context){

        //Inicializar variables principales
        this.context = _context;
        this.activity = _activity;
        this.commonAds = _commonAds;
        this.languageCode = Locale.getDefault().getLanguage().toUpperCase();
        this.countryCode = _context.getResources().getConfiguration().locale.getCountry().toUpperCase();
        this.categorias = _commonAds.app_data.getCategories();


        //Ahora código para ir a por el servidor y resto de tareas
        this.categorias = _commonAds.app_data.getCategories();
        Log.d("SDK_INFO_N", languageCode);
        Log.d("SDK_INFO_N", countryCode);
        Log.d("SDK_INFO_N", categorias.toString());
        getJsonAppData();
    }

    /**
     * Replaces the container's content with a WebView sized to a 6.4:1 strip and loads either a
     * campaign page or the default page. It then sends an impression report and sends clicks to an
     * external activity along with a click report. The page follows the state of the campaign
     * list, branch by branch below.
     */
    @Override
    public void mostrarBanner(ViewGroup viewGroup, int posicion, String idUbicacion) {
        Log.d("SDK_INFO_N", "Cargando nuestro banner "+ posicion + "   "+ idUbicacion);
        // Saved together with the placement id and container so a redraw after loading can repeat
        // this call.
        siguiente = posicion;
        id_banner_cargado = idUbicacion;
        viewActual = viewGroup;
        viewGroup.removeAllViews();


        WebView myWebView = new WebView(activity);
        myWebView.getSettings().setAppCacheMaxSize(0);
        myWebView.getSettings().setAllowFileAccess(false);
        myWebView.getSettings().setAppCacheEnabled(false);
        myWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout frame = new FrameLayout(activity);
        frame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(myWebView);

        // Sizing needs the frame's measured height, which is known only after layout, so it runs
        // in a one-shot global layout listener.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Anonymous classes cannot take constructor arguments; setView below fills these
            // fields and returns the listener so it can be registered inline.
            FrameLayout vg;
            WebView wv;

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so later layouts do not resize the strip
                // again. removeOnGlobalLayoutListener exists from API 16; older versions use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    vg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Width is height × 6.4, so a 50 px tall frame gives a 320 × 50 web view.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (vg.getHeight() * 6.4f), vg.getHeight());

                wv.setLayoutParams(params);
                // Centers the strip horizontally: in a 360 px wide frame, x = (360 − 320) / 2 =
                // 20. When the strip is wider than the frame, x is negative and both edges are cut
                // equally.
                wv.setX((vg.getWidth() - (int) (vg.getHeight() * 6.4f)) / 2);
            }

            public ViewTreeObserver.OnGlobalLayoutListener setView(FrameLayout fl, WebView wv) {
                this.vg = fl;
                this.wv = wv;
                return this;
            }
        }.setView(frame, myWebView));

        // Enabled before any loadUrl below, so every ad page, default or campaign, runs with
        // JavaScript.
        myWebView.getSettings().setJavaScriptEnabled(true);


        try{
            //revisar esta cochinada
            if(failMode || (this.campanasNuestras != null && this.campanasNuestras.size() == 0)){
                myWebView.loadUrl(defaultBannerWeb);
                // Every path sends an impression report for the page it loaded, and that report's
                // onPostExecute advances contadorDeBanners.
                PreSenderBanner task = new PreSenderBanner();
                task.execute(defaultBannerWeb);
                // Returning true keeps the link out of this WebView and hands it to whatever
                // activity handles ACTION_VIEW, after a click report is queued. If startActivity
                // throws, false lets the WebView load the link itself.
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Log.d("SDK_INFO", "CLICK");
                            PostSenderBanner task = new PostSenderBanner();
                            task.execute(url);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });

            }
            else if(campanasNuestras == null){
                esperarAInicializacion init = new esperarAInicializacion();
                init.execute("Banner");

                myWebView.loadUrl(defaultBannerWeb);
                PreSenderBanner task = new PreSenderBanner();
                task.execute(defaultBannerWeb);
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Log.d("SDK_INFO", "CLICK");
                            PostSenderBanner task = new PostSenderBanner();
                            task.execute(url);
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });

            }
            else{
                if(campanasDisponibles()){
                    //Contamos el anuncio mostrado fragmentar
                    urlActual = selectorDeRecursosBanner(urlToLoad("Banner", 0),_idToLoad("Banner", 0));
                    myWebView.loadUrl(urlActual);
                    PreSenderBanner task = new PreSenderBanner();
                    task.execute(urlActual);
                    myWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");
                                PostSenderBanner task = new PostSenderBanner();
                                task.execute(url);
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
                else{
                    Log.d("SDK_INFO", "Error, no campañas");
                    myWebView.loadUrl(defaultBannerWeb);

                    PreSenderBanner task = new PreSenderBanner();
                    task.execute(defaultBannerWeb);

                    myWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                Log.d("SDK_INFO", "CLICK");
                                PostSenderBanner task = new PostSenderBanner();
                                task.execute(url);
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
            }

        }
        catch (Exception e){
            // Any exception while choosing or loading a page falls back to the default page, with
            // the same impression and click handling as the other paths.
            e.printStackTrace(System.out);
            Log.d("SDK_INFO_ERROR", "Error banner "+ e.getStackTrace());
            Log.d("SDK_INFO_ERROR", "Error absoluto, cargando el por defecto");

            myWebView.loadUrl(defaultBannerWeb);
            PreSenderBanner task = new PreSenderBanner();
            task.execute(defaultBannerWeb);
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Log.d("SDK_INFO", "CLICK");
                        PostSenderBanner task = new PostSenderBanner();
                        task.execute(url);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return false;
                }
            });
        }

        // The frame is attached last on every path, including after the catch.
        viewGroup.addView(frame);
    }


    /**
     * Throws NullPointerException while the list is still null, so callers test for null first.
     */
    public boolean campanasDisponibles(){
        return this.campanasNuestras.size() != 0;
    }

    /**
     * Returns the URLs of the given type from the campaign at the rotation counter, skipping
     * campaigns that have none by advancing the counter and recursing. The guard lets iteracion
     * run from 0 to the list size, so with three campaigns up to four lookups happen and the first
     * campaign visited is checked twice; if all are empty the result is empty. Banner uses
     * contadorDeBanners, and every other type uses contadorDeAnuncios. With an empty list the
     * modulo throws ArithmeticException, which callers avoid by checking campanasDisponibles
     * first.
     */
    public ArrayList<String> urlToLoad(String tipo, int iteracion){

        ArrayList<String> urls = new ArrayList<>();

        if(iteracion > this.campanasNuestras.size()) {
            return urls;
        }

        if(tipo.compareTo("Banner") == 0){
            urls.addAll(this.campanasNuestras.get(contadorDeBanners % this.campanasNuestras.size()).getUrlsByType(tipo));
            if(urls.size() == 0){
                contadorDeBanners++;
                return urlToLoad(tipo, iteracion + 1);
            }
        }
        else if(tipo.compareTo("Interstitial") == 0){
            urls.addAll(this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).getUrlsByType(tipo));
            if(urls.size() == 0){
                contadorDeAnuncios++;
                return urlToLoad(tipo, iteracion + 1);
            }
        }
        else{
            urls.addAll(this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).getUrlsByType(tipo));
            if(urls.size() == 0){
                contadorDeAnuncios++;
                return urlToLoad(tipo,  iteracion + 1);
            }
        }
        return urls;
    }

    /**
     * Same walk as urlToLoad, but over get_idByType, and it shares and advances the same counters.
     * The selectors pair the two returned lists by index, which relies on both coming from the
     * same campaign.
     */
    public ArrayList<String> _idToLoad(String tipo, int iteracion){

        ArrayList<String> _ids = new ArrayList<>();
        if(iteracion > this.campanasNuestras.size()) {
            return _ids;
        }

        if(tipo.compareTo("Banner") == 0){
            _ids.addAll(this.campanasNuestras.get(contadorDeBanners % this.campanasNuestras.size()).get_idByType(tipo));
            if(_ids.size() == 0){
                contadorDeBanners++;
                return _idToLoad(tipo, iteracion + 1);
            }
        }
        else if(tipo.compareTo("Interstitial") == 0){
            _ids.addAll(this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).get_idByType(tipo));
            if(_ids.size() == 0){
                contadorDeAnuncios++;
                return _idToLoad(tipo, iteracion + 1);
            }
        }
        else{
            _ids.addAll(this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).get_idByType(tipo));
            if(_ids.size() == 0){
                contadorDeAnuncios++;
                return _idToLoad(tipo, iteracion + 1);
            }
        }
        return _ids;
    }

    /**
     * Picks one random index and uses it in both lists: with three URLs, a Math.random() of 0.7
     * gives floor(2.1) = 2. An empty URL list returns the default page and leaves _idActual and
     * urlActual as they were. The id list needs at least as many entries as the URL list.
     */
    public String selectorDeRecursosBanner(ArrayList<String> urls, ArrayList<String> _ids){
        if(urls.size() == 0){
            return this.defaultBannerWeb;
        }
        int indice = (int) Math.floor(Math.random()*urls.size());
        _idActual = _ids.get(indice);
        urlActual = urls.get(indice);
        return urlActual;
    }

    /**
     * Same as selectorDeRecursosBanner, but it falls back to the interstitial default page.
     */
    public String selectorDeRecursosInterstitial(ArrayList<String> urls, ArrayList<String> _ids){
        if(urls.size() == 0){
            return this.defaultInterWeb;
        }
        int indice = (int) Math.floor(Math.random()*urls.size());
        _idActual = _ids.get(indice);
        urlActual = urls.get(indice);
        return urlActual;
    }


    /**
     * Chooses an interstitial page and packs it, with its report fields, into an Intent for
     * InInterstitial. It then sends the impression report and starts that screen with request code
     * 1. Any failure while choosing ends in the default page rather than aborting the call.
     */
    @Override
    public void mostrarInterstitial(int posicion, String idUbicacion, boolean ignorarTiempos) {
        this.siguiente = posicion;
        String url_load = defaultInterWeb;
        Log.d("asd-asd-asd-asd", "asdasd-asd-asd-asd");

        try{
            //Elegimos el recurso a mostrar
            if(this.campanasNuestras == null){
                url_load = defaultInterWeb;
            }
            else if(campanasDisponibles()){
                // This logging call runs urlToLoad on its own, so it can already advance
                // contadorDeAnuncios past campaigns without interstitial resources before the real
                // pick.
                Log.d("SDK_INFO",  urlToLoad("Interstitial", 0).toString());
                url_load = selectorDeRecursosInterstitial(urlToLoad("Interstitial", 0),_idToLoad("Interstitial", 0));
            }
            else{
                Log.d("SDK_INFO", "Error, no campañas, default");
                url_load = defaultInterWeb;
            }
        }
        catch (Exception e){
            e.printStackTrace();
            url_load = defaultInterWeb;
            Log.d("SDK_INFO", "Error absoluto, cargando el por defecto");
        }

        //Contamos el anuncio mostrado fragmentar y enviar impresion independientemente del estado
        Log.d("SDK_INFO", "Enviar impresion");
        intent = new Intent(activity, InInterstitial.class);
        // The comparison with the default page covers the case where no campaign had interstitial
        // resources, so such a pick is reported as default rather than under a campaign.
        if(failMode || url_load.compareTo(defaultInterWeb)==0 || this.campanasNuestras == null || this.campanasNuestras.size() == 0) {
            intent.putExtra("url", defaultInterWeb);
            intent.putExtra("id_camp", "default");
            intent.putExtra("id_app", 0);
            intent.putExtra("id_block", "-1");
            intent.putExtra("version", commonAds.version_app + "");
            intent.putExtra("app", commonAds.id_app);
        }
        else{
            intent.putExtra("url", url_load);
            // Read at the current contadorDeAnuncios, which PreSenderInter advances only after its
            // report, so it names the campaign where the pick stopped.
            intent.putExtra("id_camp", this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).get_id());
            intent.putExtra("id_app", this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).getId_app());
            intent.putExtra("id_block",commonAds.app_data.getIdUbicacion("Interstitial", idUbicacion));
            intent.putExtra("version", commonAds.app_data.getVersion());
            intent.putExtra("app", commonAds.app_data.getId());
            intent.putExtra("id_res", _idActual);
        }
        intent.putExtra("country", countryCode);
        intent.putExtra("language", languageCode);
        // ANDROID_ID identifies the device in every report.
        intent.putExtra("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        intent.putExtra("ignorarTiempos", ignorarTiempos);

        // The task reads this.intent when it runs in the background, so a later call that replaces
        // the field before then changes what gets reported.
        new PreSenderInter().execute(intent.getStringExtra("url"));
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void cargarInterstitial() {

    }

    /**
     * Sends the interstitial impression as a GET with the report fields in the query, opening and
     * closing the stream without reading it. It then advances contadorDeAnuncios so the next
     * interstitial uses the next campaign.
     */
    private class PreSenderInter extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                // Values are appended as they are, without URL encoding; a missing id_res is sent
                // as default.
                URL informe = new URL("https://stats.example/analytic-print?"
                        + "block_id=" + intent.getStringExtra("id_block")
                        + "&campaign_id=" + intent.getStringExtra("id_camp")
                        + "&resource_id=" + (intent.getStringExtra("id_res") == null ? "default" : intent.getStringExtra("id_res"))
                        + "&url_link=" + intent.getStringExtra("url")
                        + "&app=" + intent.getIntExtra("app", -1)
                        + "&country=" + intent.getStringExtra("country")
                        + "&language=" + intent.getStringExtra("language")
                        + "&version=" + intent.getStringExtra("version")
                        + "&device=" + intent.getStringExtra("device")
                );
                Log.d("StringString", "" + informe);
                informe.openStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cualquier otro fallo se ignora
                return strings[0];
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // The finally block returns on every path, so this runs after every report,
                // successful or not, and the rotation moves on even when the request failed.
                contadorDeAnuncios++;
                Log.d("SDK_INFO", "Post realizado");
            } catch (IllegalStateException e) {
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }

        }
    }

    /**
     * Banner impression report. The default page is reported with campaign and resource set to
     * default, using commonAds.id_app and version_app when app_data is missing. Any other page
     * names the campaign at contadorDeBanners and the last picked resource.
     */
    private class PreSenderBanner extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                URL informe;
                // Exact string comparison, so only the default page URL itself takes this branch.
                if(strings[0].compareTo(defaultBannerWeb) == 0){
                    informe = new URL("https://stats.example/analytic-print?"
                            +"block_id="+( commonAds.app_data == null ? "-1" : commonAds.app_data.getIdUbicacion("Banner",id_banner_cargado)+ "")
                            + "&campaign_id=default&resource_id=default"
                            + "&url_link=" + strings[0]
                            + "&app=" + ( commonAds.app_data == null ? commonAds.id_app : commonAds.app_data.getId())
                            + "&country=" + countryCode
                            + "&language=" + languageCode
                            + "&version=" +  ( commonAds.app_data == null ? commonAds.version_app : commonAds.app_data.getVersion())
                            + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                else{
                    informe = new URL("https://stats.example/analytic-print?"
                            +"block_id="+(commonAds.app_data.getIdUbicacion("Banner", id_banner_cargado)+ "")
                            + "&campaign_id=" + campanasNuestras.get(contadorDeBanners % campanasNuestras.size()).get_id()
                            + "&resource_id=" + _idActual
                            + "&url_link=" + strings[0]
                            + "&app=" + commonAds.app_data.getId()
                            + "&country=" + countryCode
                            + "&language=" + languageCode
                            + "&version=" + commonAds.app_data.getVersion()
                            + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                Log.d("SDK_INFO", informe.toString());
                informe.openStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cualquier otro fallo se ignora
                return strings[0];
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Advances the banner rotation after every report, so the next mostrarBanner
                // starts from the next campaign.
                contadorDeBanners++;
                Log.d("SDK_INFO", "Post realizado");
            } catch (IllegalStateException e) {
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }

        }
    }

    /**
     * Click report for a link tapped inside a banner; strings[0] is the tapped link, not the
     * banner page. The detailed branch runs only when that link differs from the default page and
     * app_data exists, and it also sends the campaign's id_app as app_r.
     */
    private class PostSenderBanner extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            try {
                URL informe;
                if(strings[0].compareTo(defaultBannerWeb) != 0 && commonAds.app_data != null){
                    informe = new URL("https://stats.example/analytic-click?"
                            +"block_id="+( commonAds.app_data == null ? "-1" : commonAds.app_data.getIdUbicacion("Banner",id_banner_cargado)+ "")
                            + "&campaign_id=" + ( commonAds.app_data == null ? "-1" : campanasNuestras.get(contadorDeBanners % campanasNuestras.size()).get_id())
                            + "&resource_id=" + ( _idActual == null ? "-1" : _idActual)
                            + "&app_r=" + ( commonAds.app_data == null ? "-1" : campanasNuestras.get(contadorDeBanners % campanasNuestras.size()).getId_app())
                            + "&url_link=" + strings[0]
                            + "&app=" + ( commonAds.app_data == null ? "-1" :commonAds.app_data.getId()
                            + "&country=" + countryCode
                            + "&language=" + languageCode
                            + "&version=" + commonAds.app_data.getVersion())
                            + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                else{
                    informe = new URL("https://stats.example/analytic-click?"
                            +"block_id="+( commonAds.app_data == null ? "-1" : commonAds.app_data.getIdUbicacion("Banner",id_banner_cargado)+ "")
                            + "&campaign_id=default&resource_id=default&app_r=default"
                            + "&url_link=" + strings[0]
                            + "&app=" + ( commonAds.app_data == null ? commonAds.id_app :commonAds.app_data.getId())
                            + "&country=" + countryCode
                            + "&language=" + languageCode
                            + "&version=" + ( commonAds.app_data == null ? commonAds.version_app :commonAds.app_data.getVersion())
                            + "&device=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
                }
                Log.d("SDK_INFO", informe.toString());
                informe.openStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cualquier otro fallo se ignora
                return strings[0];
            }
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                Log.d("SDK_INFO", "Post realizado");
            } catch (IllegalStateException e) {
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }
        }
    }

    /**
     * Same flow as mostrarInterstitial without ignorarTiempos, except that it first resets
     * failMode and sets it again when the list is still null. Because failMode is shared, this
     * also changes which path the next mostrarBanner takes. Its default extras carry -1 for app
     * and version instead of the values from commonAds.
     */
    public void masApps(String idUbicacion) {
        failMode = false;
        String url_load="";
        try{
            //Elegimos el recurso a mostrar
            if(this.campanasNuestras == null){
                failMode = true;
            }
            else if(campanasDisponibles()){
                Log.d("SDK_INFO",  urlToLoad("Interstitial", 0).toString());
                url_load = selectorDeRecursosInterstitial(urlToLoad("Interstitial", 0),_idToLoad("Interstitial", 0));
            }
            else{
                Log.d("SDK_INFO", "Error, no campañas, default");
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Log.d("SDK_INFO", "Error absoluto, cargando el por defecto");
        }

        //Contamos el anuncio mostrado fragmentar y enviar impresion independientemente del estado
        Log.d("SDK_INFO", "Enviar impresion");
        intent = new Intent(activity, InInterstitial.class);
        // failMode is tested first. When the list is null it is already true, so size() is not
        // reached on null.
        if(failMode || this.campanasNuestras.size() == 0 || url_load.compareTo(defaultInterWeb) == 0) {
            intent.putExtra("url", defaultInterWeb);
            intent.putExtra("id_camp", "default");
            intent.putExtra("id_app", 0);
            intent.putExtra("id_block", "-1");
            intent.putExtra("version", "-1");
            intent.putExtra("app", -1);
        }
        else{
            intent.putExtra("url", url_load);
            intent.putExtra("id_camp", this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).get_id());
            intent.putExtra("id_app", this.campanasNuestras.get(contadorDeAnuncios % this.campanasNuestras.size()).getId_app());
            intent.putExtra("id_block",commonAds.app_data.getIdUbicacion("Interstitial", idUbicacion));
            intent.putExtra("version", commonAds.app_data.getVersion());
            intent.putExtra("app", commonAds.app_data.getId());
            intent.putExtra("id_res", _idActual);
        }
        intent.putExtra("country", countryCode);
        intent.putExtra("language", languageCode);
        intent.putExtra("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        new PreSenderInter().execute(intent.getStringExtra("url"));
        activity.startActivityForResult(intent, 1);

    }


    /**
     * Builds the campaign query and starts the download. The result reaches campanasNuestras or
     * failMode later, on the main thread.
     */
    public void getJsonAppData(){
        //Cargamos el fichero
        String url = "https://campaigns.example/get_campanas_cliente?pais=" + countryCode + "&idioma=" + languageCode;
        // Each category becomes a repeated parameter, so categories Games and Tools give
        // &categorias[]=Games&categorias[]=Tools.
        for(String item : this.categorias){
            url += "&categorias[]=" + item;
        }
        // Without commonAds, as on the inicializar path, the app id and version are left out of
        // the query.
        if(commonAds != null){
            try{
                url += "&plataforma=Android&user=admin&id=" + commonAds.id_app + "&version=" + commonAds.version_app;
            }
            catch (Exception e){
                url += "&plataforma=Android&user=admin";
            }
        }
        else{
            url += "&plataforma=Android&user=admin";
        }
        Log.d("SDK_INFO_N", url);
        new DownloadJsonFile().execute(url);
    }

    /**
     * Expects a JSON array of campaign objects, each with every field read below plus the arrays
     * paises, idiomas and recursos. A missing field makes get return null, and the following getAs
     * call throws, which ends the whole parse. Every campaign gets this.categorias, not categories
     * taken from the reply.
     */
    public ArrayList<AuxiliarCampana> readJsonAppData(String campanasJson) {
        Log.d("SDK_INFO_N", campanasJson);
        //Tomamos los datos
        ArrayList<AuxiliarCampana> campanas = new ArrayList<>();

        JsonElement jsonElement = new JsonParser().parse(campanasJson);
        JsonArray jsonArray = jsonElement.getAsJsonArray();

        //Recorremos las campañas
        for (JsonElement ie: jsonArray){
            // This local shadows the field of the same name, so the field is not set here.
            String _idActual = ie.getAsJsonObject().get("_id").getAsString();
            String user = ie.getAsJsonObject().get("user").getAsString();
            int id_app = ie.getAsJsonObject().get("id_app").getAsInt();
            String version_app = ie.getAsJsonObject().get("version_app").getAsString();
            String nombre = ie.getAsJsonObject().get("nombre").getAsString();
            String plataforma = ie.getAsJsonObject().get("plataforma").getAsString();
            int prioridad = ie.getAsJsonObject().get("prioridad").getAsInt();
            int objetivo = ie.getAsJsonObject().get("objetivo").getAsInt();
            String activa = ie.getAsJsonObject().get("activa").getAsString();

            ArrayList<String> paises = new ArrayList<>();
            for(JsonElement ijp : ie.getAsJsonObject().get("paises").getAsJsonArray()){
                String pais = ijp.getAsString();
                paises.add(pais);
            }

            ArrayList<String> idiomas = new ArrayList<>();
            for(JsonElement iji : ie.getAsJsonObject().get("idiomas").getAsJsonArray()){
                String idioma = iji.getAsString();
                idiomas.add(idioma);
            }

            ArrayList<AuxiliarRecurso> recursos = new ArrayList<>();
            // Resources keep the order they have in the reply.
            for(JsonElement ijr : ie.getAsJsonObject().get("recursos").getAsJsonArray()){
                String id_recurso = ijr.getAsJsonObject().get("id").getAsString();
                String url_recurso = ijr.getAsJsonObject().get("url").getAsString();
                String tipo_recurso = ijr.getAsJsonObject().get("tipo").getAsString();
                recursos.add(new AuxiliarRecurso(id_recurso, url_recurso, tipo_recurso));
            }

            AuxiliarCampana cam = new AuxiliarCampana(_idActual, id_app, nombre, user, version_app, plataforma, objetivo, activa, paises, idiomas, this.categorias, recursos);
            campanas.add(cam);
        }
        return campanas;
    }

    /**
     * Fetches the campaign reply off the main thread and hands it to onPostExecute, either as text
     * that parses as a JSON array or as the marker -1.
     */
    private class DownloadJsonFile extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String datosJSON = "";
            try {
                // Only spaces are escaped; other characters from the locale codes or categories
                // pass through as they are.
                URL url = new URL(strings[0].replace(" ", "%20"));
                Scanner scanner = new Scanner(url.openStream(), "UTF8");
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // response as one token.
                scanner.useDelimiter("\\A");
                if (scanner.hasNext()) {
                    datosJSON = scanner.next();
                }
                scanner.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                // Se devuelve "-1" si la respuesta no es un array JSON válido
                try{
                    // The parsed array serves only as a check; readJsonAppData parses the text
                    // again with Gson. Text that does not parse, including what is left after a
                    // failed download, becomes -1.
                    JSONArray jsonArray = new JSONArray(datosJSON);
                    return datosJSON;
                }
                catch(JSONException e)
                {
                    Log.d("SDK_INFO", "-1 mandando");
                    return "-1";
                }
            }

        }

        @Override
        protected void onPostExecute(String s) {
            // On -1 the list stays null, and failMode makes the display methods use the default
            // pages.
            if(s.compareTo("-1") == 0){
                failMode = true;
                return;
            }
            campanasNuestras = readJsonAppData(s);
        }
    }

    /**
     * Polls for the campaign list every five seconds and redraws the saved banner once the list
     * exists.
     */
    private class esperarAInicializacion extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... strings) {
            Log.d("SDK_INFO", "esperando");
            try {
                // On current Android versions, execute runs tasks one at a time on a shared serial
                // executor, so other tasks started with execute wait behind this sleep.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("SDK_INFO", "esperando 2");
            return strings;
        }

        @Override
        protected void onPostExecute(String[] s) {
            // A failed download brings no list: the default banner stays.
            if(failMode){
                return;
            }
            // Still loading, so another five-second wait is queued with the same arguments; this
            // repeats until the list arrives or failMode is set.
            if(campanasNuestras == null){
                esperarAInicializacion init = new esperarAInicializacion();
                init.execute(s);
            }
            else{
                // Redraws with the saved container, position and placement, and this time takes
                // the campaign branch.
                mostrarBanner(viewActual, siguiente, id_banner_cargado);
            }
        }
    }

}
