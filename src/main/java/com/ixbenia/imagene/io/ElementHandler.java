/*
 * Callbacks for building markup as a stream of element starts and ends, attributes and character
 * text; each may throw IOException.
 */
package com.ixbenia.imagene.io;

import java.io.IOException;

interface ElementHandler {
    public void startElement(String name) throws IOException;
    public void endElement(String name) throws IOException;
    public void setAttribute(String name, String value) throws IOException;
    public void characters(String value) throws IOException;
}
