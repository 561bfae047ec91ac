package com.ixbenia.imaging.config;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.imagene.io.ParameterFile;
import com.syrevan.common.exceptions.InvalidSettingsException;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ConfigMapsTest {

	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/** Writes the parameters as the Save of the settings dialog does and reads them back. */
	private static Map throughXml(Map map) throws Exception {
		Document doc = newDocument();
		doc.appendChild(new ParameterFile().toNode(doc, map));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		Document read = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
		return new ParameterFile().parse(read);
	}

	@Test
	void parametersRoundTripThroughParameterFile() throws Exception {
		ImageConfig saved = new ImageConfig();
		saved.addDefaultCategories();
		saved.notifier().setText("Mouse");
		saved.getBackgroundScopeModel().setSelectedItem("Local");
		saved.getScopeModel().setSelectedItem("SubGrid");
		saved.getCorrectionModel().setSelectedItem("Lowess");
		saved.getSubgrid().setSelected(true);
		saved.getChannel2().setSelected(true);
		saved.getSpotNameModel().setSelectedItem("POSITIVE");
		saved.getThresholdRangeModel().setValue(7.);
		saved.getUnitScaleModel().setValue(0.8);
		saved.getBackgroundWidthModel().setValue(12.);
		saved.getScaleModel().setValue(40.);
		saved.getMeasureStdev().setValue(false);
		saved.setPoorFlag(true);
		saved.getSpotCategory(1).setMaxCv(0.25);
		saved.getSpotCategory(1).getIds().addElement("spike*");

		Map map = ConfigMaps.toFlatMap(saved);
		ImageConfig loaded = new ImageConfig("loaded");
		ConfigMaps.updateParametersFlat(loaded, throughXml(map));

		assertEquals(map, ConfigMaps.toFlatMap(loaded));
		assertEquals("Local", loaded.getBackgroundScopeName());
		assertEquals("POSITIVE", loaded.getSpotNameModel().getSelectedItem());
		assertEquals(0.25, loaded.getSpotCategory(1).getMaxCv());
		assertEquals(1, loaded.getConfigHandler().lookup("Spike-7"));
	}

	@Test
	void parseRejectsOtherRoot() throws Exception {
		Document doc = newDocument();
		doc.appendChild(doc.createElement("Other"));
		assertThrows(InvalidSettingsException.class, () -> new ParameterFile().parse(doc));
	}

	@Test
	void unparsableNumberRestoresOneAndChannelOneStaysOn() {
		ImageConfig config = new ImageConfig();
		Map map = ConfigMaps.toFlatMap(config);
		map.put("WINDOW_LENGTH", "wide");
		map.put("CHANNEL1", "false");
		map.put("CHANNEL2", "false");
		ConfigMaps.updateParametersFlat(config, map);
		assertEquals(1.0, config.getThresholdRange());
		assertTrue(config.getEnableButton().isSelected());
	}

	@Test
	void configHandlerMatchesCategoryPatterns() {
		ImageConfig config = new ImageConfig();
		config.addDefaultCategories();
		WildcardIndex index = config.getConfigHandler();
		assertEquals(0, index.lookup("Empty_12"));
		assertEquals(1, index.lookup("BRIGHT"));
		assertEquals(index.defaultIndex, index.lookup("gene42"));
	}
}
