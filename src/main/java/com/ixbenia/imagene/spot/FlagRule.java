package com.ixbenia.imagene.spot;

/**
 * Computes the values of a particular kind of quality flag.
 *
 */
public interface FlagRule {

	/** The integer value for a spot where the flag is unset.*/ 
	int FLAG_CLEAR = 0;
	
	/** The integer value for a spot where the flag is set.*/
	int FLAG_SET = 1;
	
	/** The integer value for a spot where the value of the flag is unknown.*/
	int FLAG_UNKNOWN = -1;
	
	/** The integer value for a spot where the value of the flag is invalid or
	 * the flag cannot be properly evaluated.*/
	int FLAG_INVALID = -2;
	
	/**
	 * Computes the flag values for the given context.
	 * 
	 * @return the flag values.
	 */
	public int [] computeFlags(FlagContext context);
	
	
	/**
	 * Whether this rule's flags should be computed at all.
	 */
	public boolean isEnabled();
}
