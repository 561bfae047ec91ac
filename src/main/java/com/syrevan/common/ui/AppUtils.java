/*
 * Static helpers for a Swing desktop application. They load icons, images and cursors from the
 * system class path and find the frame that owns a component. They also convert between arrays,
 * lists and strings, parse command-line flags, and turn exceptions into readable text. The methods
 * share no state except a buffer and stream that getStackTrace reuses. Many of them return null or
 * an empty result for null input rather than throwing.
 */
package com.syrevan.common.ui;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultTreeCellRenderer;

public class AppUtils {
	
	/**
	 * Kept only as a source of the look-and-feel's default closed-folder icon.
	 */
	private static DefaultTreeCellRenderer treeRenderer = new DefaultTreeCellRenderer();
	private static String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Reused by every getStackTrace call; these two fields must only be touched while holding that
	 * method's class lock.
	 */
	private static ByteArrayOutputStream stackTraceBuffer = new ByteArrayOutputStream();
	private static PrintStream stackTraceStream = new PrintStream(stackTraceBuffer);
	
	public static ImageIcon loadIcon(String path) {
		if (path == null) return null;
		// Looked up through the system class loader, so path is a class path resource name; a
		// missing resource yields null rather than an icon.
		URL url = ClassLoader.getSystemResource(path);
		return url == null ? null : new ImageIcon(url);		
	}
	
