// Plays the device under Robolectric: registers LojaSubstituta, starts the servers and the app, runs -Dtarefa, prints.
package dispositivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.BillingsNoteInAppBilling;
import com.artefatoscs.billings.Constantes;
import com.artefatoscs.billings.PrincipalActivity;
import com.artefatoscs.db.ManipulaBD;
import com.artefatoscs.util.Preferencias;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Dispositivo {

	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	public static PrincipalActivity abreAplicativo(LojaSubstituta loja, String email) {
		Application app = RuntimeEnvironment.getApplication();
		// Runs AsyncTask work directly on the calling thread at execute time, unlike a device,
		// where doInBackground runs on a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "LojaSubstituta"), loja);
		if (email != null) Preferencias.gravaPreferencias(app, Constantes.EMAIL_USUARIO, email);
		PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		espera();
		return activity;
	}

	public static void espera() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String compra(PrincipalActivity activity, LojaSubstituta loja, String sku, boolean assinatura) throws Exception {
		if (assinatura) activity.getBilling().assinarItem(sku);
		else activity.getBilling().compraItem(sku);
		ShadowActivity.IntentSenderRequest pedido = shadowOf(activity).getLastIntentSenderRequest();
		if (pedido != null) {
			Intent dados = loja.respostaCompra();
			// On a device the purchase screen sets the result code itself; here it is RESULT_OK
			// only when the store's reply has RESPONSE_CODE 0 or none, otherwise RESULT_CANCELED.
			int resultado = dados.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
			shadowOf(activity).callOnActivityResult(pedido.requestCode, resultado, dados);
			espera();
		}
		return mensagemDialogo();
	}

	public static String mensagemDialogo() {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		return dialogo == null ? null : String.valueOf(shadowOf(dialogo).getMessage());
	}

	@Test
	public void executa() throws Exception {
		String[] tarefa = System.getProperty("tarefa", "sincroniza").trim().split("\\s+");
		Application app = RuntimeEnvironment.getApplication();
		ServidoresHttp.inicia();
		try {
			LojaSubstituta loja = new LojaSubstituta(app);
			PrincipalActivity activity = abreAplicativo(loja, tarefa[0].equals("sincroniza") && tarefa.length > 1 ? tarefa[1] : null);
			BillingsNoteInAppBilling billing = activity.getBilling();
			switch (tarefa[0]) {
				case "compra":
				case "assina":
					compra(activity, loja, tarefa[1], tarefa[0].equals("assina"));
					break;
				case "cancela":
					System.out.println("cancelarAssinatura: " + billing.cancelarAssinatura());
					espera();
					break;
				case "encerra":
					SQLiteDatabase base = new ManipulaBD(app).getDatabaseInstance();
					Robolectric.buildActivity(BillingsNoteInAppBilling.class).create().destroy();
					espera();
					System.out.println("servico desvinculado: " + shadowOf(app).getUnboundServiceConnections().contains(BillingsNoteInAppBilling.getmServiceConn()));
					System.out.println("base de dados aberta: " + base.isOpen());
					break;
			}
			System.out.println("preferencias: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
			System.out.println("dialogo: " + mensagemDialogo());
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("servidor VIP recebeu: " + ServidoresHttp.vip);
			System.out.println("publisher cancelou: " + ServidoresHttp.cancelamentos);
		} finally {
			ServidoresHttp.para();
		}
	}
}
