// Stand-in for the licence manager client library's vendor public key (not available): holds
// the key given as a hex string. Nothing verifies signatures with it.
package com.macrovision.flexlm.misc;

import java.security.PublicKey;

public class FlexlmPublicKey implements PublicKey {
	private static final long serialVersionUID = 1L;

	private final byte[] encoded;

	public FlexlmPublicKey(String vendorName, String hexKey) {
		int n = hexKey.length() / 2;
		encoded = new byte[n];
		for (int i = 0; i < n; i++) {
			encoded[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
		}
	}

	@Override
	public String getAlgorithm() {
		return "vendor";
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public byte[] getEncoded() {
		return encoded.clone();
	}
}
