/*
 * Main screen that owns the billing object: it binds the Play billing service through a static
 * connection held by BillingsNoteInAppBilling, builds the billing object, hands purchase results
 * to its helper, and on destroy unbinds that same connection and disposes the helper.
 */
package com.artefatoscs.billings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingsNoteInAppBilling;

public class PrincipalActivity extends Activity {

	private BillingsNoteInAppBilling billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);

		// conecta BillingsNoteInAppBilling.mService
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Android rejects implicit service intents in bindService for apps targeting 5.0 or later,
		// so the package must be set.
		intent.setPackage("com.android.vending");
		bindService(intent, BillingsNoteInAppBilling.getmServiceConn(), Context.BIND_AUTO_CREATE);

		billing = new BillingsNoteInAppBilling(this, getPackageName(), this);
	}

	public BillingsNoteInAppBilling getBilling() {
		return billing;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(BillingsNoteInAppBilling.getmServiceConn());
		billing.getmHelper().dispose();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results the helper does not claim fall through to the default handling.
		if (!billing.getmHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
