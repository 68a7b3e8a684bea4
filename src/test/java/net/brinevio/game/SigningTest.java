package net.brinevio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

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
		for (byte[] key : new byte[][] { "device-id".getBytes("UTF-8"), new byte[100] }) {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] expected = mac.doFinal(data);
			Hmac hmac = new Hmac(new Sha1(), key);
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

		verifier.updateAll("other reply".getBytes("UTF-8"));
		assertFalse(verifier.verify(new byte[10]));
		verifier.updateAll(data);
		assertTrue(verifier.verify(sig));
	}

	@Test
	public void percentEncodingWritesTwoHexDigits() throws Exception {
		String encoded = JsonUtils.encodeUriComponent("a\nb c");
		assertEquals("a%0ab%20c", encoded);
		assertEquals("a\nb c", URLDecoder.decode(encoded, "UTF-8"));
	}
}
