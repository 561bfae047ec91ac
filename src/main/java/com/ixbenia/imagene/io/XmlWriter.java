package com.ixbenia.imagene.io;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import org.apache.xerces.utils.XMLCharacterProperties;

/**
 * A is class to write a stream of XML.  It is not meant to be a generic
 * XML class, instead a lot easier to understand and code to.
 **/
public class XmlWriter implements ElementHandler {
    /**
     * Every line ends with the platform separator, so output bytes differ between systems.
     */
    private static String lineSeparator =
    System.getProperty("line.separator");

    private boolean tagOpen = false;
    private Writer out ;

    private static final char REPLACEMENT_CHAR = '_';

    /**
     * Must stay sorted for binarySearch; the static block sorts it before first use.
     */
    private static final char[] RESERVED_CHARS = {
        ' ', '\\', '\n', '(', ')', '%', '*', '|', '~', '/', '+', ',', '[', ']', ';'
    };

    static {
    	Arrays.sort(RESERVED_CHARS);
    	// Loads the Xerces character tables that isValidNameChar indexes into.
    	XMLCharacterProperties.initCharFlags();
    }

    public XmlWriter(Writer out) {
        this.out = out;
    }

    /**
    * <code>writeHeader</code> writes the necessary header attributes as
    * defined in the specification.
    */
    public void writeHeader() throws IOException {
        out.write("<?xml version='1.0' encoding='UTF-8'?>");
        out.write(lineSeparator);
        tagOpen = false;
    }

    /**
     * writes a newline
     * @throws IOException
     */
    public void flushLine() throws IOException {
    	out.write(lineSeparator);
        out.flush();
        tagOpen = false;
	}

    /**
     * Increases per open element and sets the indent of start and end tags; characters() writes
     * text without indentation.
     */
    int depth=0;
    private static final String INDENT = "  ";

    /**
    * The <code>startElement</code> method opens an element.
    *
    * If a tag has already been opened it will be "closed" by issuing a "&gt;".
    *
    * @param tag a <code>String</code> that is the element type.
    *  This <b>must not</b> be null!
    *
    */
    public void startElement(String tag) throws IOException {
        closeStartTag();
        writeIndent();
        out.write('<');
        out.write(tag);
        // The start tag stays open after this call so setAttribute can add attributes; the next
        // element, characters or end tag closes it.
        tagOpen = true;
        depth++;
    }


    /**
    * The <code>endElement</code> method closes an element.
    *
    * If its start tag is still open the element is closed as an empty tag
    * with "/>", otherwise an end tag is written.
    *
    * @param tag a <code>String</code> that is the element type.
    * @exception	IOException	if an error occurs
    */
    public void endElement(String tag) throws IOException {
        // The depth is reduced before writing, so the end tag lines up with its start tag.
        depth--;
        // An element with no content since its start tag is closed as an empty tag, <tag/>.
        if (this.tagOpen)
    		out.write("/>");
        else {
	        writeIndent();
    		out.write("</");
            out.write(tag);
            out.write('>');
        }
        out.write(lineSeparator);
        this.tagOpen = false;
    }

    private void writeIndent() throws IOException
    {
    	for (int i=0; i<depth; i++)
    		out.write(INDENT);
	}

	/**
    * <code>setAttribute</code> writes the specified attribute to the stream.
    *
    * @param name a <code>String</code> that specifies the attribute name.
    *   This <b>must not</b> be null.
    * @param value a <code>String</code> value that is the value.
    *   If null, a placeholder text is written instead.
    * @exception	IOException	if an error occurs
    */
    public void setAttribute(String name, String value) throws IOException {
        // Write code to begin writing attribute.
    	out.write(' ');
        out.write(name);
        out.write("=\"");
		// A null value is written as the NO_VALUE text, which makes it hard to tell apart from a
		// real value with the same text.
		if (value==null)
			out.write( NO_VALUE);
		else
        	out.write(escape(value));
        out.write('"'); // Write code to end writing attribute.
    }

	static final String NO_VALUE = "#No Value Set#";

    /*
     * No escaping is done.
     */
    public static String escape(String s) {
    	return s;
    }

    /**
     * Returns null when the name needs no change, so callers must treat null as "use the
     * original". Example: "a?b" gives "a_b".
     */
    public static String sanitizeName(String name)
    {
    	boolean sanitized = false;
    	char[] chars = name.toCharArray();
		for (int i=0; i<name.length(); i++)
			if (!isValidNameChar(chars[i])) {
				chars[i] = REPLACEMENT_CHAR;
				sanitized = true;
			}
		if (sanitized) return String.valueOf(chars);
		return null;
	}

    public static boolean isValidNameChar(char c)
    {
    	// Reserved characters are accepted here even though they are not name characters.
    	if (Arrays.binarySearch(RESERVED_CHARS, c) >= 0)
			return true;

		if (c > 'z') {
			// Characters above 'z' are looked up in the full character-flag table; ASCII
			// characters use the ASCII name table.
			if ((XMLCharacterProperties.fgCharFlags[c] & 4) == 0)
				return false;
		} else if (XMLCharacterProperties.fgAsciiNameChar[c] == 0) {
			return false;
		}
		return true;
    }

    private final void closeStartTag() throws IOException {
        if (tagOpen) {
            out.write('>');
            out.write(lineSeparator);
            tagOpen = false;
        }
    }

    public void characters(String s) throws IOException {
    	closeStartTag();
    	out.write(escape(s));
    }
}
