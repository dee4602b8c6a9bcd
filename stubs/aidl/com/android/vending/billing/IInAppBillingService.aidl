/*
 * Stand-in: the billing service's interface (API version 3), written from the calls of
 * BillingsNoteInAppBilling and of the IabHelper stand-in; the Play Store's own file is not served.
 */
package com.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type);
	Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
	int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
