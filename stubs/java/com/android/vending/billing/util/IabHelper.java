// Stand-in for the billing helper (not served): binds the billing service, queries, buys, consumes; no signature check.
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

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

public class IabHelper {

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
	final String pkg;
	IInAppBillingService service;
	ServiceConnection connection;
	boolean subscriptions;
	int requestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The key is ignored in this stub; the real IabHelper keeps it to verify each purchase's
	 * signature.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		pkg = context.getPackageName();
	}

	/**
	 * Does nothing in this stub; the real method switches debug logging on or off.
	 */
	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					int response = service.isBillingSupported(3, pkg, "inapp");
					subscriptions = service.isBillingSupported(3, pkg, "subs") == 0;
					listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful" : "Billing v3 not supported"));
				} catch (Exception e) {
					listener.onIabSetupFinished(new IabResult(-1001, "Billing service failed: " + e));
				}
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device"));
		}
	}

	public boolean subscriptionsSupported() {
		return subscriptions;
	}

	/**
	 * Empty here; in the real helper it clears the flag that stops a second asynchronous operation
	 * from starting.
	 */
	public void flagEndAsync() {
	}

	void runAsync(String operation, Callable<IabResult> work, Consumer<IabResult> done) {
		new AsyncTask<Void, Void, IabResult>() {
			protected IabResult doInBackground(Void... nothing) {
				try {
					return work.call();
				} catch (Exception e) {
					return new IabResult(-1001, operation + " failed: " + e);
				}
			}

			protected void onPostExecute(IabResult result) {
				done.accept(result);
			}
		}.execute();
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		runAsync("queryInventory", () -> {
			for (String type : subscriptions ? new String[] {"inapp", "subs"} : new String[] {"inapp"}) {
				Bundle owned = service.getPurchases(3, pkg, type, null);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != 0) return new IabResult(response, "Error refreshing inventory (" + type + ")");
				for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
					Purchase purchase = new Purchase(json);
					inventory.purchases.put(purchase.getSku(), purchase);
				}
			}
			return new IabResult(0, "Inventory refresh successful");
		}, result -> listener.onQueryInventoryFinished(result, inventory));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, payload);
	}

	/**
	 * No check that subscriptions are supported; the real helper fails with -1009 when they are
	 * not.
	 */
	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, payload);
	}

	void launchPurchaseFlow(Activity act, String sku, String type, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		try {
			Bundle buy = service.getBuyIntent(3, pkg, sku, type, payload);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != 0) throw new IllegalStateException("Unable to buy item " + sku + " (response " + response + ")");
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(-1004, "Purchase flow failed: " + e.getMessage()), null);
		}
	}

	/** false when it is not the purchase's request */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = purchaseListener;
		if (requestCode != this.requestCode || listener == null) return false;
		purchaseListener = null;
		int response = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK || response != 0) {
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_OK ? response : -1005, "Purchase not completed (response " + response + ")"), null);
			return true;
		}
		try {
			// Purchase data is accepted without checking its signature; the real helper checks it
			// and fails with -1003 when it does not match.
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(-1002, "Bad purchase data: " + e), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync("consume", () -> {
			int response = service.consumePurchase(3, pkg, purchase.getToken());
			return new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
		}, result -> listener.onConsumeFinished(purchase, result));
	}

	public void dispose() {
		if (connection != null) context.unbindService(connection);
		connection = null;
	}
}
