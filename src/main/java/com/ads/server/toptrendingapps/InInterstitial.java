/*
 * Shows an in-house interstitial as a full-screen WebView page whose URL and tracking values
 * arrive as intent extras. When the user taps a link, the activity copies those extras into its
 * fields, sends a click-tracking GET request on a background task, and opens the link in an
 * outside app. Closing by button or back key tells CommonAds the interstitial has finished and,
 * unless the ignorarTiempos extra is true, calls CommonAds.setLastTime before the activity
 * finishes.
 */
package com.ads.server.toptrendingapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

public class InInterstitial extends Activity {

    /**
     * Tracking values copied from the intent extras on each link tap and read by PostSender on its
     * background thread.
     */
    String idUbicacion;
    String idCampana;
    String idRecurso;
    int id_app;
    int app;
    String country;
    String language;
    String device;
    String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title and full-screen window settings have to be requested before setContentView, or
        // requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.webview);
        WebView myWebView = findViewById(R.id.wb);
        // Turns off the app cache and local file access for the ad page; JavaScript is switched on
        // just before the page loads.
        myWebView.getSettings().setAppCacheMaxSize(0);
        myWebView.getSettings().setAllowFileAccess(false);
        myWebView.getSettings().setAppCacheEnabled(false);
        // Either branch hands the tapped URL to an outside app and returns true, so the WebView
        // never loads it, even when no app can handle it.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(view.getUrl().split("/").length > 0) {
                    try {
                        InInterstitial.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        return true;
                    }
                }
                else {
                    try {
                        InInterstitial.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        return true;
                    }
                }
            }
        });
        String url = getIntent().getExtras().getString("url");
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(url);
        url.split("/");

        // Registra el clic y abre el enlace fuera de la app
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Extras are read on each tap, so PostSender sees the values of the launching
                // intent at the moment of the click.
                try {

                    Log.d("SDK_INFO", "CLICK");
                    idUbicacion = getIntent().getExtras().getString("id_block");
                    idCampana = getIntent().getExtras().getString("id_camp");
                    idRecurso = getIntent().getExtras().getString("id_res");
                    id_app = getIntent().getExtras().getInt("id_app");
                    app = getIntent().getExtras().getInt("app");
                    country = getIntent().getExtras().getString("country");
                    language = getIntent().getExtras().getString("language");
                    device = getIntent().getExtras().getString("device");
                    version = getIntent().getExtras().getString("version");
                    // The tracking request starts before the external open, so a click is reported
                    // even when no app can open the link.
                    PostSender ps = new PostSender();
                    ps.execute(url);
                    InInterstitial.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // Returning true stops the WebView from loading the link itself.
                    return true;
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Reached only when something above threw, for example when no activity matches
                // the link; false lets the WebView load the URL in place.
                return false;
            }
        });
        // Same closing steps as onBackPressed; ignorarTiempos counts as false when the extra is
        // absent.
        this.findViewById(R.id.cerrar).setOnClickListener(view -> {
            Log.d("SDK-INFO-Inter", "Inter 124");
            CommonAds.setInterstitialFinished(true);
            if(!getIntent().getExtras().getBoolean("ignorarTiempos",false)) {
                CommonAds.setLastTime();
            }
            finish();
        });


    }

    /**
     * Realiza el post
     */
    private class PostSender extends AsyncTask<String, Void, String> {
        /**
         * Builds a GET URL from the stored fields as query parameters. Only the tapped URL is
         * URL-encoded; the other values are joined in as they are, and a null resource ID is sent
         * as default. Failures are printed and ignored, and the finally block returns the tapped
         * URL whether or not the request succeeded.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                URL recurso = new URL("https://clicks.example/analytic-click?block_id=" + idUbicacion + "&campaign_id=" + idCampana + "&resource_id=" + (idRecurso==null?"default":idRecurso) + "&app_r="+ id_app + "&url_link=" + URLEncoder.encode(String.valueOf(params[0]), "UTF-8") + "&app="+ app + "&country="+ country + "&language="+ language + "&version="+ version+ "&device="+ device);
                // Opening the stream sends the request; the response is closed unread.
                recurso.openStream().close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                return params[0];
            }
        }

        @Override
        protected void onPostExecute(String res) {
            // Only logs; the result string is not used.
            try {
                Log.d("SDK_INFO", "Post realizado");
            } catch (IllegalStateException e) {
                Log.d("SDK_INFO", "Fallo al realizar el post");
            }
        }
    }

    @Override
    public void onBackPressed(){
        Log.d("SDK-INFO-Inter", "Inter 170");
        CommonAds.setInterstitialFinished(true);
        if(!this.getIntent().getExtras().getBoolean("ignorarTiempos",false)) {
            CommonAds.setLastTime();
        }
        this.finish();
    }
}
