/*
 * Stores and reads text values in the app's default SharedPreferences; booleans go in as "true" or
 * "false", and a missing key reads back as the empty string.
 */
package com.artefatoscs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferencias {

	private static SharedPreferences preferencias(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	// gravado como texto ("true"/"false"), pois as mesmas chaves tambem recebem "true" ou ""
	public static void gravaPreferencias(Context context, String chave, boolean valor) {
		gravaPreferencias(context, chave, String.valueOf(valor));
	}

	public static void gravaPreferencias(Context context, String chave, String valor) {
		// commit writes synchronously, so a read straight after sees the new value.
		preferencias(context).edit().putString(chave, valor).commit();
	}

	public static String retornaParamString(Context context, String chave) {
		return preferencias(context).getString(chave, "");
	}
}
