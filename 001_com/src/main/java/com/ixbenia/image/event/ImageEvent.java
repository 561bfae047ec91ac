package com.ixbenia.image.event;

import java.util.EventObject;

/**
 * Event that carries a bit mask of flags.  By default all flags are set.
 */
public class ImageEvent extends EventObject
{
	/**
	 * Each BASE_AND_* mask includes BASE (16), so its test passes only when bit 4 is also set. For
	 * example, 17 = 16 | 1.
	 */
	public static int BASE_AND_BIT0 = 17;
	public static int BASE_AND_BIT1 = 18;
	public static int BASE_AND_BIT2 = 20;
	public static int BASE_AND_BIT3 = 24;
	/**
	 * 26 = 16 | 8 | 2: BASE together with the bits of BASE_AND_BIT1 and BASE_AND_BIT3.
	 */
	public static int BASE_AND_BITS1_3 = 26;
	public static int BASE = 16;
	public static int BIT5 = 32;
	
	int flags;
	
	public ImageEvent(Object source)
	{
		super(source);
		// 255 sets bits 0 to 7, so every has* test on an event built this way returns true.
		flags = 255;
	}
	
	public ImageEvent(int flags, Object source)
	{
		super(source);
		this.flags = flags;
	}
	
	public boolean hasBaseAndBit0()
	{
		return (flags & BASE_AND_BIT0) == BASE_AND_BIT0;
	}
	
	public boolean hasBaseAndBit1()
	{
		return (flags & BASE_AND_BIT1) == BASE_AND_BIT1;
	}
	
	public boolean hasBaseAndBit2()
	{
		return (flags & BASE_AND_BIT2) == BASE_AND_BIT2;
	}
	
	public boolean hasBaseAndBit3()
	{
		return (flags & BASE_AND_BIT3) == BASE_AND_BIT3;
	}
	
	public boolean hasBase()
	{
		return (flags & BASE) == BASE;
	}
	
	public boolean hasBit5()
	{
		return (flags & BIT5) == BIT5;
	}
	
	public boolean hasBaseAndBits1And3()
	{
		return (flags & BASE_AND_BITS1_3) == BASE_AND_BITS1_3;
	}
}
