package com.ixbenia.util;

import com.syrevan.common.exception.PropertyException;

import java.io.IOException;
import java.util.Properties;

/**
 * Base class for settings that are read from and written to a Properties object, with static helpers for reading
 * typed and range-checked values.
 */
public abstract class PropertyReader {

	public PropertyReader() {

	}

	/**
	 * Creates the reader and immediately loads its values from the given properties.
	 * 
	 * @param properties
	 * @throws IOException
	 * @throws PropertyException
	 */
	public PropertyReader(Properties properties) throws IOException, PropertyException {
		this();
		// Calls the subclass's load before any field initializers of that subclass have run, so
		// load must not rely on values those initializers set; they will overwrite whatever load
		// assigned.
		load(properties);
	}

	/**
	 * Loads values from the given properties.
	 * 
	 * @param properties
	 * @throws IOException
	 * @throws PropertyException
	 */
	public abstract void load(Properties properties) throws IOException, PropertyException;

	/**
	 * Writes values to the given properties.
	 * 
	 * @param properties
	 */
	public abstract void apply(Properties properties);

	/**
	 * Returns the int value of the key, or the default when the key is absent.
	 * 
	 * @throws PropertyException if the value is not an int
	 */
	public static int getInt(Properties pObj, String key, int defaultValue) throws PropertyException {
		String valueStr = pObj.getProperty(key);
		// The default is returned without checks, so callers of the range helpers get it back
		// unchanged only if it lies in range; otherwise an absent key also throws.
		if (valueStr == null) return defaultValue;

		try {
			// Integer.parseInt does not trim, so surrounding spaces in the stored value make this
			// throw; values beyond the int range throw too.
			return Integer.parseInt(valueStr);
		} catch (NumberFormatException e) {
			throw new PropertyException("Property " + key + " is corrupted. Should be type int, found " + valueStr);
		}
	}

	/**
	 * Like {@link #getInt}, but the value must be at least atLeast.
	 */
	public static int getIntAtLeast(Properties pObj, String key, int defaultValue, int atLeast) throws PropertyException {
		int value = getInt(pObj, key, defaultValue);
		if (value >= atLeast) {
			return value;
		}
		throw new PropertyException("Property " + key + " has an illegal value.  It must be at least " + atLeast + ".  Found " + value);
	}

	/**
	 * Like {@link #getInt}, but the value must lie between atLeast and atMost, both inclusive.
	 */
	public static int getIntInRange(Properties pObj, String key, int defaultvalue, int atLeast, int atMost) throws PropertyException {
		int value = getInt(pObj, key, defaultvalue);
		// The upper bound is inclusive: with atLeast 1 and atMost 10, the value 10 is accepted and
		// 11 throws.
		if (value >= atLeast && value <= atMost) {
			return value;
		}
		throw new PropertyException("Property " + key + " has an illegal value.  It must be between " + atLeast + " and " + atMost + ".  Found " + value);
	}

	/**
	 * Like {@link #getDouble}, but the value must be at least atLeast.
	 */
	public static double getDoubleAtLeast(Properties pObj, String key, double defaultvalue, double atLeast) throws PropertyException {
		double value = getDouble(pObj, key, defaultvalue);
		if (value >= atLeast) {
			return value;
		}
		throw new PropertyException("Property " + key + " has an illegal value.  It must be at least " + atLeast + ".  Found " + value);
	}

	/**
	 * Like {@link #getDouble}, but the value must lie between atLeast and atMost, both inclusive.
	 */
	public static double getDoubleInRange(Properties pObj, String key, double defaultvalue, double atLeast, double atMost) throws PropertyException {
		double value = getDouble(pObj, key, defaultvalue);
		// NaN fails both comparisons, so a stored "NaN" is rejected by the range checks and by
		// getPositiveDouble.
		if (value >= atLeast && value <= atMost) {
			return value;
		}
		throw new PropertyException("Property " + key + " has an illegal value.  It must be between " + atLeast + " and " + atMost + ".  Found " + value);
	}

	/**
	 * Like {@link #getDouble}, but the value must be greater than zero.
	 */
	public static double getPositiveDouble(Properties pObj, String key, double defaultvalue) throws PropertyException {
		double value = getDouble(pObj, key, defaultvalue);
		if (value > 0) {
			return value;
		}
		throw new PropertyException("Property " + key + " has an illegal value.  It must be positive.  Found " + value);
	}

	/**
	 * Returns the double value of the key, or the default when the key is absent.
	 * 
	 * @throws PropertyException if the value is not a double
	 */
	public static double getDouble(Properties pObj, String key, double defaultValue) throws PropertyException {
		String valueStr = pObj.getProperty(key);
		if (valueStr == null) return defaultValue;

		try {
			// Double.parseDouble trims whitespace and also accepts "NaN" and "Infinity", so those
			// pass the type check here.
			return Double.parseDouble(valueStr);
		} catch (NumberFormatException e) {
			throw new PropertyException("Property " + key + " is corrupted. Should be type double, found " + valueStr);
		}
	}

	/**
	 * Returns the boolean value of the key, or the default when the key is absent.
	 * 
	 * @throws PropertyException if the value is neither "true" nor "false" (ignoring case)
	 */
	public static boolean getBoolean(Properties pObj, String key, boolean defaultValue) throws PropertyException {
		String valueStr = pObj.getProperty(key);
		if (valueStr == null) return defaultValue;

		// Boolean.valueOf is true only for "true" ignoring case, so "yes", "1" or a padded " true"
		// fall through and throw rather than reading as false.
		if (Boolean.valueOf(valueStr)) return true;
		// Only an exact "false", ignoring case, yields false; every other text is rejected below.
		if (valueStr.compareToIgnoreCase("False") == 0) return false;

		throw new PropertyException("Property " + key + " is corrupted. Should be type boolean, found " + valueStr);
	}

	/**
	 * Returns the value of the key, or the default when the key is absent.
	 */
	public static String getString(Properties pObj, String key, String defaultValue) {
		String valuestr = pObj.getProperty(key);
		// An empty value is returned as is; only an absent key falls back to the default.
		if (valuestr != null) return valuestr;

		return defaultValue;
	}
}
