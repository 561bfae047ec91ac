package com.ixbenia.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A settings object that writes itself as an XML node of the given document.
 */
public interface XmlSerializable {

	/**
	 * Nodes must be created from doc, as DOM refuses nodes from another document.
	 */
	Node toXml(Document doc);
}
