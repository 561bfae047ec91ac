package com.ixbenia.AUTOUPDATE;

import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ProductInfoHandler is a SAX-based handler class for use in parsing XML responses returned from the update
 * servers. Element text is stored by element name; `features' elements have their content, including nested
 * markup, preserved as a string for display to the user in a GUI.
 */
public class ProductInfoHandler extends DefaultHandler {

    // Element text may arrive in several characters() calls, so it is accumulated in `text'
    // and stored when the element ends.
    private String currentElement = null;
    private java.util.Map values = new HashMap();
    private static boolean traceEnabled = false;
    private String text = "";


    public String get(String key) {
        return (String) values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String toString() {
        String result = "";
        for (Iterator iter = values.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();
            // Each entry is written as key={value} followed by a space.
            result += (key + "={" + values.get(key) + "} ");
        }
        return result;
    }

    public void startElement(
            String namespaceURI,
            String localName,
            String qName,
            Attributes atts)
            throws SAXException {
        //		NOTE: this routine is not threadsafe.
        if (traceEnabled)
            System.out.println("startElement:  namespaceURI=" + namespaceURI + " localName=" + localName + " qName=" + qName);
        // Inside a features element, nested tags are written back into text as bare markup with
        // attributes dropped, so the stored value keeps its structure.
        if (isFeaturesElement(qName)) {
            currentElement = qName;
            this.text = "";
        } else {
            if (isFeaturesElement(this.currentElement)) {
                // creating an element from within the FEATURES
                text += ("<" + qName + ">");
            } else {
                this.currentElement = qName;
            }
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        String value = new String(ch, start, length);
        if (traceEnabled)
            System.out.println("characters: {" + value + "} (" + length + ")");

        // A chunk that is exactly one newline is skipped; other whitespace is kept.
        if (length > 0 && !value.equals("\n")) {
            text += value;
        }

    }

    public void endElement(String namespaceURI,
                           String localName,
                           String qName)
            throws SAXException {
        if (traceEnabled)
            System.out.println("endElement:  namespaceURI=" + namespaceURI + " localName=" + localName + " qName=" + qName);
        if (isFeaturesElement(qName)) {
            // An empty features element is stored as null, so get() cannot tell it apart from a
            // missing one.
            this.values.put(this.currentElement, (text.length() == 0) ? null : text);
            this.currentElement = null;
            this.text = "";
        } else {
            if (isFeaturesElement(this.currentElement)) {
                text += ("</" + qName + ">");
            } else {
                // Other elements store even empty text as "".
                this.values.put(this.currentElement, text);
                this.currentElement = null;
                this.text = "";
            }
        }
    }

    /**
     * Case-insensitive, and a null name gives false, so this is also safe to call when no element
     * is open.
     */
    boolean isFeaturesElement(String qName) {
        return "features".equalsIgnoreCase(qName);
    }
}
