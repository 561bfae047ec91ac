// Stand-in for the licence manager client library's licence source (not available): it only
// remembers where the licence file is; no file or server is contacted.
package com.macrovision.flexlm;

public class LicenseSource {
	final String location;

	private LicenseSource(String location) {
		this.location = location;
	}

	/**
	 * The vendor and the third argument are unused here (callers pass null as the third); it is
	 * typed Object because nothing in the project shows what it is.
	 */
	public static LicenseSource createLicenseSource(String location, VendorInfo vendor, Object options) {
		return new LicenseSource(location);
	}
}