	public static Image loadImage(String path) {
		if (path == null) return null;
		URL url = ClassLoader.getSystemResource(path);
		// Toolkit.getImage may load the pixels lazily, so the image can still be loading when
		// returned.
		return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);		
	}
	
	public static Cursor loadCursor(String path, Point pt, String name) {
		if (path == null) { return null; }
		Image img = loadImage(path);
		// pt is the cursor's hotspot within the image; a null or unresolvable path gives null
		// instead of a cursor.
		return img == null ? null : Toolkit.getDefaultToolkit().createCustomCursor(img, pt, name);
	}
	
	public static Icon getClosedIcon() {
		return treeRenderer.getDefaultClosedIcon();
	}
	
	public static Frame getParentFrame(JComponent comp) { 
		Frame rv = null;
		if (comp != null) {
			// Inside a dialog the top-level ancestor is that dialog, so its owner is tried one
			// level up; a dialog owned by another dialog yields null.
			Container container = comp.getTopLevelAncestor();
			if (container instanceof Frame) { rv = (Frame)container; }
			else if (container instanceof Dialog) {
				container = ((Dialog)container).getOwner();
				if (container instanceof Frame) { rv = (Frame)container; }
			}
		}
		return rv;
	}
	
	public static boolean isSameFile(String path1, String path2) {
		File f1 = new File(path1);
		File f2 = new File(path2);
		// Both names are made absolute against the working directory and compared as path names
		// only; the file system is not consulted and the names are not canonicalised.
		path1 = f1.getAbsolutePath();
		path2 = f2.getAbsolutePath();
		f1 = new File(path1);
		f2 = new File(path2);
		return f1.compareTo(f2) == 0;
	}
	
	/**
	 * Appends the non-null entries to the given list in place and returns that same list; if
	 * either argument is null nothing is added and null is returned.
	 */
	public static List addNonNull(List list, Object[] items) {
		if (list == null || items == null) { return null; }
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) { list.add(items[i]); }
		}
		return list;
	}

	public static List addNonNull(List list, String[] items) {
		if (list == null || items == null) { return null; }
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) { list.add(items[i]); }
		}
		return list;
	}

	
	/**
	 * Always returns a new list; null entries are dropped, so {"a", null} gives a one-element
	 * list, and a null array gives an empty list.
	 */
	public static List stringArrayToList(String[] items) {
		List list = new ArrayList();
		
		if (items == null) { return list; }
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				list.add(items[i]);
			}
		}
		return list;		
	}
	
	public static List integerArrayToList(Integer[] items) {
		List list = new ArrayList();
		
		if (items == null) { return list; }
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				list.add(items[i]);
			}
		}
		return list;		
	}
	

	public static List objectArrayToList(Object[] items) {
		List list = new ArrayList();
		
		if (items == null) { return list; }
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				list.add(items[i]);
			}
		}
		return list;		
	}

	public static String[] listToStringArray(List list) {
		if ((list == null) || list.isEmpty()) { return new String[0]; }
		String[] items = new String[list.size()];
		
		for (int i = 0; i < items.length; i++) {
			Object val = list.get(i);
			// A null element becomes "" so the array never holds null.
			items[i] = val == null ? "" : val.toString();
		}
		return items;
	}

	public static boolean hasFlag(String[] args, String flag) {
		if (args == null || flag == null) { return false; }
		// The dash is added here, so callers pass "v" to match an argument such as " -v " after
		// trimming.
		flag = "-" + flag.trim();
		
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				if (args[i].trim().equals(flag)) { return true; }
			}
		}
		return false;
	}
	
	public static String getFlagValue(String[] args, String flag) {
		if (args == null || flag == null) { return null; }
		flag = "-" + flag.trim();
		
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				if (args[i].trim().equals(flag)) {
					// A flag that is the last argument, or is followed by another dash argument,
					// is present without a value and gives ""; null means the flag was not found
					// at all.
					if ((i >= (args.length - 1)) || args[i+1].trim().startsWith("-")) {
						return "";
					}
					// The value is returned untrimmed, unlike the flag comparison above.
					return args[i+1];
				}
			}
		}
		return null;		
	}
	
	/**
	 * For {"-o", "out.txt", "-v", "in"}, map receives o=out.txt and v="", and the returned list is
	 * ["in"]; keys lose their leading dash and a value is consumed by skipping i.
	 */
	public static List parseArgs(String[] args, Map map) {
		if (args == null || map == null) { return null; }
		List otherArgs = new ArrayList();
		
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null) {
				if (args[i].trim().startsWith("-")) {
					if (i < (args.length - 1)) {
						if (args[i+1].trim().startsWith("-")) {
							map.put(args[i].trim().substring(1), "");
						}
						else {
							map.put(args[i].trim().substring(1), args[i+1].trim());
							i++;
						}
					}
					else map.put(args[i].trim().substring(1), "");
				}
				else otherArgs.add(args[i].trim());				
			}
		}
		return otherArgs;
	}

	public static List toIntegerList(List numList) {
		if (numList == null) { return null; }
		List intList = new ArrayList();
		Iterator iter = numList.iterator();
		while (iter.hasNext()) {
			try {
				// Each element's toString is parsed, so "12" becomes 12 while "a" prints a stack
				// trace and is skipped, leaving a shorter list.
				intList.add(new Integer(Integer.parseInt(iter.next().toString())));
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				continue;
			}
		}		
		return intList;
	}

	public static List toStringList(List list) {
		if (list == null) { return null; }
		List listString = new ArrayList();
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			// Every element must be non-null, since toString is called on each.
			listString.add(iter.next().toString());
		}		
		return listString;
	}
		
	public static synchronized String getStackTrace(Exception e) {
		if (e == null) { return "null exception"; }
		// Cleared first so the result holds only this exception's trace and not text from earlier
		// calls.
		stackTraceBuffer.reset();
		e.printStackTrace(stackTraceStream);
		return stackTraceBuffer.toString();
	}
	
	public static String readStream(InputStream stream) {
		try {
			StringBuffer buf = new StringBuffer();
			int c;
			// Each byte becomes one char in the range 0–255 with no character decoding; any
			// failure while reading gives null.
			while ((c = stream.read()) != -1) { buf.append((char)c); }
			return buf.toString();
		}
		catch (Exception e) { return null; }
	}
	
	public static String getExceptionMessage(Exception e) {
		if (e == null) { return "null exception"; }
		
		String message = null;
		if (e instanceof SQLException) {
			SQLException ex = (SQLException) e;
			message = ex.getMessage();
			message += "\n(error code: " + ex.getErrorCode() + ", SQL state: " + 
				ex.getSQLState() + ")";
			// Each chained SQLException is appended after a blank line with its own error code and
			// SQL state, so the whole chain is visible in one message.
			while ((ex = ex.getNextException()) != null) {
				message += "\n\n" + ex.getMessage();
				message += "\n(error code: " + ex.getErrorCode() + ", SQL state: " + 
					ex.getSQLState() + ")";
			}
		}
		else message = e.getMessage();
		
		return message;
	}
	
	public static String getLineSeparator() { return LINE_SEPARATOR; }
}
