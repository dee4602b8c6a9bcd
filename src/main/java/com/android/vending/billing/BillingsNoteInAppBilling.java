/*
 * Keeps in-app purchase state for a fixed set of product ids in shared preferences and reports
 * that state to a remote endpoint. The constructor creates an IabHelper and starts its setup. Only
 * if setup succeeds does it query inventory. The inventory listener writes one ownership flag per
 * id, stores subscription prices, and starts AtualizaVipTask when a user email is stored.
 * Purchases started by compraItem or assinarItem return through onActivityResult to the helper and
 * then to mPurchaseFinishedListener. The bound billing service lives in static mService, set by
 * mServiceConn, and every getSkuDetails call here needs it connected.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.artefatoscs.billings.Constantes;
import com.artefatoscs.billings.R;
import com.artefatoscs.db.ManipulaBD;
import com.artefatoscs.util.PegaEmailAndroid;
import com.artefatoscs.util.Preferencias;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * @deprecated
 *
 */
@Deprecated
public class BillingsNoteInAppBilling extends Activity {

	String packageName;

	/**
	 * Context used for preference writes and for building alert dialogs; activity is the one
	 * passed to the helper when a purchase flow is launched.
	 */
	private Context context;
	private Activity activity;

	public BillingsNoteInAppBilling(){}
	
	/**
	 * Calls attachBaseContext so that inherited calls such as getApplicationContext, getResources
	 * and unbindService work on an instance the system never started. Setup runs asynchronously,
	 * so inventory is only queried from the setup callback after a successful result.
	 */
	public BillingsNoteInAppBilling(Context context, String packageName, Activity activity) {
		super();
		attachBaseContext(context);
		this.packageName = packageName;
		this.context = context;
		this.activity = activity;
		
		// inicializa variavel mHelper
		mHelper = new IabHelper(context, base64EncodedPublicKey);
		
		// habilita mensagens de debug
		mHelper.enableDebugLogging(true);
		
		// inicializa a configuracao do in-app Billing
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Runs once setup ends; a failure is shown through complain and the inventory query is
			// skipped.
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Inicializacao nao OK...
					complain("Problem setting up in-app billing: " + result);
					return;
				}
				
				// tem certeza que mHelper nao e null
				if (mHelper == null) return;
				
