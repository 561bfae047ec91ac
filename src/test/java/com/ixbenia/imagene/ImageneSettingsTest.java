/*
 * Checks that ImageneSettings survives a round trip through XML text. Values set in the grid,
 * general and UI groups are written with toNode, serialized to a string by the JDK transformer,
 * parsed back and loaded into a fresh instance. A second test checks that load throws
 * SettingsException for a document rooted at another element.
 */
package com.ixbenia.imagene;

import static org.junit.jupiter.api.Assertions.*;

import com.syrevan.common.exceptions.SettingsException;
import com.syrevan.common.io.ObservableFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ImageneSettingsTest {

	/**
	 * Each test builds its own empty DOM document from the default JDK builder.
	 */
	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	@Test
	void settingsWrittenToXmlAreReadBack() throws Exception {
		ImageneSettings saved = new ImageneSettings();
		saved.getGridSettings().setRows(7);
		saved.getGridSettings().setName("Array A");
		saved.getGeneralSettings().setOutputDir(new ObservableFile(new File("/data/results")));
		saved.getUiSettings().setPreviewMagnification(3.0);

		Document doc = newDocument();
		doc.appendChild(saved.toNode(doc));
		StringWriter out = new StringWriter();
		// Serializing to a string and parsing again, instead of loading the in-memory DOM, sends
		// the values through the text form a saved settings file has.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		ImageneSettings loaded = new ImageneSettings();
		// The transformer's default output encoding is UTF-8, so the bytes are taken in that
		// encoding.
		loaded.load(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toString().getBytes("UTF-8"))));

		assertEquals(7, loaded.getGridSettings().getRows());
		assertEquals("Array A", loaded.getGridSettings().getName());
		// The output directory is compared as a File, so the path is checked after passing through
		// ObservableFile and back.
		assertEquals(new File("/data/results"), loaded.getGeneralSettings().getOutputDir().getFile());
		assertEquals(3.0, loaded.getUiSettings().getPreviewMagnification());
	}

	@Test
	void otherRootIsRefused() throws Exception {
		Document doc = newDocument();
		doc.appendChild(doc.createElement("Parameters"));
		assertThrows(SettingsException.class, () -> new ImageneSettings().load(doc));
	}
}
