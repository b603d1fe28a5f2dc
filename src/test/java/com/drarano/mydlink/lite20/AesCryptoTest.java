package com.drarano.mydlink.lite20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {

	@Test
	public void encryptedArgumentsDecryptWithTheSameKey() throws Exception {
		String args = "parent@home.example;secret;DCS-825L";
		String sealed = AesCrypto.encrypt("test-key-123", args);
		assertEquals(args, AesCrypto.decrypt("test-key-123", sealed));
		assertNotEquals(sealed, AesCrypto.encrypt("other-key-456", args));
	}
}