                // Pega informacao da inventario.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
		});
	}

	@Override
	public void onVisibleBehindCanceled() {
		super.onVisibleBehindCanceled();
	}
	
	/**
	 * Exposes the helper, which stays null after onDestroy has disposed of it.
	 */
	public IabHelper getmHelper() {
		return mHelper;
	}

	/**
	 * Returns the shared service stub, which is null until onServiceConnected runs and again after
	 * onServiceDisconnected.
	 */
	public static IInAppBillingService getmService() {
		return mService;
	}
	
	/**
	 * Callers bind the billing service with this connection; the same static object is passed to
	 * unbindService in onDestroy.
	 */
	public static ServiceConnection getmServiceConn(){
		return mServiceConn;
	}
	
	/**
	 * Static, so every instance shares one connected service.
	 */
	public static IInAppBillingService mService;

	static final String TAG = "BILLINGS";

	/**
	 * Passed to the IabHelper constructor as the public key.
	 */
	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/**
	 * Each id below is looked up in the inventory, listed in sku details requests, and given its
	 * own preference flag.
	 */
	static final String SKU_PREMIUM 				= "pacote_compartilhar";
	static final String SKU_PREMIUM_GRAFICO_MOB 	= "grafico_mob1";
	static final String SKU_PREMIUM_PROMOCAO		= "pacote_promocao";
	public static final String SKU_PREMIUM_ASSINATURA_SEMESTRAL = "pacote_assinatura_mensal";
	public static final String SKU_PREMIUM_ASSINATURA_ANUAL     = "pacote_assinatura_anual";

	/**
	 * Request code handed to both purchase flows so that handleActivityResult can recognise the
	 * returning result.
	 */
	static final int RC_REQUEST = 10001; // some arbitrary number to associate with the purchase
	
	// The helper object
	IabHelper mHelper;
	
	/**
	 * Sent as the developer payload with every purchase and subscription request.
	 */
	String payload = "";
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Ignores results that arrive after onDestroy has set mHelper to null. A failed query
		// shows an error and returns before any preference is written.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			try {
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;
				
				// Is it a failure?
				if (result.isFailure()) {
					complain("Failed to query inventory: " + result);
					return;
				}
				
				// getPurchase yields null for an id the inventory holds no purchase for, which is
				// why every flag below tests for null first.
				Purchase premiumPurchase             = inventory.getPurchase(SKU_PREMIUM);
				Purchase premiumPurchaseGraficoMob   = inventory.getPurchase(SKU_PREMIUM_GRAFICO_MOB);
				Purchase premiumPurchasePromocao     = inventory.getPurchase(SKU_PREMIUM_PROMOCAO);
				Purchase premiumPurchaseAssinaturaAnual     = inventory.getPurchase(SKU_PREMIUM_ASSINATURA_ANUAL);
				Purchase premiumPurchaseAssinaturaSemestral     = inventory.getPurchase(SKU_PREMIUM_ASSINATURA_SEMESTRAL);

				/**
				 * conferindo se o usuario está na versão premium 
				 */
				Preferencias.gravaPreferencias(context, Constantes.PREF_IS_USER_PACOTE_COMPARTILHAR, (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)));
				
				/**
				 * conferindo se o usuario está na versão de grafico mobile 
				 */
				Preferencias.gravaPreferencias(context, Constantes.PREF_IS_USER_PACOTE_GRAFICO_MOB, (premiumPurchaseGraficoMob != null && verifyDeveloperPayload(premiumPurchaseGraficoMob)));
				
				/**
				 * conferindo se o usuario está na versão de promocao 
				 */
				Preferencias.gravaPreferencias(context, Constantes.PREF_IS_USER_PACOTE_PROMOCAO, (premiumPurchasePromocao != null && verifyDeveloperPayload(premiumPurchasePromocao)));

				/**
				 * conferindo se o usuario está na versão assinatura anual 
				 */
				Preferencias.gravaPreferencias(context, Constantes.PREF_IS_USER_PACOTE_ANUAL, (premiumPurchaseAssinaturaAnual != null && verifyDeveloperPayload(premiumPurchaseAssinaturaAnual)));

				/**
				 * conferindo se o usuario está na versão assinatura semestral
				 */
				Preferencias.gravaPreferencias(context, Constantes.PREF_IS_USER_PACOTE_SEMESTRAL, (premiumPurchaseAssinaturaSemestral != null && verifyDeveloperPayload(premiumPurchaseAssinaturaSemestral)));
				
				/***************** backup de log ****************************/
				String premiumLog = "NOT PREMIUM";
				// Each owned id turns its status label from the NOT form to the plain form. For
				// example, an owned SKU_PREMIUM gives "PREMIUM", and otherwise it stays "NOT
				// PREMIUM".
				if(premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)){
					premiumLog = "PREMIUM";
				}
				
				String premiumLogGraficoMob = "NOT PREMIUM_GRAFICOMOB";
				if(premiumPurchaseGraficoMob != null && verifyDeveloperPayload(premiumPurchaseGraficoMob)){
					premiumLogGraficoMob = "PREMIUM_GRAFICOMOB";
				}
				
				String premiumLogPromocao = "NOT PREMIUM_PROMOCAO";
				if(premiumPurchasePromocao != null && verifyDeveloperPayload(premiumPurchasePromocao)){
					premiumLogPromocao = "PREMIUM_PROMOCAO";
				}
				
				String premiumLogAssinaturaAnual = "NOT PREMIUM_ANUAL";
				if(premiumPurchaseAssinaturaAnual != null && verifyDeveloperPayload(premiumPurchaseAssinaturaAnual)){
					premiumLogAssinaturaAnual = "PREMIUM_ANUAL";
				}
				
				String premiumLogAssinaturaSemestral = "NOT PREMIUM_SEMESTRAL";
				if(premiumPurchaseAssinaturaSemestral != null && verifyDeveloperPayload(premiumPurchaseAssinaturaSemestral)){
					premiumLogAssinaturaSemestral = "PREMIUM_SEMESTRAL";
				}

				/*************************************************************/

			    ArrayList<String> items_id = new ArrayList<String>();
			    // Same five ids, in the same order, as the list built in
			    // CancelaAssinaturaAsyncTask.
			    items_id.add(SKU_PREMIUM);
			    items_id.add(SKU_PREMIUM_GRAFICO_MOB);
			    items_id.add(SKU_PREMIUM_PROMOCAO);
			    items_id.add(SKU_PREMIUM_ASSINATURA_ANUAL);
			    items_id.add(SKU_PREMIUM_ASSINATURA_SEMESTRAL);

			    Bundle querySkus = new Bundle();
			    // "ITEM_ID_LIST" is the bundle key getSkuDetails reads the requested ids from.
			    querySkus.putStringArrayList("ITEM_ID_LIST", items_id);

			    //get Details...
			    Bundle details = mService.getSkuDetails(3, "com.artefatoscs.billings", "subs", querySkus);
				
			    // A response code of 0 means the details request succeeded. Any other code skips
			    // the price update and carries on to the server report.
			    int response = details.getInt("RESPONSE_CODE");
			    if (response == 0) {
			       ArrayList<String> responseList = details.getStringArrayList("DETAILS_LIST");

			       // Each entry is a JSON string. Only the annual and semestral ids have their
			       // price stored, and other ids returned are ignored.
			       for (String thisResponse : responseList) {
			          JSONObject object = new JSONObject(thisResponse);
			          
			          String sku           = object.getString("productId");
			          String price         = object.getString("price");
			          
			          if(sku.equals(SKU_PREMIUM_ASSINATURA_ANUAL)) {
			        	  Preferencias.gravaPreferencias(context, Constantes.PRECO_PACOTE_ANUAL, price);
			          } else if(sku.equals(SKU_PREMIUM_ASSINATURA_SEMESTRAL)) {
			        	  Preferencias.gravaPreferencias(context, Constantes.PRECO_PACOTE_SEMESTRAL, price);
			          }
			       }
			    }
			    /*************************************************************/

	        	String email = Preferencias.retornaParamString(context, Constantes.EMAIL_USUARIO);
	        	
	        	/**
	        	 * atualizando vip
	        	 */
	        	if(StringUtils.isNotEmpty(email)){
	        		
	        		// Spaces become underscores so each label is a single token in the URL, e.g.
	        		// "NOT PREMIUM" becomes "NOT_PREMIUM".
	        		premiumLog = premiumLog.replace(" ", "_");
	        		
	        		premiumLogGraficoMob = premiumLogGraficoMob.replace(" ", "_");
	        		
	        		premiumLogPromocao = premiumLogPromocao.replace(" ", "_");
	        		
	        		premiumLogAssinaturaAnual = premiumLogAssinaturaAnual.replace(" ", "_");

	        		premiumLogAssinaturaSemestral = premiumLogAssinaturaSemestral.replace(" ", "_");

	        		// params[0] is the five labels joined by "|", in the same order as the ids,
	        		// and params[1] is the stored email. AtualizaVipTask turns the separators into
	        		// "-".
	        		new AtualizaVipTask().execute(premiumLog + "|" + premiumLogGraficoMob + "|" + premiumLogPromocao + "|" + premiumLogAssinaturaAnual + "|" + premiumLogAssinaturaSemestral, email);
	        	}
			} catch (Exception e) {
				// Catches every failure in the steps above, including a null mService or malformed
				// JSON. Any preferences already written stay written, and the wait screen is still
				// hidden below.
				Log.e(TAG, "",e);
				
				// nova mensagem traduzida para o usuario
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_unhandled_exception) + " - " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			
			setWaitScreen(false);
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Handles every purchase and subscription flow started by compraItem and assinarItem.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) return;
	
			if (result.isFailure()){
				complain("Error purchasing: " + result);
				setWaitScreen(false);
				return;
			}

			// verifyDeveloperPayload returns true for any non-null purchase, so this branch only
			// matters if that method changes.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				setWaitScreen(false);
				return;
			}
			
			// Only SKU_PREMIUM is recorded here as the string "true" and then consumed. Any other
			// id returns without touching preferences or the wait screen.
			if (purchase.getSku().equals(SKU_PREMIUM)) {
				/**
				 * registrando que o usuario é premium
				 */
				Preferencias.gravaPreferencias(getApplicationContext(), Constantes.PREF_IS_USER_PACOTE_COMPARTILHAR, "true");
				
				// consumo essa compra
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	   // Hides the wait screen whether or not the consumption succeeded; a failure only adds an
	   // error dialog.
	   public void onConsumeFinished(Purchase purchase, IabResult result) {
	      if (mHelper == null) return;

	      if (!result.isSuccess()) {
	         complain("Error while consuming: " + result);
	      }
	      setWaitScreen(false);
	   }
	};
	/***cria a conneção com o serviço de compra*/
	static ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the shared stub so onDestroy skips unbindService once the service has gone.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			// Wraps the raw binder in the AIDL interface used by the getSkuDetails calls.
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	/** Verify the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// Reads the payload without checking it and accepts every purchase.
		p.getDeveloperPayload();
		return true;
	}


	@Override
	public void onDestroy() {
		// Disposes of the helper and nulls it, so any listener that fires later returns at its own
		// null check. The service is unbound only while mService is set.
		super.onDestroy();

		if (mService != null) {
			unbindService(mServiceConn);
		}
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		
		// Closes the database instance if one is open, using this activity as the context.
		ManipulaBD manipulaBD = new ManipulaBD(this);
		if(manipulaBD.getDatabaseInstance() != null){
			manipulaBD.getDatabaseInstance().close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After onDestroy there is no helper to route the result to, so it is dropped.
		if (mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Logs the message and then shows it to the user in a dialog.
	 */
	void complain(String message) {
		Log.e(TAG, "**** Error: " + message);
		alert("Error: " + message);
	}
	
	void alert(String message) {
		try {
			// Builds the dialog on the stored context rather than on this instance. If that fails,
			// a generic toast is shown instead.
			AlertDialog.Builder bld = new AlertDialog.Builder(this.context);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			bld.create().show();
		} catch (Exception e) {
			Log.e(TAG, "",e);
			
			// nova mensagem traduzida para o usuario
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_unhandled_exception), Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * findViewById returns null when the wait view is not in a layout, and the resulting
	 * NullPointerException is swallowed.
	 */
	void setWaitScreen(boolean set) {
		try {
			findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
		} catch (NullPointerException e) {
			//menu nao inicializado
		}
	}

	
	/**
	 * flagEndAsync resets the helper's in-progress state so that a new flow can start even if an
	 * earlier async operation never finished.
	 */
	public void compraItem(String produto) throws Exception{		
		if (mHelper != null) mHelper.flagEndAsync();

		mHelper.launchPurchaseFlow(this.activity, produto, RC_REQUEST,
                mPurchaseFinishedListener, payload);
	}
	
	
	/**
	 * Same as compraItem but launches a subscription flow, and results arrive at the same
	 * listener.
	 */
	public void assinarItem(String sku) throws Exception{		
		if (mHelper != null) mHelper.flagEndAsync();

		mHelper.launchSubscriptionPurchaseFlow(this.activity, sku, RC_REQUEST,
                mPurchaseFinishedListener, payload);
	}
	
	
	/**
	 * Returns true as soon as the background task is started. The outcome of the cancellation is
	 * reported later by a toast, not by this return value.
	 */
	public boolean cancelarAssinatura() throws Exception{		
		if (mHelper != null) mHelper.flagEndAsync();
		
		//se possui o suporte do Google Play
        if (mHelper.subscriptionsSupported()) {
        	new CancelaAssinaturaAsyncTask().execute();
			
        	return true;
        } else {
        	return false;
        }
	}
	
	class CancelaAssinaturaAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * Holds the last failure from doInBackground; nothing in the task reads it.
		 */
		private Exception exception;

		protected String doInBackground(String... params) {
	        try {
			    ArrayList<String> items_id = new ArrayList<String>();
			    items_id.add(SKU_PREMIUM);
			    items_id.add(SKU_PREMIUM_GRAFICO_MOB);
			    items_id.add(SKU_PREMIUM_PROMOCAO);
			    items_id.add(SKU_PREMIUM_ASSINATURA_ANUAL);
			    items_id.add(SKU_PREMIUM_ASSINATURA_SEMESTRAL);

			    Bundle querySkus = new Bundle();
			    querySkus.putStringArrayList("ITEM_ID_LIST", items_id);

			    //get Details...
			    Bundle details = mService.getSkuDetails(3, "com.artefatoscs.billings", "subs", querySkus);
				
			    // With a non-zero code the loop is skipped and the task still returns "SUCESSO".
			    int response = details.getInt("RESPONSE_CODE");
			    if (response == 0) {
			       ArrayList<String> responseList = details.getStringArrayList("DETAILS_LIST");

			       for (String thisResponse : responseList) {
			          JSONObject object = new JSONObject(thisResponse);
			          // The URL is built from each entry's skuDetailsToken and productId, so one
			          // POST is sent per id that getSkuDetails returns.
			          String token         = object.getString("skuDetailsToken");
			          String productId     = object.getString("productId");
			          
			            DefaultHttpClient client = new DefaultHttpClient();
			            HttpPost post = new HttpPost("https://androidpublisher.googleapis.com/androidpublisher/v3/applications/com.artefatoscs.billings/purchases/subscriptions/" + productId + "/tokens/" + token + ":cancel");
		            	post.setHeader("Accept", "application/json");
			            post.setHeader("Content-type", "application/json");

			            ResponseHandler<String> responseHandler = new BasicResponseHandler();  
			            // BasicResponseHandler throws on an HTTP status of 300 or above. That ends
			            // the loop with "ERRO", leaving flags already cleared for earlier entries
			            // cleared.
			            client.execute(post, responseHandler);
			            
			            // A flag is cleared, by writing an empty string, only after its POST
			            // returned without error, and only for the annual and semestral ids.
			            if(productId.equals(SKU_PREMIUM_ASSINATURA_ANUAL)) {
			            	Preferencias.gravaPreferencias(context, Constantes.PREF_IS_USER_PACOTE_ANUAL, "");
			            } else if(productId.equals(SKU_PREMIUM_ASSINATURA_SEMESTRAL)) {
			            	Preferencias.gravaPreferencias(context, Constantes.PREF_IS_USER_PACOTE_SEMESTRAL, "");
			            }
			       }
			    }
			    
				// Reached after every entry has been posted, or at once when the response code was
				// not 0.
				return "SUCESSO";
			}catch(UnknownHostException e){
				//indicando erro de conexao...
				return "SEM_CONEXAO";
			} catch (Exception e) {
				this.exception = e;
				Log.e(TAG, "",e);
				
				return "ERRO";
			}
	    }

	    protected void onPostExecute(String result) {
	    	try {
				// Maps each result string from doInBackground to its own toast: no connection,
				// success or generic error.
				if(result != null && result.equals("SEM_CONEXAO")){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_backup_servidor_falha_sem_internet), Toast.LENGTH_SHORT).show();
				}else if(result.equals("SUCESSO")){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_cancelamento_sucesso), Toast.LENGTH_LONG).show();
				}else if(result.equals("ERRO")){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_unhandled_exception), Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
				Log.e(TAG, "",e);
				
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_unhandled_exception) + e.getMessage() , Toast.LENGTH_SHORT).show();
			}
	    }
	}
	
	public class AtualizaVipTask extends AsyncTask<String, Void, String> {

        /**
         * params[0] is the status summary and params[1] is the email, as passed by the inventory
         * listener.
         */
        protected String doInBackground(String... params) {
            try {
                DefaultHttpClient client = new DefaultHttpClient();

                // Only the first two elements of the split email are used, each as its own URL
                // path segment.
                String[] itens = PegaEmailAndroid.quebraEmailSemArroba(params[1]);
                
                // "|" becomes "-", e.g. "PREMIUM|NOT_PREMIUM_GRAFICOMOB" gives the path segment
                // "PREMIUM-NOT_PREMIUM_GRAFICOMOB".
                HttpGet get = new HttpGet(Constantes.JSON_ATUALIZA_VIP + "/" + params[0].replaceAll("\\|", "-") + "/" + itens[0] + "/" + itens[1]);
           	 	get.setHeader("Accept", "application/json");
	            get.setHeader("Content-type", "application/json");

                ResponseHandler<String> responseHandler = new BasicResponseHandler();  
                // Returns the response body; a status of 300 or above throws and is logged below.
                return client.execute(get, responseHandler);
           	
            }catch(UnknownHostException e){
				//indicando erro de conexao...
				return "SEM_CONEXAO";
			}catch (Exception e) {
        		Log.e(TAG, "",e);
        	}
            // Any failure other than an unknown host is logged and gives null.
            return null;
        }

        /**
         * The result is ignored, so a failed report is only visible in the log.
         */
        protected void onPostExecute(String result) {
        }
    }

}
