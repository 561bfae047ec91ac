package com.syrevan.util;

/**
 * A dotted version number such as "9.1.2.345", compared part by part as whole numbers, so "9.10"
 * is newer than "9.2". Missing parts count as 0, so "9.2" is the same as "9.2.0".
 */
public class Version {

	private final int[] parts;

	private Version(int[] parts) {
		this.parts = parts;
	}

	/**
	 * Reads the leading digits of each dot-separated part; a part without digits counts as 0.
	 */
	public static Version parse(String text) {
		// split drops trailing empty pieces, so "9.2." reads as 9.2.
		String[] pieces = text.trim().split("\\.");
		int[] parts = new int[pieces.length];
		for (int i = 0; i < pieces.length; i++) {
			int end = 0;
			while (end < pieces[i].length() && Character.isDigit(pieces[i].charAt(end)))
				end++;
			// "2rc1" reads as 2 and "rc" as 0. A digit run too long for an int makes parseInt
			// throw NumberFormatException.
			parts[i] = (end == 0) ? 0 : Integer.parseInt(pieces[i].substring(0, end));
		}
		return new Version(parts);
	}

	private int part(int i) {
		return (i < parts.length) ? parts[i] : 0;
	}

	private int compareTo(Version other) {
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			if (part(i) != other.part(i))
				return (part(i) < other.part(i)) ? -1 : 1;
		}
		return 0;
	}

	public boolean isSameAs(Version other) {
		return compareTo(other) == 0;
	}

	public boolean isNewerThan(Version other) {
		return compareTo(other) > 0;
	}

	/**
	 * Prints the parts as parsed, so "9.2.0" prints as 9.2.0 even though it equals 9.2, and "09"
	 * prints as 9.
	 */
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < parts.length; i++)
			text.append(i == 0 ? "" : ".").append(parts[i]);
		return text.toString();
	}
}
