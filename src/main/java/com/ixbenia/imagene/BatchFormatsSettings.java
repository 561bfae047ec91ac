package com.ixbenia.imagene;

import com.syrevan.common.config.ConfigException;
import com.syrevan.common.exception.PropertyException;
import com.ixbenia.util.DomUtil;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The export formats a batch run writes, read from and written to a "BatchFormats" XML element
 * whose child tags are TextFormat and MageMlFormat. Text output is on and MAGE-ML off by default.
 */
public class BatchFormatsSettings {
	public static String ROOT_TAG = "BatchFormats";
	private static String TEXT_FORMAT_TAG = "TextFormat";
	private static String MAGEML_FORMAT_TAG = "MageMlFormat";

	private boolean textFormat = true;
	private boolean mageMlFormat = false;

	public boolean isTextFormat() {
		return textFormat;
	}

	public void setTextFormat(boolean textFormat) {
		this.textFormat = textFormat;
	}

	public boolean isMageMlFormat() {
		return mageMlFormat;
	}

	public void setMageMlFormat(boolean mageMlFormat) {
		this.mageMlFormat = mageMlFormat;
	}

	/**
	 * A missing tag keeps the current value; a value other than true or false is refused.
	 */
	public void readFrom(Node node) throws ConfigException {
		// The map is raw and keyed by child tag name. A tag that is absent yields null through
		// firstChild.
		Map children = DomUtil.getChildrenByName(node);
		try {
			// Each tag's inner node is what readBoolean parses, with the current field value as
			// the fallback.
			textFormat = DomUtil.readBoolean(firstChild(children.get(TEXT_FORMAT_TAG)), TEXT_FORMAT_TAG, textFormat);
			mageMlFormat = DomUtil.readBoolean(firstChild(children.get(MAGEML_FORMAT_TAG)), MAGEML_FORMAT_TAG, mageMlFormat);
		} catch (PropertyException e) {
			// Only the message carries over into the ConfigException; the PropertyException itself
			// is dropped.
			throw new ConfigException(e.getMessage());
		}
	}

	/**
	 * Takes Object because the children map is untyped.
	 */
	private static Node firstChild(Object node) {
		return node == null ? null : ((Node) node).getFirstChild();
	}

	/**
	 * Both tags are always written, so reading this element back restores both flags.
	 */
	public Node toNode(Document document) {
		Element element = document.createElement(ROOT_TAG);
		DomUtil.appendTextElement(element, TEXT_FORMAT_TAG, Boolean.toString(textFormat));
		DomUtil.appendTextElement(element, MAGEML_FORMAT_TAG, Boolean.toString(mageMlFormat));
		return element;
	}
}
