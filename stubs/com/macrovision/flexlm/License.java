// Stand-in for the licence manager client library (not available); every checkout is refused.
// A License can be created, but checkout always throws FlexlmException, so getCount stays 0.
package com.macrovision.flexlm;

public class License {
	public static final String REFUSED =
			"No license server available (stand-in: every checkout is refused)";

	private final FeatureSpecifier feature;
	private final LicenseSource source;
	private int count = 0;

	public License(FeatureSpecifier feature, LicenseSource source) {
		this.feature = feature;
		this.source = source;
	}

	/** Always refused. */
	public void checkout(int count) throws FlexlmException {
		throw new FlexlmException(REFUSED + ": cannot check out " + feature
				+ (source != null && source.location != null ? " from " + source.location : ""));
	}

	/** Nothing can have been checked out, so this only fails. */
	public void checkin() throws FlexlmException {
		if (count <= 0) {
			throw new FlexlmException("Cannot check in " + feature + ": it is not checked out");
		}
		count = 0;
	}

	/** Number of licences held for this feature; always 0 here. */
	public int getCount() {
		return count;
	}

	public FeatureSpecifier getFeature() {
		return feature;
	}
}
