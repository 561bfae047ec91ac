package com.ixbenia.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document from a stream, reporting its events to a SAX handler.
 */
public class SaxDocumentParser {

    public void parse(InputStream input, DefaultHandler handler) throws IOException, SAXException {
        try {
            // A new factory and parser are made for each call, so nothing is kept between parses.
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
        } catch (ParserConfigurationException e) {
            // A configuration failure is wrapped so callers handle only SAXException and
            // IOException.
            throw new SAXException(e);
        }
    }
}
