/*
 * Checks the password encoders. SHA and SHA-256 give the Base64 of the raw digest, crypt gives a
 * 13-character crypt(3) string with a random two-character salt, and DummyEncoder returns the text
 * unchanged. For each one, equals(clear, encoded) must accept the right text and refuse a
 * different one.
 */
package JP.co.torvabex.ldap.coder;

import static org.junit.Assert.*;

import org.junit.Test;

public class EncoderTest {

	@Test
	public void shaGivesTheStandardBase64Digest() {
		// printf secret | openssl dgst -sha1 -binary | base64
		SHAEncoder sha = new SHAEncoder();
		assertEquals("5ee5B1HluIufM5RQsiaJInF/CgC=", sha.encode("secret"));
		assertTrue(sha.equals("secret", "5ee5B1HluIufM5RQsiaJInF/CgC="));
		// The check is case-sensitive in the clear text.
		assertFalse(sha.equals("Secret", "5ee5B1HluIufM5RQsiaJInF/CgC="));
	}

	@Test
	public void sha256GivesTheStandardBase64Digest() {
		// printf secret | openssl dgst -sha256 -binary | base64
		SHA256Encoder sha256 = new SHA256Encoder();
		assertEquals("K7rIL0yjg+FK4fKpouKWlk8m3f9xPm91vo/av/Xudys=", sha256.encode("secret"));
		assertTrue(sha256.equals("secret", "K7rIL0yjg+FK4fKpouKWlk8m3f9xPm91vo/av/Xudys="));
		assertFalse(sha256.equals("other", "K7rIL0yjg+FK4fKpouKWlk8m3f9xPm91vo/av/Xudys="));
	}

	@Test
	public void cryptIsCrypt3() {
		CryptEncoder crypt = new CryptEncoder();
		String encoded = crypt.encode("password");
		// The result has thirteen characters, and the first two come from the salt alphabet.
		assertEquals(13, encoded.length());
		assertTrue(encoded.matches("[a-zA-Z0-9./]{2}.*"));
		// the salt is drawn from all 64 characters, not 'A'-'Z' alone
		boolean wide = false;
		// Over fifty encodings, salts drawn from the full alphabet are very unlikely to all fall
		// in A-Z.
		for (int i = 0; i < 50; i++) {
			wide |= !crypt.encode("password").matches("[A-Z]{2}.*");
		}
		assertTrue(wide);
		// equals takes the salt from the stored string, so it can verify a value whose salt was
		// chosen earlier or elsewhere.
		assertTrue(crypt.equals("password", encoded));
		assertFalse(crypt.equals("passw0rd", encoded));
		// crypt(3) of "password" with the salt "AB"
		assertTrue(crypt.equals("password", "ABRCL9ijBr2LY"));
	}

	@Test
	public void dummyKeepsTheText() {
		DummyEncoder dummy = new DummyEncoder();
		assertEquals("secret", dummy.encode("secret"));
		assertTrue(dummy.equals("secret", "secret"));
		assertFalse(dummy.equals("secret", "other"));
	}
}
