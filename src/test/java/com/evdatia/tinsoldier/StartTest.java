/*
 * Checks that launching the app opens Splash with all eight flags, the volume button and the
 * settings gear shown and laid out.
 */
package com.evdatia.tinsoldier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherOpensSplashWithFlagsMusicAndSettings() throws Exception {
		Activity start = Start.launch();
		assertEquals(Splash.class, start.getClass());
		for (int id : new int[]{R.id.iv_es, R.id.iv_en, R.id.iv_ru, R.id.iv_pl, R.id.iv_ch, R.id.iv_tr, R.id.iv_vl,
				R.id.iv_pt, R.id.iv_vol, R.id.configuracion}) {
			View view = start.findViewById(id);
			assertTrue(view.isShown());
			// A positive width shows that layout has actually run on the view.
			assertTrue(view.getWidth() > 0);
		}
	}
}
