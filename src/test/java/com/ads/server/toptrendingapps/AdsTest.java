/*
 * Shared fixtures for the ad tests. They provide a server config for app 5155 with three
 * placements and a two-campaign list for the own network. They also provide helpers that start the
 * app online and pump the main looper until background work has posted back. startOnline returns
 * once the own campaign download has failed or the wait has run out, so the tests that use it
 * begin in failMode.
 */
package com.ads.server.toptrendingapps;

import com.evdatia.tinsoldier.AppTest;
import com.evdatia.tinsoldier.Splash;
import com.evdatia.tinsoldier.Start;

import java.util.function.BooleanSupplier;

/** The ad library as the app holds it: Splash.c, made by the app's start. */
public abstract class AdsTest extends AppTest {
	/**
	 * Interstitial 1 orders AdMob then Nuestra, and interstitial 2 uses only Nuestra with
	 * ignorarTiempos set. Banner 1 orders AdMob then Nuestra. tiempo_entre_inters is [30,90] and
	 * tiempo_entre_inter is 60.
	 */
	static final String SERVER_CONFIG = "[{\"_id\":\"s\",\"id\":5155,\"nombre\":\"Tin\",\"user\":\"admin\",\"version\":\"2\","
			+ "\"plataforma\":\"Android\",\"variables_especiales\":\"EnlaceCuenta:https://apps.example/more\","
			+ "\"tiempo_entre_inter\":60,\"tiempo_entre_inters\":[30,90],\"categories\":[\"Infantil\"],\"ubicaciones\":["
			+ "{\"id_ubicacion\":\"5155-2-Interstitial-720x1080px-1\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"AdMob\",\"Nuestra\"],\"ignorarTiempos\":false},"
			+ "{\"id_ubicacion\":\"5155-2-Interstitial-720x1080px-2\",\"nombre_ubicacion\":\"Interstitial\",\"resolucion_ubicacion\":\"720 x 1080px\",\"orden_redes\":[\"Nuestra\"],\"ignorarTiempos\":true},"
			+ "{\"id_ubicacion\":\"5155-2-Banner-320x50px-1\",\"nombre_ubicacion\":\"Banner\",\"resolucion_ubicacion\":\"320 x 50px\",\"orden_redes\":[\"AdMob\",\"Nuestra\"]}]}]";

	/**
	 * c1 holds only banner r1, while c2 holds interstitial r2 and banner r3, so a search for an
	 * interstitial has to skip c1.
	 */
	static final String CAMPAIGNS = "[" + campaign("c1", 7, "{\"id\":\"r1\",\"url\":\"https://promo.example/b1.html\",\"tipo\":\"Banner\"}")
			+ "," + campaign("c2", 8, "{\"id\":\"r2\",\"url\":\"https://promo.example/i2.html\",\"tipo\":\"Interstitial\"},"
			+ "{\"id\":\"r3\",\"url\":\"https://promo.example/b3.html\",\"tipo\":\"Banner\"}") + "]";

	/**
	 * Builds one campaign object whose _id also serves as its nombre, with the given id_app and
	 * the raw resource objects.
	 */
	static String campaign(String id, int app, String resources) {
		return "{\"_id\":\"" + id + "\",\"user\":\"admin\",\"id_app\":" + app + ",\"version_app\":\"1\",\"nombre\":\"" + id
				+ "\",\"plataforma\":\"Android\",\"prioridad\":1,\"objetivo\":10,\"activa\":\"si\",\"paises\":[\"ES\"],"
				+ "\"idiomas\":[\"ES\"],\"recursos\":[" + resources + "]}";
	}

	/** Starts the app online and lets its own campaign download fail, as it does here. */
	static CommonAds startOnline(AppTest test) throws Exception {
		test.online();
		Start.launch();
		ModuloNuestra nuestra = (ModuloNuestra) Splash.c.nuestra;
		waitFor(() -> nuestra.failMode);
		return Splash.c;
	}

	/** Runs the main looper until the condition holds, for background work that posts back to it. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 200 rounds of 25 ms, about five seconds. It then returns without failing
		// whether or not the condition holds, so callers assert afterwards.
		for (int wait = 0; wait < 200 && !condition.getAsBoolean(); wait++) {
			Thread.sleep(25);
			idle();
		}
	}
}
