// Stand-in for the licence manager client library's feature name/version pair (not available).
package com.macrovision.flexlm;

public class FeatureSpecifier {
	private final String name;
	private final String version;

	public FeatureSpecifier(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return name + " v" + version;
	}
}
