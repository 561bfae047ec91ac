/*
 * Checks ParameterFile and ConfigMaps against an ImageConfig: parsing rejects a wrong root
 * element, flat-map updates recover from bad values, and the config handler maps category names to
 * indexes.
 */
package com.ixbenia.imaging.config;

import static org.junit.jupiter.api.Assertions.*;

import com.ixbenia.imagene.io.ParameterFile;
import com.syrevan.common.exceptions.InvalidSettingsException;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ConfigMapsTest {

	private static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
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
		// An unparsable number resets WINDOW_LENGTH to 1.0, and switching both channels off still
		// leaves channel 1 selected.
		map.put("WINDOW_LENGTH", "wide");
		map.put("CHANNEL1", "false");
		map.put("CHANNEL2", "false");
		ConfigMaps.updateParametersFlat(config, map);
		assertEquals(1.0, config.getWindowLength());
		assertTrue(config.getChannel1().isSelected());
	}

	@Test
	void configHandlerMatchesCategoryPatterns() {
		ImageConfig config = new ImageConfig();
		config.addDefaultCategories();
		WildcardIndex index = config.getConfigHandler();
		// After addDefaultCategories these names land in categories 0 and 1; a name that matches
		// no pattern gets defaultIndex.
		assertEquals(0, index.lookup("Empty_12"));
		assertEquals(1, index.lookup("BRIGHT"));
		assertEquals(index.defaultIndex, index.lookup("gene42"));
	}
}
