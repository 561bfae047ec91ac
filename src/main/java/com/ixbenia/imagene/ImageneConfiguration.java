package com.ixbenia.imagene;

import com.syrevan.common.config.ConfigException;
import com.syrevan.common.exceptions.SettingsException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The batch editor's configuration (userConfigDir/BatchConfig.txt): the batch export formats and
 * the directory and grid settings its entry dialog starts from, under one "BatchConfiguration"
 * element.
 */
public class ImageneConfiguration {
	public static String ROOT_TAG = "BatchConfiguration";

	private BatchFormatsSettings batchFormats = new BatchFormatsSettings();
	private ImageneSettings miscSettings = new ImageneSettings();

	public BatchFormatsSettings getBatchFormats() {
		return batchFormats;
	}

	public ImageneSettings getMiscSettings() {
		return miscSettings;
	}

	/**
	 * Sections that are missing keep their current values; a document with another root is refused.
	 */
	public void readFrom(Document doc) throws ConfigException {
		Node root = doc.getDocumentElement();
		// A document with no root element is refused with the same ConfigException as one with a
		// wrong root.
		if (root == null || !root.getNodeName().equals(ROOT_TAG)) {
			throw new ConfigException("Not a valid batch configuration file.");
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Whitespace text and comment nodes between the sections are skipped.
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Unknown element names are ignored; a section that appears twice is read twice, in
			// document order.
			if (child.getNodeName().equals(BatchFormatsSettings.ROOT_TAG)) {
				batchFormats.readFrom(child);
			} else if (child.getNodeName().equals(ImageneSettings.ROOT_TAG)) {
				readMiscSettings(child);
			}
		}
	}

	/**
	 * ImageneSettings reads a whole document, so its element is copied into a document of its own.
	 */
	private void readMiscSettings(Node node) throws ConfigException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// A deep import copies the whole subtree, so the element is item(0) of the new
			// document, as ImageneSettings.load requires.
			doc.appendChild(doc.importNode(node, true));
			miscSettings.load(doc);
		} catch (ParserConfigurationException e) {
			// Both failures are rethrown with only their message; the original exception is not
			// attached.
			throw new ConfigException(e.getMessage());
		} catch (SettingsException e) {
			throw new ConfigException(e.getMessage());
		}
	}

	public Node toNode(Document document) {
		Node root = document.createElement(ROOT_TAG);
		// readFrom matches sections by name, so this writing order does not matter when reading.
		root.appendChild(batchFormats.toNode(document));
		root.appendChild(miscSettings.toNode(document));
		return root;
	}
}
