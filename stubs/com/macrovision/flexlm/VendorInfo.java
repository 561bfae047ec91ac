// Stand-in for the licence manager client library's vendor description (not available):
// a subclass supplies the vendor name, keys and seeds. Nothing here checks them, because the
// licence server stand-in refuses every checkout anyway.
package com.macrovision.flexlm;

import java.security.PublicKey;

public abstract class VendorInfo {

	protected VendorInfo() {
	}

	public abstract String getVendorName();

	/** Public key for the given strength id, or null if there is none. */
	public abstract PublicKey getPublicKey(int id);

	public abstract int[] getEncryptionSeeds();

	public abstract int[] getVendorKeys();

	public abstract int[] getCroKeys();

	public abstract int getDefaultStrength();
}
