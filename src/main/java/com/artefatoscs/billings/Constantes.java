/*
 * Names the shared-preference keys for package flags, prices and the user's e-mail, plus the VIP
 * update URL, which is read from the property artefatoscs.vip.url once at class load, so setting
 * it later changes nothing.
 */
package com.artefatoscs.billings;

public class Constantes {

	// chaves das preferencias
	public static final String PREF_IS_USER_PACOTE_COMPARTILHAR = "PREF_IS_USER_PACOTE_COMPARTILHAR";
	public static final String PREF_IS_USER_PACOTE_GRAFICO_MOB  = "PREF_IS_USER_PACOTE_GRAFICO_MOB";
	public static final String PREF_IS_USER_PACOTE_PROMOCAO     = "PREF_IS_USER_PACOTE_PROMOCAO";
	public static final String PREF_IS_USER_PACOTE_ANUAL        = "PREF_IS_USER_PACOTE_ANUAL";
	public static final String PREF_IS_USER_PACOTE_SEMESTRAL    = "PREF_IS_USER_PACOTE_SEMESTRAL";
	/**
	 * The price keys hold the store's formatted price text, such as "R$ 59,90", not a number.
	 */
	public static final String PRECO_PACOTE_ANUAL               = "PRECO_PACOTE_ANUAL";
	public static final String PRECO_PACOTE_SEMESTRAL           = "PRECO_PACOTE_SEMESTRAL";
	public static final String EMAIL_USUARIO                    = "EMAIL_USUARIO";

	// servidor VIP: a propriedade artefatoscs.vip.url, por padrao esta maquina
	public static final String JSON_ATUALIZA_VIP = System.getProperty("artefatoscs.vip.url", "http://localhost:8089/atualizaVip");
}
