package com.artefatoscs.util;

public class PegaEmailAndroid {

	/** separa o e-mail na arroba: {usuario, dominio} */
	public static String[] quebraEmailSemArroba(String email) {
		return email.split("@", 2);
	}
}
