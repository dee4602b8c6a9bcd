package com.android.vending.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.artefatoscs.billings.Constantes;
import com.artefatoscs.billings.PrincipalActivity;
import com.artefatoscs.db.ManipulaBD;
import com.artefatoscs.util.Preferencias;

import dispositivo.Dispositivo;
import dispositivo.LojaSubstituta;
import dispositivo.ServidoresHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingsNoteInAppBillingTest {

	Application app = RuntimeEnvironment.getApplication();
	String consumido;
	boolean pago, revogado;
	/**
	 * Code returned for subscription support: 0 keeps subscriptions available, and any other value
	 * (the tests use 3) makes the helper treat them as unsupported.
	 */
	int subs;

	/** so nestes testes: item pago, sem assinaturas, tokens revogados */
	LojaSubstituta loja = new LojaSubstituta(app) {
		public Intent respostaCompra() {
			// With pago set, the reply carries purchase data and no RESPONSE_CODE, which
			// Dispositivo.compra reads as 0 and turns into RESULT_OK; otherwise the base reply's
			// code 1 gives RESULT_CANCELED.
			return pago ? new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pacote_compartilhar\",\"purchaseToken\":\"pago\"}") : super.respostaCompra();
		}

		public int consumePurchase(int versao, String pacote, String token) {
			// Records the token so compraPagaGravaEConsome can see that the paid item was
			// consumed; 0 reports success.
			consumido = token;
			return 0;
		}

		public int isBillingSupported(int versao, String pacote, String tipo) {
			return tipo.equals("subs") ? subs : 0;
		}

		protected String token(String sku) {
			return revogado ? "revogado" : super.token(sku);
		}
	};

	@Before
	public void inicia() throws Exception {
		ServidoresHttp.inicia();
	}

	@After
	public void para() {
		ServidoresHttp.para();
	}

	String pref(String chave) {
		return Preferencias.retornaParamString(app, chave);
	}

	String compra(String sku, boolean assinatura) throws Exception {
		return Dispositivo.compra(Dispositivo.abreAplicativo(loja, null), loja, sku, assinatura);
	}

	String cancela() throws Exception {
		// cancelarAssinatura must return true exactly when subs is 0, that is when subscriptions
		// are supported; the toast read afterwards is null when none was shown.
		assertEquals(subs == 0, Dispositivo.abreAplicativo(loja, null).getBilling().cancelarAssinatura());
		Dispositivo.espera();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sincronizaPreferenciasEVip() {
		Dispositivo.abreAplicativo(loja, "ana@exemplo.com");
		assertEquals("false", pref(Constantes.PREF_IS_USER_PACOTE_SEMESTRAL));
		assertEquals("R$ 59,90", pref(Constantes.PRECO_PACOTE_ANUAL));
		assertEquals("R$ 39,90", pref(Constantes.PRECO_PACOTE_SEMESTRAL));
		assertTrue(ServidoresHttp.vip.get("ana@exemplo.com").startsWith("NOT_PREMIUM-NOT_PREMIUM_GRAFICOMOB-"));
	}

	@Test
	public void semEmailNaoAtualizaVip() {
		Dispositivo.abreAplicativo(loja, null);
		assertTrue(ServidoresHttp.vip.isEmpty());
	}

	@Test
	public void principalDesvinculaAoSair() {
		Robolectric.buildActivity(PrincipalActivity.class).setup().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void compraSemPagamentoFalha() throws Exception {
		assertTrue(compra("pacote_compartilhar", false).contains("Error purchasing"));
	}

	@Test
	public void assinaturaSemPagamentoFalha() throws Exception {
		assertTrue(compra("pacote_assinatura_anual", true).contains("Error purchasing"));
	}

	@Test
	public void compraPagaGravaEConsome() throws Exception {
		pago = true;
		assertNull(compra("pacote_compartilhar", false));
		assertEquals("true", pref(Constantes.PREF_IS_USER_PACOTE_COMPARTILHAR));
		assertEquals("pago", consumido);
	}

	@Test
	public void servicoIndisponivelFalhaConfiguracao() {
		// Makes bindService return false, so setup fails with response 3 and a dialog reports it.
		shadowOf(app).declareActionUnbindable(Dispositivo.BIND);
		Dispositivo.abreAplicativo(loja, null);
		assertTrue(Dispositivo.mensagemDialogo().contains("Problem setting up"));
	}

	@Test
	public void cancelaAssinaturas() throws Exception {
		assertEquals("Assinatura cancelada com sucesso", cancela());
		assertEquals("[pacote_assinatura_anual/tk-anual, pacote_assinatura_mensal/tk-mensal]", ServidoresHttp.cancelamentos.toString());
	}

	@Test
	public void semAssinaturasNaoCancela() throws Exception {
		subs = 3;
		assertNull(cancela());
	}

	@Test
	public void publisherRecusaToken() throws Exception {
		revogado = true;
		assertEquals("Ocorreu um erro inesperado", cancela());
	}

	@Test
	public void encerraDesvinculaEFechaBase() {
		Dispositivo.abreAplicativo(loja, null);
		SQLiteDatabase base = new ManipulaBD(app).getDatabaseInstance();
		Robolectric.buildActivity(BillingsNoteInAppBilling.class).create().destroy();
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(BillingsNoteInAppBilling.getmServiceConn()));
		assertFalse(base.isOpen());
	}
}
