package com.evdatia.tinsoldier;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The chosen language, an index from 0 to 7 (es, en, ru, pl, ch, tr, vl, pt), and the reading of
 * the story text from the assets.
 */
public class Textos {
	public static int idioma;

	/**
	 * The whole asset as UTF-8 text, or null when it cannot be read.
	 */
	public static String loadJSONFromAsset(String fichero, Context context) {
		try (InputStream is = context.getAssets().open(fichero)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int leidos;
			while ((leidos = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, leidos);
			}
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
