// Stand-in for an in-app billing purchase. The billing stand-in never makes one; only a test's
// own call does.
package com.obverex.common.services.billing;

public class Purchase {
	private final String sku;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String sku, int purchaseState, String developerPayload) {
		this.sku = sku;
		this.purchaseState = purchaseState;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
