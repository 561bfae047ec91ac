package com.ixbenia.image.event;

import java.util.EventObject;

/**
 * Event that carries a bit mask of flags.  By default all flags are set.
 */
public class FlagEvent extends EventObject
{
	/**
	 * FLAG_ONE to FLAG_TEN each include FLAG_SIXTEEN (16), so their tests pass only when bit 4 is also set. For
	 * example, 17 = 16 | 1.
	 */
	public static int FLAG_ONE = 17;
	/**
	 * 18 = 16 | 2, and 20 and 24 likewise add 16 to 4 and 8.
	 */
	public static int FLAG_TWO = 18;
	public static int FLAG_FOUR = 20;
	public static int FLAG_EIGHT = 24;
	/**
	 * 26 = 16 | 8 | 2: FLAG_SIXTEEN together with the bits of FLAG_TWO and FLAG_EIGHT.
	 */
	public static int FLAG_TEN = 26;
	public static int FLAG_SIXTEEN = 16;
	/**
	 * 32 is bit 5 alone and stands apart from FLAG_SIXTEEN.
	 */
	public static int FLAG_THIRTY_TWO = 32;
	
	int flags;
	
	public FlagEvent(Object source)
	{
		super(source);
		// 255 sets bits 0 to 7, so every isFlag* test on an event built this way returns true.
		flags = 255;
	}
	
	/**
	 * flags is stored as given. No bits are added.
	 */
	public FlagEvent(int flags, Object source)
	{
		super(source);
		this.flags = flags;
	}
	
	/**
	 * Every bit of the mask must be set, not just one. isFlagOne is false for flags 1, because bit
	 * 4 is missing.
	 */
	public boolean isFlagOne()
	{
		return (flags & FLAG_ONE) == FLAG_ONE;
	}
	
	public boolean isFlagTwo()
	{
		return (flags & FLAG_TWO) == FLAG_TWO;
	}
	
	public boolean isFlagFour()
	{
		return (flags & FLAG_FOUR) == FLAG_FOUR;
	}
	
	public boolean isFlagEight()
	{
		return (flags & FLAG_EIGHT) == FLAG_EIGHT;
	}
	
	public boolean isFlagSixteen()
	{
		return (flags & FLAG_SIXTEEN) == FLAG_SIXTEEN;
	}
	
	public boolean isFlagThirtyTwo()
	{
		return (flags & FLAG_THIRTY_TWO) == FLAG_THIRTY_TWO;
	}
	
	public boolean isFlagTen()
	{
		return (flags & FLAG_TEN) == FLAG_TEN;
	}
}
