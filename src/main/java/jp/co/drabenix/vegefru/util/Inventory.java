package jp.co.drabenix.vegefru.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store reports as owned and not yet consumed, each with a valid signature.
 */
public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();
	
	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}
	
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
