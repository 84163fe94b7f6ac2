/*
 * Routes banner and interstitial requests between two ad modules, following a per-placement
 * network order taken from a configuration that is fetched from a server and cached in
 * SharedPreferences. The constructor sets the AdMob ids and calls inicializar. inicializar checks
 * connectivity, requests the consent status, refreshes the cached configuration when it is older
 * than hoursToRenew, builds both modules and preloads interstitials. Without a connection it hands
 * control to a Handler loop that retries every 20 seconds. Interstitials are rate-limited through
 * static state, the last-ad time and a one-at-a-time flag, which is exposed through static
 * setters.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CommonAds {
    final String TAG = "SDK_INFO";
    final String TAG_E = "SDK_INFO_ERROR";
    /**
     * Time in milliseconds of the last interstitial, written only through setLastTime and read by
     * tiempoCompletado; being static, it is shared by every CommonAds instance.
     */
    static long tiempo_ultimo_anuncio;
    /**
     * Guard that lets only one interstitial flow run at a time: mostrarInterstitial returns early
     * while it is false and sets it to false before starting.
     */
    static boolean interstitialFinished = true;
    IRedAnuncios admob;
    IRedAnuncios nuestra;
    Activity activity;
    Context context;
    AuxiliarApp app_data;
    String id_banner;
    ViewGroup vg;
    /**
     * Maximum age, in hours, of the cached configuration before renewData asks for a new download;
     * 0.5 means 30 minutes.
     */
    float hoursToRenew = 0.5f;
    /**
     * Number of interstitials that tiempoCompletado has let through; it selects which entry of the
     * per-ad interval list applies next.
     */
    int contador_de_anuncios = 0;
    ConsentForm consentForm;
    ConsentInformation consentInformation;
    String admob_app_id;
    String admob_banner_id;
    String admob_interstitial_id;
    /**
     * Configuration that fileToObject uses when nothing has been cached yet, in the same key
     * layout that method reads.
     */
    String defaultJson = "{\"_id\":\"5d7b82fb44b97d033a082328\",\"user\":\"admin\",\"id\":5155,\"nombre\":\"El soldadito de plomo (Cuento Android)\",\"version\":\"1\",\"plataforma\":\"Android\",\"variables_especiales\":\"EnlaceCuenta:market://search?q=pub:Sample+Publisher\",\"tiempo_entre_inter\":60,\"tiempo_entre_inters\":[\"\"],\"categories\":[\"Aplicación\",\"Infantil general\"],\"ubicaciones\":[{\"id_ubicacion\":\"5155-1-Interstitial-720x1080px-1\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"AdMob\",\"Nuestra\"],\"descripcion\":\"\",\"ignorarTiempos\":false},{\"id_ubicacion\":\"5155-1-Interstitial-720x1080px-2\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"Nuestra\"],\"descripcion\":\"Variable especial: Enlace\",\"ignorarTiempos\":true}],\"state\":true}";
    /**
     * These values, with user, form the query of the configuration download in getJsonAppData.
     */
    int id_app = 5155, version_app = 1;
    String user = "admin", privacy = "https://privacy.example/htmls/app_privacy.html";
    /**
     * Set together with vg and id_banner when mostrarBanner is called too early, so runnabler can
     * replay that banner after initialization.
     */
    boolean reloadBanner = false;
    String id_editor;
    /**
     * inicializado becomes true only after both modules are built; the show and load methods test
     * it before touching app_data or the modules.
     */
    boolean inicializado = false, interCargados = false;
    /**
     * Set only when the consent SDK reports a successful status update; loadConsent refuses to
     * open the form until then.
     */
    boolean canLoadConsent = false;

    public CommonAds(Activity act) {
        admob_app_id = "ca-app-pub-0000000000000000~0000000000";
        admob_banner_id = "ca-app-pub-0000000000000000/0000000000";
        admob_interstitial_id = "ca-app-pub-0000000000000000/1111111111";

        // inicializar needs the ids above, since it derives id_editor from the banner id and
        // passes all three ids to the admob module.
        inicializar(act);
    }

    /**
     * When offline, it runs runnabler at once, which keeps polling every 20 seconds and calls back
     * here once a connection appears. When online, it starts the consent request and, if needed, a
     * background configuration download. It then reads the current configuration, builds both
     * modules and starts interstitial loading.
     */
    public void inicializar(Activity act) {
        activity = act;
        // The application context is kept for preferences and connectivity checks, while activity
        // is kept for UI such as the consent form.
        context = act.getApplicationContext();
        // Strips the prefix and everything from the first slash onward, so a banner id like
        // ca-app-pub-123/456 gives the publisher id pub-123 used for the consent request.
        id_editor = admob_banner_id.replaceAll("ca-app-", "").replaceAll("\\/.*", "");
        if (!isOnline(context)) {
            // The runnable checks again and either reposts itself or calls inicializar, so this
            // call does not wait for a connection.
            runnabler.run();
            return;
        }
        inicializarConsent();
        Log.d("SDK_INFO-INTERNET", "Con internet");
        try {
            // The download runs asynchronously, so the next line still reads the older cached
            // configuration, or defaultJson. Later, the download's onPostExecute caches the new
            // data and reloads app_data through recargar.
            if (renewData())
                getJsonAppData();
            app_data = fileToObject();
            admob = new ModuloAdmob();
            admob.inicializar(this, context, admob_banner_id, admob_interstitial_id, admob_app_id);

            nuestra = new ModuloNuestra();
            ((ModuloNuestra) nuestra).inicializarAct(this, act, context);
            // Set before cargarInterstial, which would otherwise only schedule another attempt.
            inicializado = true;
            cargarInterstial();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            handler.postDelayed(runnabler, 20000);
            return;
        }
    }

    /**
     * Comprueba la conexión de la aplicación con internet.
     *
     * @param context Contexto.
     * @return Boolean indicando si hay acceso a internet o no, respectivamente.
     */
    public boolean isOnline(Context context) {
        // Returns true only when the system reports an active connected network and the socket
        // probe in isInternetAvailable also reports success. Each call therefore starts a probe
        // thread and may wait up to 500 ms.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && isInternetAvailable();
    }

    /**
     * Indica si se esta en Europa o no.
     *
     * @return Boolean indicando si se esta en Europa o es desconocido (true) o no.
     */
    public boolean imInEurope() {
        // Starts true, so any failure, including a call before inicializarConsent has set
        // consentInformation, is treated as being in Europe or unknown.
        boolean europe = true;
        try {
            europe = consentInformation.isRequestLocationInEeaOrUnknown();
        } catch (Exception e) {
            Log.d("imInEurope catch", "Algo fallo! T.T");
        }

        return europe;
    }

    /**
     * Reads the static flag, so every instance sees the same value.
     */
    public boolean isInterstitialFinished() {
        return interstitialFinished;
    }

    public static void setInterstitialFinished(boolean interstitialFinished) {
        CommonAds.interstitialFinished = interstitialFinished;
    }

    // The answer of the last probe that finished.
    final boolean[] hayInternet = {false};

    /**
     * Waits for a new probe's answer for at most 500 ms, so the calling (main) thread is never held
     * for the 3500 ms connect timeout; a slower probe leaves the last answer standing and replaces
     * it when it finishes.
     */
    public boolean isInternetAvailable() {
        CountDownLatch latch = new CountDownLatch(1);

        // The probe runs off the calling thread because a socket connect blocks. The lambda writes
        // into hayInternet, which is a final array so the thread can update it.
        new Thread(() -> {
            try {
                Socket socket = new Socket();
                try {
                    // The system properties ads.probe.host and ads.probe.port point the probe
                    // at another address; the default is 8.8.8.8:53.
                    socket.connect(new InetSocketAddress(System.getProperty("ads.probe.host", "8.8.8.8"),
                            Integer.getInteger("ads.probe.port", 53)), 3500);
                    hayInternet[0] = true;
                } catch (IOException e) {
                    Log.d("SDK_INFO_INT",e.getMessage()+" ASD");
                    hayInternet[0] = false;
                } finally {
                    // Closing in finally releases the socket whether or not the connect succeeded.
                    // An IOException from close lands in the outer catch and also reports no
                    // connection.
                    socket.close();
                }
            } catch (IOException e) {
                Log.d("SDK_INFO_INT",e.getMessage()+" ASD2");
                hayInternet[0] = false;
                e.printStackTrace();
            } finally {
                // Counting down in finally releases the waiting caller on every outcome, including
                // a failure in close.
                latch.countDown();
            }
        }).start();

        try {
            // The boolean that await returns is ignored, and an interrupted wait also falls
            // through to the last stored answer.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return hayInternet[0];
    }

    /**
     * Both Handlers use the no-argument constructor, so they post to the looper of the thread that
     * builds this object, and that thread must have one.
     */
    private Handler handler = new Handler();
    /**
     * Poll loop for a connection: each run either reposts itself after 20 seconds or performs the
     * full initialization. If a banner was requested while waiting, it then shows that banner.
     */
    private Runnable runnabler = new Runnable() {
        public void run() {
            Log.d(TAG, "Esperando que cargue internet");
            if (!isOnline(context)) {
                Log.d("SDK_INFO-INTERNET", "Sin Internet");
                handler.postDelayed(this, 20000);
            } else {
                Log.d("SDK_INFO-INTERNET", "Con internet");
                // inicializar can itself post this runnable again when reading the configuration
                // fails, which is why the cleanup below checks inicializado.
                inicializar(activity);
                if (reloadBanner){
                    mostrarBanner(vg, id_banner);
                }
                // Clears any other pending post of this runnable so only one poll loop stays alive
                // after initialization; a failed one keeps the retry that it posted.
                if (inicializado) handler.removeCallbacks(runnabler);
            }
        }
    };

    private Handler handlerCargarInter = new Handler();
    /**
     * Waits in 5-second steps for inicializado, then delegates to cargarInterstial, which repeats
     * the connectivity check and may schedule this runnable again.
     */
    private Runnable runnablerCargarInter = new Runnable() {
        public void run() {
            Log.d(TAG, "Esperando que cargue internet");
            if (!inicializado) {
                handlerCargarInter.postDelayed(this, 5000);
            } else {
                cargarInterstial();
                handlerCargarInter.removeCallbacks(runnabler);
            }
        }
    };

    /**
     * Asks the consent SDK for the status of id_editor. On success it enables loadConsent, and for
     * an unknown status in the EEA or at an unknown location it opens the consent form without
     * user action. The result arrives later through the listener, so nothing in inicializar waits
     * for it.
     */
    private void inicializarConsent() {
        consentInformation = ConsentInformation.getInstance(context);

        String[] publisherIds = {id_editor};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Set before the status test, so any successful update enables the settings form
                // even when no form is opened now.
                canLoadConsent = true;
                // User's consent status successfully updated.
                if (consentStatus == ConsentStatus.UNKNOWN && consentInformation.isRequestLocationInEeaOrUnknown()) {
                    loadConsentOriginal();
                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d(TAG_E, "Error onFailedToUpdateConsentInfo: " + errorDescription);
            }
        });
    }

    /**
     * Builds and loads the consent form with personalized and non-personalized choices; loading is
     * asynchronous, and onConsentFormLoaded shows the form.
     */
    public void loadConsentOriginal() {
        URL privacyUrl = null;
        try {
            // A malformed privacy value leaves privacyUrl null, and the builder then receives
            // null.
            privacyUrl = new URL(privacy);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        Log.d(TAG + "Consent", "Cargado el consentForm");
                        showConsent();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d(TAG + "Consent", "Abierto el consentForm");

                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        Log.d(TAG + "Consent", "Cerrado el consentForm");
                        // Stores the user's choice in the SDK and passes a plain personalized flag
                        // to the admob module. Every status other than PERSONALIZED, including
                        // unknown, counts as not personalized.
                        ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            ((ModuloAdmob) admob).setNewConsent(true);
                        } else {
                            ((ModuloAdmob) admob).setNewConsent(false);
                        }

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.d(TAG_E, "Error en el consentForm, error: " + errorDescription);

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    /**
     * User-triggered variant of loadConsentOriginal. It first requires a connection and a
     * successful consent status update, explaining either failure with a toast, then builds the
     * same form.
     */
    public void loadConsent() {
        if (!isOnline(context)) {
            Toast.makeText(context, "No internet access to change your Ads Settings", Toast.LENGTH_LONG).show();
            return;
        }
        if (!canLoadConsent) {
            Toast.makeText(context, "Error trying to connect with Google servers, please try again later.", Toast.LENGTH_LONG).show();
            return;
        }
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(privacy);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        consentForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        showConsent();
                        Log.d(TAG + "Consent", "Cargado el consentForm");
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                        Log.d(TAG + "Consent", "Abierto el consentForm");

                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.
                        Log.d(TAG + "Consent", "Cerrado el consentForm");
                        // Same handling as in loadConsentOriginal: PERSONALIZED enables
                        // personalized ads in the admob module, and anything else disables them.
                        ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            ((ModuloAdmob) admob).setNewConsent(true);
                        } else {
                            ((ModuloAdmob) admob).setNewConsent(false);
                        }

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.d(TAG_E + "Consent", "Error en el consentForm, error: " + errorDescription);

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    /**
     * Replaces the activity used for the consent form and for showConsent's finishing check; the
     * application context and the modules keep their values.
     */
    public void setActivity(Activity act) {
        activity = act;
    }

    public void showConsent() {
        Log.d(TAG + "Consent", "asd5");
        // Showing is skipped while a form is already on screen or the activity is finishing, and
        // any exception from show is only printed.
        if (consentForm != null && !consentForm.isShowing() && !activity.isFinishing()) {
            try {
                consentForm.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends a one-time install ping whose query carries the app id, name, platform, country,
     * language, the device's ANDROID_ID and the version from app_data. The "instalada" flag is set
     * only after a successful request, so a failed ping is repeated on a later call, for example
     * from recargar after each configuration download.
     */
    public void estaInstalada() {
        // app_data must already be loaded here; recargar sets it immediately before calling this
        // method.
        SharedPreferences preferences = context.getSharedPreferences("insPrefs", Context.MODE_PRIVATE);
        Log.d(TAG, preferences.getBoolean("instalada", false) + "");
        if (!preferences.getBoolean("instalada", false)) {
            Log.d(TAG, "https://analytics.example/analytic-recieve?i=" + app_data.getId() + "&n=" + app_data.getNombre() + "&p=" + app_data.getPlataforma() + "&c=" + context.getResources().getConfiguration().locale.getCountry().toUpperCase() + "&l=" + context.getResources().getConfiguration().locale.getLanguage().toUpperCase() + "&d=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) + "&v=" + app_data.getVersion());
            new installSender().execute("https://analytics.example/analytic-recieve?i=" + app_data.getId() + "&n=" + app_data.getNombre() + "&p=" + app_data.getPlataforma() + "&c=" + context.getResources().getConfiguration().locale.getCountry().toUpperCase() + "&l=" + context.getResources().getConfiguration().locale.getLanguage().toUpperCase() + "&d=" + Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID) + "&v=" + app_data.getVersion());
        }
    }

    /**
     * Background GET whose body is never read: opening and closing the stream is enough to send
     * the request, and the result string tells onPostExecute whether the request went through.
     */
    private class installSender extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            try {
                URL u = new URL(urls[0]);
                u.openStream().close();
                return "ok";
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "no ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, and commit writes the flag synchronously
            // before the log line.
            if (result.compareTo("ok") == 0) {
                SharedPreferences.Editor editor = context.getSharedPreferences("insPrefs", Context.MODE_PRIVATE).edit();
                editor.putBoolean("instalada", true);
                editor.commit();
                Log.d(TAG, "Post realizado");
            } else {
                Log.d(TAG, "Fallo al realizar el post");
            }
        }
    }

    /**
     * Re-reads app_data from the cached preferences, logs it and retries the install ping; a
     * malformed cache leaves the previous app_data in place.
     */
    public void recargar() {
        try {
            app_data = fileToObject();
            Log.d(TAG + "_234", app_data.toString());
            estaInstalada();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carga y muestra el banner indicado
     *
     * @param vg           ViewGroup que contendrá el banner
     * @param id_ubicacion ID de la ubicación del banner
     */
    public void mostrarBanner(ViewGroup vg, String id_ubicacion) {
        // Before initialization or without a connection, the request is remembered instead of
        // shown, and runnabler replays it. Only the most recent vg and placement are kept.
        if (!isOnline(context) || !inicializado) {
            Log.d(TAG, "Esperando que cargue internet");
            this.id_banner = id_ubicacion;
            this.vg = vg;
            reloadBanner = true;
            return;
        }
        Log.d(TAG, app_data.getOrdenRedes("Banner", id_ubicacion).toString());
        // The first entry of the placement's network order decides which module shows the banner;
        // a name other than "AdMob" or "Nuestra" falls back to the Nuestra module.
        switch (app_data.getOrdenRedes("Banner", id_ubicacion).get(0)) {
            case "AdMob":
                admob.mostrarBanner(vg, 0, id_ubicacion);
                break;
            case "Nuestra":
                nuestra.mostrarBanner(vg, 0, id_ubicacion);
                break;
            default:
                Log.d(TAG, "No se ha encontrado ningun match");
                nuestra.mostrarBanner(vg, 0, id_ubicacion);
                break;
        }
    }

    /**
     * Shows the banner through the network at position index of the placement's order; for
     * example, index 1 selects the second listed network. An index at or past the end shows
     * nothing.
     */
    public void mostrarSiguienteBanner(ViewGroup vg, int index, String id_ubicacion) {
        if (app_data.getOrdenRedes("Banner", id_ubicacion).size() > index) {
            switch (app_data.getOrdenRedes("Banner", id_ubicacion).get(index)) {
                case "AdMob":
                    admob.mostrarBanner(vg, index, id_ubicacion);
                    break;
                case "Nuestra":
                    nuestra.mostrarBanner(vg, index, id_ubicacion);
                    break;
                default:
                    Log.d(TAG, "No se ha encontrado ningun match");
                    nuestra.mostrarBanner(vg, index, id_ubicacion);
                    break;
            }
        }
    }

    /**
     * Oculta el banner contenido en el ViewGroup indicado
     *
     * @param vg ViewGroup que contiene el Banner
     */
    public void ocultarBanner(ViewGroup vg) {
        // Only empties the container; nothing else about the banner is tracked in this class.
        vg.removeAllViews();
    }

    /**
     * Without initialization or a connection, it schedules runnablerCargarInter for 5 seconds
     * later. Otherwise the admob module loads its interstitial and interCargados is set.
     */
    public void cargarInterstial() {
        if (!inicializado || !isOnline(context)) {
            Log.d(TAG, "Esperando que cargue internet");
            handlerCargarInter.postDelayed(runnablerCargarInter, 5000);
        } else {
            admob.cargarInterstitial();
            interCargados = true;
        }
    }

    /**
     * Carga y muestra el intersticial indicado
     *
     * @param id_ubicacion ID de la ubicación del intersticial
     */
    public void mostrarInterstitial(String id_ubicacion) {
        // A second call while an interstitial flow is running returns at once. From here on, every
        // early exit sets the flag back to true, while a flow handed to a module leaves it false.
        if (!isInterstitialFinished()) return;
        setInterstitialFinished(false);
        if (!inicializado || !isOnline(context)) {
            Log.d(TAG, "Esperando que cargue internet");
            setInterstitialFinished(true);
            return;
        }
        // Placements with ignorarTiempos skip the interval check. Because && short-circuits,
        // tiempoCompletado is not called for them and the ad counter does not advance.
        if (!app_data.getIgnorarUbicacion(id_ubicacion) && !tiempoCompletado()) {
            Log.d("SDK-INFO-Inter", "No mas inters");
            setInterstitialFinished(true);
            return;
        }
        // As with banners, the first listed network is tried first and unknown names go to the
        // Nuestra module. The placement's ignore flag is passed on so later steps keep the same
        // rule.
        switch (app_data.getOrdenRedes("Interstitial", id_ubicacion).get(0)) {
            case "AdMob":
                admob.mostrarInterstitial(0, id_ubicacion, app_data.getIgnorarUbicacion(id_ubicacion));
                break;
            case "Nuestra":
                nuestra.mostrarInterstitial(0, id_ubicacion, app_data.getIgnorarUbicacion(id_ubicacion));
                break;
            default:
                Log.d(TAG, "No se ha encontrado ningun match");
                nuestra.mostrarInterstitial(0, id_ubicacion, app_data.getIgnorarUbicacion(id_ubicacion));
                break;
        }
    }

    /**
     * Tries the network at position index with the given ignore flag. Once index passes the end of
     * the order, or the connection is gone, the flow ends and the one-at-a-time flag is released.
     * For example, the order [AdMob, Nuestra] with index 2 logs "No mas inters" and frees the
     * flag.
     */
    public void mostrarSiguienteInterestitial(int index, String id_ubicacion, boolean ignorarTiempo) {
        if (!inicializado || !isOnline(context)) {
            Log.d(TAG, "Esperando que cargue internet");
            Log.d("SDK-INFO-Inter", "No internet");
            setInterstitialFinished(true);
            return;
        }
        if (app_data.getOrdenRedes("Interstitial", id_ubicacion).size() > index) {
            switch (app_data.getOrdenRedes("Interstitial", id_ubicacion).get(index)) {
                case "AdMob":
                    admob.mostrarInterstitial(index, id_ubicacion, ignorarTiempo);
                    break;
                case "Nuestra":
                    nuestra.mostrarInterstitial(index, id_ubicacion, ignorarTiempo);
                    break;
                default:
                    Log.d(TAG, "No se ha encontrado ningun match");
                    nuestra.mostrarInterstitial(index, id_ubicacion, ignorarTiempo);
                    break;
            }
        } else {
            Log.d("SDK-INFO-Inter", "No mas inters");
            setInterstitialFinished(true);
        }
    }

    /**
     * Only starts the download; DownloadJsonFile.onPostExecute parses, caches and loads the result
     * into app_data, and nothing is returned here.
     */
    public void getJsonAppData() {
        new DownloadJsonFile().execute("https://ads.example/get_app_cliente?id=" + id_app + "&version=" + version_app + "&user=" + user);
    }

    /**
     * Parses the server response, which must be a JSON array whose first element is the app
     * object. A missing required key causes an exception, which the caller catches.
     */
    public AuxiliarApp readJsonAppData(String result) {
        JsonElement elem = new JsonParser().parse(result);
        Log.d(TAG + "23", elem.toString());
        JsonObject obj = elem.getAsJsonArray().get(0).getAsJsonObject();
        String _id = obj.get("_id").getAsString();
        int id = obj.get("id").getAsInt();
        String nombre = obj.get("nombre").getAsString();
        String user = obj.get("user").getAsString();
        String version = obj.get("version").getAsString();
        String plataforma = obj.get("plataforma").getAsString();
        String variableEspecial = "";
        try {
            // A missing or non-string variables_especiales is tolerated and leaves the empty
            // default.
            variableEspecial = obj.get("variables_especiales").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("variablesEspeciales", "Error al leer variables especiales");
        }
        int tiempoEntreInters = obj.get("tiempo_entre_inter").getAsInt();
        ArrayList<Integer> tiempoEntreInter = new ArrayList<>();
        // A non-integer entry throws NumberFormatException, which ends the loop and keeps only the
        // entries read before it. An empty list makes tiempoCompletado use tiempo_entre_inter for
        // every ad.
        try {
            for (JsonElement tiempStr : obj.get("tiempo_entre_inters").getAsJsonArray()) {
                tiempoEntreInter.add(tiempStr.getAsInt());
            }
        } catch (NumberFormatException e) {
        }
        ArrayList<String> categories = new ArrayList<>();
        for (JsonElement cat : obj.get("categories").getAsJsonArray()) {
            categories.add(cat.getAsString());
        }

        ArrayList<AuxiliarUbicacion> ubicaciones = new ArrayList<>();
        for (JsonElement ubi : obj.get("ubicaciones").getAsJsonArray()) {
            String id_ubicacion = ubi.getAsJsonObject().get("id_ubicacion").getAsString();
            String nombre_ubicacion = ubi.getAsJsonObject().get("nombre_ubicacion").getAsString();
            String resolucion = ubi.getAsJsonObject().get("resolucion_ubicacion").getAsString();
            ArrayList<String> orden_redes = new ArrayList<>();
            for (JsonElement red : ubi.getAsJsonObject().get("orden_redes").getAsJsonArray()) {
                orden_redes.add(red.getAsString());
            }
            // Only placements named Interstitial carry ignorarTiempos; other placements use the
            // constructor without it.
            if (nombre_ubicacion.compareTo("Interstitial") == 0) {
                boolean ignorarTiempos = ubi.getAsJsonObject().get("ignorarTiempos").getAsBoolean();
                ubicaciones.add(new AuxiliarUbicacion(id_ubicacion, nombre_ubicacion, resolucion, orden_redes, ignorarTiempos));
            } else {
                ubicaciones.add(new AuxiliarUbicacion(id_ubicacion, nombre_ubicacion, resolucion, orden_redes));
            }
        }
        return new AuxiliarApp(_id, id, nombre, user, version, plataforma, variableEspecial, tiempoEntreInters, tiempoEntreInter, categories, ubicaciones);
    }

    /**
     * Reads the whole response body as text on a background thread, then parses it on the main
     * thread.
     */
    private class DownloadJsonFile extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String put = "";
            try {
                Scanner scanner = new Scanner(new URL(urls[0]).openStream(), "UTF8");

                // The \A delimiter matches only the start of input, so next() returns the entire
                // body as one token. Any failure, or an empty body, leaves an empty string.
                scanner.useDelimiter("\\A");
                put = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable e) {
            }
            return put;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d(TAG, result);
                try {
                    // The cache and its date stamp are written only when parsing succeeds. A
                    // failed or empty download therefore leaves the old data, and because the
                    // stamp does not move, renewData asks again on the next initialization.
                    objectToFile(readJsonAppData(result));
                    recargar();
                } catch (Exception e) {
                    Log.d(TAG, "ERROR");
                }
            } catch (IllegalStateException e) {
                Log.d(TAG, "Fallo al cargar el json");
            }
        }
    }

    /**
     * Saves the configuration as Gson JSON together with the current local time, from which
     * renewData later measures the cache's age. commit writes synchronously.
     */
    public void objectToFile(AuxiliarApp objeto) {
        Gson gson = new Gson();

        SharedPreferences.Editor editor = context.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("auxiliarApp", gson.toJson(objeto));
        // The pattern must match the one in renewData, which parses this string back.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        editor.putString("date", dateFormat.format(date));
        editor.commit();
    }

    /**
     * Rebuilds app_data from the cached JSON, or from defaultJson when nothing is cached. Unlike
     * readJsonAppData, it expects a single object rather than an array. It reads the same keys, so
     * the stored form must carry them under those names.
     */
    public AuxiliarApp fileToObject() {
        SharedPreferences prefs = context.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE);
        JsonElement elem = new JsonParser().parse(prefs.getString("auxiliarApp",defaultJson));
        Log.d(TAG + "23", elem.toString());
        JsonObject obj = elem.getAsJsonObject();
        String _id = obj.get("_id").getAsString();
        int id = obj.get("id").getAsInt();
        String nombre = obj.get("nombre").getAsString();
        String user = obj.get("user").getAsString();
        String version = obj.get("version").getAsString();
        String plataforma = obj.get("plataforma").getAsString();
        String variableEspecial = "";
        try {
            variableEspecial = obj.get("variables_especiales").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("variablesEspeciales", "Error al leer variables especiales");
        }
        int tiempoEntreInters = obj.get("tiempo_entre_inter").getAsInt();
        ArrayList<Integer> tiempoEntreInter = new ArrayList<>();
        try {
            for (JsonElement tiempStr : obj.get("tiempo_entre_inters").getAsJsonArray()) {
                tiempoEntreInter.add(tiempStr.getAsInt());
            }
        } catch (NumberFormatException e) {
        }
        ArrayList<String> categories = new ArrayList<>();
        for (JsonElement cat : obj.get("categories").getAsJsonArray()) {
            categories.add(cat.getAsString());
        }

        ArrayList<AuxiliarUbicacion> ubicaciones = new ArrayList<>();
        for (JsonElement ubi : obj.get("ubicaciones").getAsJsonArray()) {
            String id_ubicacion = ubi.getAsJsonObject().get("id_ubicacion").getAsString();
            String nombre_ubicacion = ubi.getAsJsonObject().get("nombre_ubicacion").getAsString();
            String resolucion = ubi.getAsJsonObject().get("resolucion_ubicacion").getAsString();
            ArrayList<String> orden_redes = new ArrayList<>();
            for (JsonElement red : ubi.getAsJsonObject().get("orden_redes").getAsJsonArray()) {
                orden_redes.add(red.getAsString());
            }
            if (nombre_ubicacion.compareTo("Interstitial") == 0) {
                boolean ignorarTiempos = ubi.getAsJsonObject().get("ignorarTiempos").getAsBoolean();
                ubicaciones.add(new AuxiliarUbicacion(id_ubicacion, nombre_ubicacion, resolucion, orden_redes, ignorarTiempos));
            } else {
                ubicaciones.add(new AuxiliarUbicacion(id_ubicacion, nombre_ubicacion, resolucion, orden_redes));
            }
        }
        return new AuxiliarApp(_id, id, nombre, user, version, plataforma, variableEspecial, tiempoEntreInters, tiempoEntreInter, categories, ubicaciones);
    }

    /**
     * Returns true when the cached configuration is older than hoursToRenew hours. For example, a
     * stamp 45 minutes old gives 2,700,000 ms / 3,600,000 = 0.75 hours, which is above 0.5, so a
     * download is started. An unparsable stamp returns false.
     */
    public boolean renewData() {
        SharedPreferences prefs = context.getSharedPreferences("adsPrefs", Context.MODE_PRIVATE);
        // With no stored stamp, a fixed old default string is parsed instead.
        String dateTimeString = prefs.getString("date", "2012/01/01 10:31:48");
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date actualTime = new Date();
        try {
            Date date = dateFormat.parse(dateTimeString);
            float diferen = (actualTime.getTime() - date.getTime()) / (1000 * 60 * 60f);
            Log.d(TAG, diferen + " hours");
            if (diferen > hoursToRenew)
                return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Static, so it can be called without a CommonAds reference; it records the current time as
     * the last interstitial for tiempoCompletado.
     */
    public static void setLastTime() {
        tiempo_ultimo_anuncio = new Date().getTime();
    }

    /**
     * Decides whether enough time has passed since the last interstitial. The first call always
     * passes. Call n, counting from 2, needs more than tiempo_entre_inters[n-2] seconds while that
     * entry exists, and tiempo_entre_inter seconds after that. For example, the list [30, 45] with
     * tiempo_entre_inter 60 gives waits of 0, 30, 45, 60 and 60 seconds. The counter grows only
     * when the check passes.
     */
    public boolean tiempoCompletado() {
        if (contador_de_anuncios == 0) {
            contador_de_anuncios += 1;
            return true;
        }
        if (app_data.getTiempo_entre_inters().size() > contador_de_anuncios - 1) {
            if ((new Date().getTime() - tiempo_ultimo_anuncio) > app_data.getTiempo_entre_inters().get(contador_de_anuncios - 1) * 1000) {
                contador_de_anuncios += 1;
                return true;
            }
        } else {
            if ((new Date().getTime() - tiempo_ultimo_anuncio) > app_data.getTiempo_entre_inter() * 1000) {
                contador_de_anuncios += 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string while app_data has not been loaded; otherwise AuxiliarApp resolves
     * the variable.
     */
    public String getVariableEspecial(String variable)
    {
        if(app_data != null)
            return app_data.getVariableEspecial(variable);
        else
            return "";
    }
}
