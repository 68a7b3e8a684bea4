/*
 * parsePurchases returns orders only when the signature verifies, the JSON parses and its nonce is
 * one that generateNonce handed out. The nonce is then removed, so the same signed data is not
 * accepted twice. A missing or non-numeric nonce or purchaseTime, or an order of the wrong type,
 * throws inside the try and gives null for the whole batch.
 */
package net.brinevio.billing;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import net.brinevio.game.JsonUtils;
import net.brinevio.game.ObjectList;
import net.brinevio.game.ObjectMap;

/**
 * Checks the Market's signed purchase data (SHA1withRSA with the app's public key, and a nonce this
 * app asked for) and parses its orders.
 */
final class Security {

	/** The app's Market public key, base64 X.509. None is held here, so no signed data passes. */
	private static final String PUBLIC_KEY = "";

	private static final SecureRandom random = new SecureRandom();
	/**
	 * Holds each nonce from generateNonce until parsePurchases consumes it or removeNonce is
	 * called.
	 */
	private static final HashSet knownNonces = new HashSet();

	static long generateNonce() {
		long nonce = random.nextLong();
		knownNonces.add(Long.valueOf(nonce));
		return nonce;
	}

	static void removeNonce(long nonce) {
		knownNonces.remove(Long.valueOf(nonce));
	}

	/** Returns the orders, or null when the signature, the nonce or the data is not valid. */
	static ArrayList parsePurchases(String signedData, String signature) {
		if (signedData == null || !verify(signedData, signature)) {
			return null;
		}
		ObjectMap json = JsonUtils.parseObject(signedData);
		if (json == null) {
			return null;
		}
		ArrayList purchases = new ArrayList();
		try {
			long nonce = Long.parseLong(JsonUtils.optString(json, "nonce", null));
			if (!knownNonces.contains(Long.valueOf(nonce))) {
				return null;
			}
			ObjectList orders = (ObjectList) json.get("orders");
			// A missing orders array gives an empty list, not null, and the nonce is still
			// consumed.
			for (int i = 0; orders != null && i < orders.getSize(); i++) {
				ObjectMap order = (ObjectMap) orders.get(i);
				PurchaseInfo pi = new PurchaseInfo();
				pi.notificationId = JsonUtils.optString(order, "notificationId", null);
				pi.orderId = JsonUtils.optString(order, "orderId", null);
				pi.productId = JsonUtils.optString(order, "productId", null);
				pi.purchaseTime = Long.parseLong(JsonUtils.optString(order, "purchaseTime", null));
				pi.purchaseState = PurchaseState.fromIndex(JsonUtils.optInt(order, "purchaseState", -1));
				// Re-serialised from the parsed map by JsonUtils.toJson, not cut out of
				// signedData.
				pi.purchaseData = JsonUtils.toJson(order);
				purchases.add(pi);
			}
			// Reached only when every order has parsed, so a batch that fails leaves its nonce for
			// another attempt.
			removeNonce(nonce);
		} catch (Exception e) {
			return null;
		}
		return purchases;
	}

	private static boolean verify(String signedData, String signature) {
		if (PUBLIC_KEY.length() == 0 || signature == null) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
			// The key is decoded and rebuilt on each call; a malformed key or signature ends in
			// the catch and counts as unverified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// Verifies the UTF-8 bytes of signedData, so the string must be passed exactly as it
			// was signed.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
