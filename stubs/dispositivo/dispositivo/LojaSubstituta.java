// Stand-in for the Play Store's billing service: the five SKUs, unpaid (nothing owned, the buy screen cancels).
package dispositivo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class LojaSubstituta extends IInAppBillingService.Stub {

	static final String[][] CATALOGO = {
		{"pacote_compartilhar", "inapp", "R$ 4,99", "tk-compartilhar"},
		{"grafico_mob1", "inapp", "R$ 2,99", "tk-grafico"},
		{"pacote_promocao", "inapp", "R$ 1,99", "tk-promocao"},
		{"pacote_assinatura_anual", "subs", "R$ 59,90", "tk-anual"},
		{"pacote_assinatura_mensal", "subs", "R$ 39,90", "tk-mensal"},
	};

	final Context context;

	public LojaSubstituta(Context context) {
		this.context = context;
	}

	static String[] item(String sku) {
		for (String[] item : CATALOGO) if (item[0].equals(sku)) return item;
		return null;
	}

	static Bundle resposta(int codigo) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", codigo);
		return bundle;
	}

	protected String token(String sku) {
		return item(sku)[3];
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> detalhes = new ArrayList<>();
		List<String> pedidos = skusBundle.getStringArrayList("ITEM_ID_LIST");
		for (String[] item : CATALOGO) {
			if (item[1].equals(type) && pedidos.contains(item[0])) {
				detalhes.add("{\"productId\":\"" + item[0] + "\",\"price\":\"" + item[2] + "\",\"skuDetailsToken\":\"" + token(item[0]) + "\"}");
			}
		}
		Bundle bundle = resposta(0);
		bundle.putStringArrayList("DETAILS_LIST", detalhes);
		return bundle;
	}

	/**
	 * Ignores the SKU, type and payload and always answers 0 with a buy intent, whereas Google
	 * Play reports errors for unknown or already owned items.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = resposta(0);
		Intent tela = new Intent("com.android.vending.billing.PURCHASE");
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, tela, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** o que a tela de compra devolve: sem pagamento, o usuario cancelou (1) */
	public Intent respostaCompra() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Always returns an empty list, so nothing is ever owned, unlike Google Play, which lists
		// the user's purchases.
		Bundle bundle = resposta(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // nada foi comprado: item nao possuido
	}
}
