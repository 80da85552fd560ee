package com.android.vending.billing;

/** Tests only: makes the billing stand-in answer paid, or unpaid again. */
public final class PaidBilling {

	public static void set(boolean paid) {
		InAppBilling.paid = paid;
	}
}
