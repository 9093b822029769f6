// Stand-in for the in-app billing inventory: with no store here, nothing is owned.
package com.obverex.common.services.billing;

public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
