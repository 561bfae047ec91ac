/*
 * Static helpers that round numbers or render them as text for export. The formatters use
 * DecimalFormat with a fixed number of decimals and map NaN, infinities and the type's MAX_VALUE
 * to fixed strings. The methods returning boxed values format to four decimals, then parse that
 * text back with the default-locale NumberFormat, returning NaN when parsing fails.
 */
package com.ixbenia.imagene.io;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;

public class NumberFormatting
	{

	/**
	 * round a double to a set number of decimals
	 *
	 * @param value
	 *            the value to round
	 * @param precision
	 *            the number of decimals to round to
	 * @return the rounded value
	 */
	public static double roundDouble( double value, int precision)
		{
		// Example: value 1.25 at precision 1 gives 12.5, which rint rounds half to even to 12,
		// returning 1.2.
		double factor = Math.pow( 10, precision);

		return Math.rint( value * factor) / factor;
		} // end roundDouble()


	public static String formatDouble( double d)
		{
		// The pattern gives exactly four decimals with no grouping and no leading zero, so 3.14159
		// prints 3.1416 and 0.5 prints .5000; the decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("####.0000");
		StringBuffer buf = new StringBuffer();
		String s = null;
		FieldPosition fp = new FieldPosition(0);
		if (Double.isNaN(d)) {
			s="NaN";
		} else if (Double.isInfinite(d)) {
			s="Infinity";
		} else {
			// MAX_VALUE prints as an empty string.
			if (d==Double.MAX_VALUE)
				return "";
			return df.format(d, buf, fp).toString();
		}
		buf.append(s);
		return buf.toString();
		} // end formatDouble()

	public static String formatFloat( float f)
		{
		// Same rules as formatDouble, but with two decimals.
		DecimalFormat df = new DecimalFormat("####.00");
		StringBuffer buf = new StringBuffer();
		String s = null;
		FieldPosition fp = new FieldPosition(0);
		if (Float.isNaN(f)) {
			s="NaN";
		} else if (Float.isInfinite(f)) {
			s="Infinity";
		} else {
			if (f==Float.MAX_VALUE)
				return "";
			return df.format(f, buf, fp).toString();
		}
		buf.append(s);
		return buf.toString();
		}

	public static Double roundDouble( double d)
		{
		// round to 4 decimals
		String s = NumberFormatting.formatDouble( d);

		Double rounded = null;
		NumberFormat nf = null;
		try
			{
			// getInstance is static, so the call runs through the null reference; MAX_VALUE
			// formats to an empty string, which fails to parse and yields NaN.
			rounded = new Double( nf.getInstance().parse( s).doubleValue());
			}
		catch( ParseException e)
			{
			rounded = new Double( Double.NaN);
			}

		return rounded;
		} // end roundDouble()

	public static Float roundToFloat( double d)
		{
		// round to 4 decimals
		String s = NumberFormatting.formatDouble( d);

		Float rounded = null;
		NumberFormat nf = null;
		try
			{
			// Parses as a double, then narrows to float after the four-decimal rounding.
			rounded = new Float((float) nf.getInstance().parse( s).doubleValue());
			}
		catch( ParseException e)
			{
			rounded = new Float(Float.NaN);
			}

		return rounded;
		} // end roundToFloat()

	public static Float roundFloat( float f)
		{
		// round to 4 decimals
		String s = NumberFormatting.formatFloatFourDecimals(  f);

		Float rounded = null;
		NumberFormat nf = null;
		try
			{
			// Same parse-back approach, starting from the float's four-decimal text.
			rounded = new Float( nf.getInstance().parse( s).floatValue());
			}
		catch( ParseException e)
			{
			rounded = new Float( Float.NaN);
			}

		return rounded;
		} // end roundFloat()

	public static String formatFloatFourDecimals( float f)
		{
		// Four-decimal variant of formatFloat, which ExportWriter uses for Float cells.
		DecimalFormat df = new DecimalFormat("####.0000");
		StringBuffer buf = new StringBuffer();
		String s = null;
		FieldPosition fp = new FieldPosition(0);
		if (Float.isNaN(f)) {
			s="NaN";
		} else if (Float.isInfinite(f)) {
			s="Infinity";
		} else {
			if (f==Float.MAX_VALUE)
				return "";
			return df.format(f, buf, fp).toString();
		}
		buf.append(s);
		return buf.toString();
		}
	}
