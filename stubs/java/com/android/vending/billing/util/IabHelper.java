/*
 * Stand-in for the billing helper, which no registry serves: a small replacement written from the calls
 * of BillingsNoteInAppBilling. It binds the billing service (IInAppBillingService, API version 3),
 * reads the owned purchases, starts the buy intent for a result and consumes purchases.
 * It checks no signatures: the public key is taken as given and not used.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	final Context context;
	IInAppBillingService service;
	ServiceConnection serviceConnection;
	boolean debug, subscriptionsSupported, asyncInProgress;
	int requestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	void log(String message) {
		if (debug) Log.d("IabHelper", message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				String pkg = context.getPackageName();
				try {
					int response = service.isBillingSupported(3, pkg, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Billing v3 not supported"));
						return;
					}
					subscriptionsSupported = service.isBillingSupported(3, pkg, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
					log("Subscriptions supported: " + subscriptionsSupported);
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed: " + e));
				}
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	public boolean subscriptionsSupported() {
		return subscriptionsSupported;
	}

	void flagStartAsync(String operation) {
		if (asyncInProgress) throw new IllegalStateException(operation + " started while another billing operation runs");
		asyncInProgress = true;
	}

	public void flagEndAsync() {
		asyncInProgress = false;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("queryInventory");
		final Inventory inventory = new Inventory();
		new AsyncTask<Void, Void, IabResult>() {
			protected IabResult doInBackground(Void... nothing) {
				try {
					for (String type : subscriptionsSupported ? new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS} : new String[] {ITEM_TYPE_INAPP}) {
						Bundle owned = service.getPurchases(3, context.getPackageName(), type, null);
						int response = owned.getInt("RESPONSE_CODE");
						if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (" + type + ")");
						for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
							Purchase purchase = new Purchase(json);
							inventory.purchases.put(purchase.getSku(), purchase);
						}
					}
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
				} catch (Exception e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
			}

			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inventory);
			}
		}.execute();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, payload);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, payload);
	}

	void launchPurchaseFlow(Activity act, String sku, String type, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		if (type.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available"), null);
			return;
		}
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, type, payload);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent: " + e), null);
		}
	}

	/** Hands the buy intent's result on to the purchase listener; false when it is not the purchase's request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_OK ? response : IABHELPER_USER_CANCELLED, "Purchase not completed (response " + response + ")"), null);
			return true;
		}
		try {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data: " + e), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		new AsyncTask<Void, Void, IabResult>() {
			protected IabResult doInBackground(Void... nothing) {
				try {
					int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
					return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
				} catch (Exception e) {
					return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku() + ": " + e);
				}
			}

			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		}.execute();
	}

	public void dispose() {
		if (serviceConnection != null) context.unbindService(serviceConnection);
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}
}
