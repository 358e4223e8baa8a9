/*
 * Holds a process-wide table that maps SKU ids to unlocked flags and answers purchase checks from
 * it. A static initializer fills the table once, when the class is first used. It picks one of
 * three fixed sets based on CommonUtils.adsFreeMode and CommonUtils.isGooglePaymentEnabled, and
 * changing those flags afterwards does not refill the table. Both maps are public and mutable, so
 * other code can overwrite statuses or add prices, and every reader sees the same shared state.
 */
package com.brarilor.mobile.mathforkids.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class which helps to operate with SKUs.
 * Provides purchase status for various SKUs.
 */
public class SkuUtils {
	
	//Product price strings should be mapped to the product IDs via this map
	public static Map<String, String> purchasePrices = new HashMap<String, String>();
	
	//Hashmap, which defines the status of the purchase
	//Default status is false - not purchased
	public static Map<String,Boolean> purchaseStatuses = new HashMap<String, Boolean>();
	
	/**
	 * Each id below is a key in purchaseStatuses, and every branch of the static block puts all
	 * thirteen of them.
	 */
	public static final String PRO_SINGLE_DIGITS_1_3 = "pro_single_digits_1_3";
	public static final String PRO_SINGLE_DIGITS_4_6 = "pro_single_digits_4_6";
	public static final String PRO_SINGLE_DIGITS_7_9 = "pro_single_digits_7_9";
	public static final String PRO_SINGLE_DIGITS_1_9 = "pro_single_digits_1_9";
	public static final String PRO_SINGLE_DIGITS_ADD = "pro_single_digits_add";
	public static final String PRO_SINGLE_DIGITS_SUB = "pro_single_digits_sub";
	public static final String PRO_SINGLE_DIGITS_COM = "pro_single_digits_com";
	public static final String PRO_SINGLE_DIGITS_ZERO = "pro_single_digits_zero";
	public static final String PRO_DIGITS_10_20 = "pro_digits_10_20";
	public static final String PRO_SINGLE_DIGITS = "pro_single_digits";
	public static final String PRO_LIFETIME = "pro_full";
	public static final String PRO_LIFETIME_FREE = "pro_free";
	public static final String PRO_LIFETIME_SALE = "pro_full_sale";
	
	static {		
		
		// Ads-free mode is checked first: only the 1_3 and 10_20 SKUs start unlocked, and all
		// others start locked.
		if(CommonUtils.adsFreeMode) {
			purchaseStatuses.put(PRO_SINGLE_DIGITS_1_3,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_4_6,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_7_9,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_1_9,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_ADD,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_SUB,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_COM,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_ZERO,false);
			purchaseStatuses.put(PRO_DIGITS_10_20,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS,false);
			purchaseStatuses.put(PRO_LIFETIME,false);
			purchaseStatuses.put(PRO_LIFETIME_FREE,false);
			purchaseStatuses.put(PRO_LIFETIME_SALE,false);
		}
		else if (CommonUtils.isGooglePaymentEnabled) {
			purchaseStatuses.put(PRO_SINGLE_DIGITS_1_3,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_4_6,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_7_9,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_1_9,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_ADD,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_SUB,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_COM,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_ZERO,false);
			purchaseStatuses.put(PRO_DIGITS_10_20,false);
			purchaseStatuses.put(PRO_SINGLE_DIGITS,false);
			purchaseStatuses.put(PRO_LIFETIME,false);
			purchaseStatuses.put(PRO_LIFETIME_FREE,false);
			purchaseStatuses.put(PRO_LIFETIME_SALE,false);
		} else {
			//Everything is unlocked
			purchaseStatuses.put(PRO_SINGLE_DIGITS_1_3,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_4_6,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_7_9,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_1_9,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_ADD,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_SUB,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_COM,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS_ZERO,true);
			purchaseStatuses.put(PRO_DIGITS_10_20,true);
			purchaseStatuses.put(PRO_SINGLE_DIGITS,true);
			purchaseStatuses.put(PRO_LIFETIME,true);
			purchaseStatuses.put(PRO_LIFETIME_FREE,true);
			purchaseStatuses.put(PRO_LIFETIME_SALE,true);
		}
	}

    /**
	 * Returns true if the purchase with given id was successfully purchased.
	 */
	public static boolean isPurchased(String purchaseId) {
		// A SKU missing from the table counts as not purchased, so an unknown id returns false
		// instead of failing when the null is unboxed.
		Boolean status = purchaseStatuses.get(purchaseId);
		if(status == null) {
			return false;
		}

		return status;
	}

	/**
	 * Returns list of all IDs for available purchases
	 */
	public static List<String> getPurchaseIds() {
		// Builds a new list from the key set, so callers can change it without touching the table;
		// the order follows the HashMap and is unspecified.
		List<String> ids = new ArrayList<String>(purchaseStatuses.keySet().size());

		ids.addAll(purchaseStatuses.keySet());

		return ids;
	}

	
}
