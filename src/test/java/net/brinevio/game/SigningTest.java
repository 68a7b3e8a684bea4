/*
 * Checks the game's Hmac over Sha1, its RsaSigner, its percent encoding, its Base64 and its UTF-8
 * decoding against the JDK's own results, including input taken from inside larger arrays. Further
 * checks cover HttpRequest bodies and URLs, ObjectMap's capped load factor, optString defaults and
 * JsonUtils hit areas.
 */
package net.brinevio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigningTest {

	@Test
	public void hmacMatchesTheJdkForShortAndLongKeysAndRestartsAfterEachSignature() throws Exception {
		byte[] data = "{\"udid\":\"abc\",\"nonce\":\"1f\"}".getBytes("UTF-8");
		// A 100-byte key is longer than SHA-1's 64-byte block, so HMAC must hash the key first,
		// while the short key is padded instead, and both paths are checked.
		for (byte[] key : new byte[][] { "device-id".getBytes("UTF-8"), new byte[100] }) {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] expected = mac.doFinal(data);
			Hmac hmac = new Hmac(new Sha1(), key);
			// The second round signs the same data again and must give the same result, so sign
			// has to leave the Hmac ready for a new message.
			for (int round = 0; round < 2; round++) {
				hmac.updateAll(data);
				assertArrayEquals(expected, hmac.sign());
			}
		}
	}

	@Test
	public void rsaVerifyIsNotSpoiledByAnEarlierSignatureOfTheWrongLength() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		RsaSigner verifier = new RsaSigner(new Sha1(), new RsaKey(pub.getModulus(), pub.getPublicExponent()), null);
		byte[] data = "reply".getBytes("UTF-8");
		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initSign(pair.getPrivate());
		jdk.update(data);
		byte[] sig = jdk.sign();

		// A 10-byte signature, far shorter than the 128 bytes of a 1024-bit key, must be refused
		// and must also discard "other reply", or the next verify would hash both messages
		// together.
		verifier.updateAll("other reply".getBytes("UTF-8"));
		assertFalse(verifier.verify(new byte[10]));
		verifier.updateAll(data);
		assertTrue(verifier.verify(sig));
	}

	@Test
	public void percentEncodingWritesTwoHexDigits() throws Exception {
		String encoded = JsonUtils.encodeUriComponent("a\nb c");
		// The line feed becomes "%0a", with two lowercase hex digits, and the space becomes "%20".
		assertEquals("a%0ab%20c", encoded);
		assertEquals("a\nb c", URLDecoder.decode(encoded, "UTF-8"));
	}

	@Test
	public void hmacBase64AndUtf8WorkAtTheGivenOffsets() throws Exception {
		byte[] data = "{\"nonce\":\"1f\"}".getBytes("UTF-8");
		byte[] framed = new byte[data.length + 5];
		// The data sits at offset 3 with two spare bytes after it, so only the given range may be
		// hashed.
		System.arraycopy(data, 0, framed, 3, data.length);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("device-id".getBytes("UTF-8"), "HmacSHA1"));
		Hmac hmac = new Hmac(new Sha1(), "device-id".getBytes("UTF-8"));
		hmac.update(framed, 3, data.length);
		byte[] out = new byte[30];
		// The 20-byte SHA-1 HMAC must land at 7 through 26, and out[0] staying 0 shows that
		// nothing was written before the offset.
		hmac.writeSignature(out, 7);
		assertArrayEquals(mac.doFinal(data), Arrays.copyOfRange(out, 7, 27));
		assertEquals(0, out[0]);

		// The expected text uses the URL-safe alphabet without padding.
		assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(data), GraphicsUtil.encodeBase64(framed, 3, data.length));
		byte[] text = "--t\u00e9l\u00e9--".getBytes(StandardCharsets.UTF_8);
		// Offset 2 and length minus 4 skip the two dashes at each end, and each é takes two bytes
		// in UTF-8.
		assertEquals("t\u00e9l\u00e9", JsonUtils.decodeUtf8(text, 2, text.length - 4));
	}

	@Test
	public void requestsAndMapsKeepEveryPairDefaultAndHeight() throws Exception {
		String[] pairs = { "a", "1", "b", "x y" };
		// With 2 the pairs go into the body, and with 0 they are appended to the path after "?",
		// with the space becoming "+" in both.
		assertEquals("a=1&b=x+y", new String(HttpRequest.create(2, "/u", pairs, 2).getBody(), "UTF-8"));
		assertEquals("/u?a=1&b=x+y", HttpRequest.create(0, "/u", pairs, 2).getUrl());

		// a load factor above 80 is capped, so the table has more slots than the capacity's 16 keys
		ObjectMap map = new ObjectMap(16, 200);
		assertTrue(map.tableSize > 16);
		map.put("k", "v");
		assertEquals("v", JsonUtils.optString(map, "k", null));
		assertEquals("none", JsonUtils.optString(map, "absent", "none"));
		assertNull(JsonUtils.optString(map, "absent", null));

		JsonUtils hits = new JsonUtils(11);
		hits.add(3, 0, 0, 100, 20);
		// The point 50,10 finds the id 3 given to add, while 50,40 finds nothing and returns -1.
		assertEquals(3, hits.indexAt(50, 10));
		assertEquals(-1, hits.indexAt(50, 40));
	}
}
