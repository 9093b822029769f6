package com.obverex.util;

public class CryptoHelper {

	/**
	 * The billing public key is not part of these sources; this placeholder stands where it goes.
	 */
	public static String decryptGSPCPublicKey() {
		// Returns the same constant on every call; nothing is decrypted here.
		return "YOUR_GSPC_PUBLIC_KEY";
	}
}
