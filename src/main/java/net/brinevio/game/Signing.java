/*
 * Signs outgoing request bodies and checks signed replies. init must run first: it seeds the nonce
 * source, keys an HMAC with the device id and loads an RSA public key. sign puts a fresh nonce
 * into the params, scrambles their UTF-8 JSON with xorKeystream and sends "payload.mac" in base64.
 * verify checks the RSA signature over the reply payload, unscrambles it and accepts it only if
 * its nonce matches the request's.
 */
package net.brinevio.game;

import java.math.BigInteger;

import mojo.Platform;
import mojo.TextBuilder;

public final class Signing {
	private static Signer signer, verifier;
	private static SeededRandom nonceSource;
	private static final String[] envelopeParts = new String[4];
	
	public static void init() {
		nonceSource = new SeededRandom(Platform.currentTimeMillis());

		Sha1 digest = new Sha1();
		String id = Platform.getDeviceId();
		// Each char keeps only its low 8 bits, so the key has one byte per char of the id.
		byte[] key = new byte[id.length()];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte)(id.charAt(i) & 255);
		}
		
		signer = new Hmac(digest, key);
		Sha1 digest0 = new Sha1();
		// modulus and exponent, separated by a dot
		String modexp = System.getProperty("brinevio.server.key", "AIxflYD87TkWMM3LSqjFzKBU0LabPut1MNZWSSVtstNfoUJeB6S1U4aXPwW9oaCDe-xCr_gyMuYzJcLjnz8qfY8.AQAB");
		// Splits at the first dot; BigInteger reads each base64-decoded half as a signed
		// big-endian number.
		int dp = modexp.indexOf('.');
		String mod = modexp.substring(0, dp);
		String exp = modexp.substring(dp + 1);
		BigInteger modulus = new BigInteger(GraphicsUtil.decodeBase64(mod));
		BigInteger exponent = new BigInteger(GraphicsUtil.decodeBase64(exp));
		RsaKey publicKey = new RsaKey(modulus, exponent);
		verifier = new RsaSigner(digest0, publicKey, null);
	}
	
	// scrambles the data in place with a multiply-with-carry keystream; applying it twice restores it
	private static void xorKeystream(int seed, byte[] data) {
		int p0 = 0;
		int a = 29943;
		int b = 15285;
		
		int blocks = data.length;
		// Each step XORs four bytes, low byte first, from (a<<16)+b, then advances a and b by
		// multiply-with-carry: low 16 bits times a constant plus the old high 16 bits. A 6-byte
		// array uses one full word, then the first two bytes of the next.
		for (int i = 0; i < blocks / 4; i++) {
			int n0 = (a << 16) + b;
			data[p0++] ^= (byte)(n0 >> 0);
			data[p0++] ^= (byte)(n0 >> 8);
			data[p0++] ^= (byte)(n0 >> 16);
			data[p0++] ^= (byte)(n0 >> 24);

			a = 36969 * (a & 0xFFFF) + ((a >> 16) & 0xFFFF);
			b = 18000 * (b & 0xFFFF) + ((b >> 16) & 0xFFFF);
		}
		int remainder = blocks & 3;
		int n0 = (a << 16) + b;
		for (int i = 0; i < remainder; i++) {
			data[p0++] ^= (byte)(n0 >> (8 * i));
		}
	}
	
	public static HttpRequest sign(int method, String relativeUrl, ObjectMap params) {
		// Mutates the caller's map; verify later reads this nonce back from the same map.
		params.put("nonce", Long.toHexString(nonceSource.nextLong()));
		String json = JsonUtils.toJson(params);
		byte[] bytes = JsonUtils.toUtf8Bytes(json);

		xorKeystream(0x74F73BB5, bytes);
		byte[] prefix = bytes;
		Signer signer = Signing.signer;
		// The MAC covers the scrambled bytes, which are sent unchanged as the first part.
		signer.updateAll(bytes);
		byte[] checksum = signer.sign();
		TextBuilder out = new TextBuilder();
		out.append(GraphicsUtil.encodeBase64(prefix, 0, prefix.length));
		out.append('.');
		out.append(GraphicsUtil.encodeBase64(checksum, 0, checksum.length));
		String signature = out.toString();

		// Shared static array reused by every call; only slots 0 and 1 are set here.
		envelopeParts[0] = "sc";
		envelopeParts[1] = signature;
		return HttpRequest.create(method, relativeUrl, envelopeParts, 1);
	}

	public static ObjectMap verify(ObjectMap request, String data) {
		byte[] inner = null;
		ObjectMap reply = null;
		// Returns null for null data, a missing dot, a failed signature, unparsable JSON or a
		// different nonce.
		if (data!=null) {
			data=data.trim();
			Signer verifier=Signing.verifier;
			boolean valid = false;
			int dp=data.indexOf('.');
			if (dp!=-1) {
				byte[] prefix= GraphicsUtil.decodeBase64(data.substring(0, dp));
				byte[] checksum=GraphicsUtil.decodeBase64(data.substring(dp+1));
				
				Signer signer = verifier;
				signer.updateAll(prefix);
				valid=signer.verify(checksum);
				inner = valid ? prefix : null;
			}
			if (inner!=null) {
				xorKeystream(0x74F73BB5, inner);
				ObjectMap m= JsonUtils.parseObject(JsonUtils.decodeUtf8(inner, 0, inner.length));
				if (m!=null && Platform.equalsSafe(JsonUtils.optString(m, "nonce", null), request.get("nonce"))) {
					reply=m;
				}
			}
		}
		return reply;
	}

}
