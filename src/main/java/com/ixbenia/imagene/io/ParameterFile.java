/*
 * Reads and writes a flat XML parameter block whose root element is ImaGene_Parameters and whose
 * child elements each hold one setting as text. parse checks the root name and hands the root to
 * readEntries, which copies each child element's name and text into a map. readEntries checks the
 * names against the static key sets, but only to print warnings. toNode goes the other way,
 * turning each map entry into a child element through createEntry.
 */
package com.ixbenia.imagene.io;

import com.syrevan.common.exceptions.InvalidSettingsException;
import com.ixbenia.imaging.config.ConfigKeys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParameterFile implements ConfigKeys {

	/**
	 * Name that the document's first child must have for parse to accept it, and the name toNode
	 * gives the element it builds.
	 */
	private static final String ROOT_NAME = "ImaGene_Parameters";
	
	private static final Set<String> BASE_KEYS =
			new HashSet<String>();
	private static final Set<String> LIST_KEYS;
	private static final Set<String> PROCESSING_KEYS;
	private static final Set<String> GRID_KEYS;
	private static final Set<String> SIGNAL_KEYS;
	private static final Set<String> MEASURE_KEYS;
	private static final Set<String> FLAG_KEYS;
	private static final Set<String> AND_KEYS;

	static {
		BASE_KEYS.add("ANALYSIS_TYPE");
		BASE_KEYS.add("TYPE_ERROR");
		BASE_KEYS.add("TYPE_FOLD");
		BASE_KEYS.add("GENES_ALL");
		BASE_KEYS.add("GENES_DEDICATED_CTRL");
		BASE_KEYS.add("CUT_OFF");
		BASE_KEYS.add("OMIT_FLAGGED_SPOTS");
		BASE_KEYS.add("CHANNEL1");
		BASE_KEYS.add("CHANNEL2");
		BASE_KEYS.add("FOLD");
		BASE_KEYS.add("MEASURE");
		BASE_KEYS.add("CGH_SIGNIFICANCE");
		BASE_KEYS.add("ORGANISM");
		BASE_KEYS.add("CGH_PLOT_LB");
		BASE_KEYS.add("CGH_PLOT_UB");
		BASE_KEYS.add("CGH_2_DEL");
		BASE_KEYS.add("CGH_1_DEL");
		BASE_KEYS.add("CGH_1_AMP");
		BASE_KEYS.add("CGH_2_AMP");

		LIST_KEYS = new HashSet<String>(5);
		LIST_KEYS.add("MEASURE_TYPES");
		LIST_KEYS.add("EXTERNAL_SAMPLES");
		LIST_KEYS.add("LINEAR_CURVE_TYPE");
		LIST_KEYS.add("QUADRATIC_CURVE_TYPE");
		LIST_KEYS.add("LOG_PARAMETRIC_CURVE_TYPE");

		PROCESSING_KEYS = new HashSet<String>(15);
		PROCESSING_KEYS.add("LOG_ENABLED");
		PROCESSING_KEYS.add("LOG");
		PROCESSING_KEYS.add("BKGD");
		PROCESSING_KEYS.add("BKGD_MEASURE");
		PROCESSING_KEYS.add("SUBGRID");
		PROCESSING_KEYS.add("NORM");
		PROCESSING_KEYS.add("PERCENT");
		PROCESSING_KEYS.add("SMOOTH");
		PROCESSING_KEYS.add("SLIDING_WINDOW");
		PROCESSING_KEYS.add("CONTROL_SPOT_LIST");
		PROCESSING_KEYS.add("PERCENTILE_CONTROL_SPOT_LIST");
		PROCESSING_KEYS.add("LOWESS_CONTROL_SPOT_LIST");
		PROCESSING_KEYS.add("SCOPE");
		PROCESSING_KEYS.add("CONTROL_SPOT");
		PROCESSING_KEYS.add("WINDOW_LENGTH");

		GRID_KEYS = new HashSet<String>(4);
		GRID_KEYS.add("ENFORCE_GRID");
		GRID_KEYS.add("FIND_NEGATIVES");
		GRID_KEYS.add("FLEXIBILITY");
		GRID_KEYS.add("TOLERANCE");

		SIGNAL_KEYS = new HashSet<String>(7);
		SIGNAL_KEYS.add("SIGNAL_LOW");
		SIGNAL_KEYS.add("SIGNAL_HIGH");
		SIGNAL_KEYS.add("BACKGROUND_LOW");
		SIGNAL_KEYS.add("BACKGROUND_HIGH");
		SIGNAL_KEYS.add("BACKGROUND_BUFFER");
		SIGNAL_KEYS.add("BACKGROUND_WIDTH");
		SIGNAL_KEYS.add("AUTO_SEG");

		MEASURE_KEYS = new HashSet<String>(6);
		MEASURE_KEYS.add("MEASURE_MEAN");
		MEASURE_KEYS.add("MEASURE_MEDIAN");
		MEASURE_KEYS.add("MEASURE_MODE");
		MEASURE_KEYS.add("MEASURE_TOTAL");
		MEASURE_KEYS.add("MEASURE_STDEV");
		MEASURE_KEYS.add("MEASURE_AREA");

		// Besides flag and threshold settings, this set also holds EMPTY_AND, POOR_AND and
		// NEGATIVE_AND, so those names are recognised through ALL_KEYS.
		FLAG_KEYS = new HashSet<String>(49);
		FLAG_KEYS.add("HOT_HIGH");
		FLAG_KEYS.add("HOT_LOW");
		FLAG_KEYS.add("HOT_CV");
		FLAG_KEYS.add("BLANK_HIGH");
		FLAG_KEYS.add("BLANK_LOW");
		FLAG_KEYS.add("BLANK_CV");
		FLAG_KEYS.add("STANDARD_HIGH");
		FLAG_KEYS.add("STANDARD_LOW");
		FLAG_KEYS.add("STANDARD_CV");
		FLAG_KEYS.add("BLANK_CHECK");
		FLAG_KEYS.add("HOT_CHECK");
		FLAG_KEYS.add("STANDARD_CHECK");
		FLAG_KEYS.add("EMPTY_FLAG");
		FLAG_KEYS.add("POOR_FLAG");
		FLAG_KEYS.add("NEGATIVE_FLAG");
		FLAG_KEYS.add("LOG_SCALE");
		FLAG_KEYS.add("BACKGROUND_FLAG");
		FLAG_KEYS.add("SIGNAL_FLAG");
		FLAG_KEYS.add("IGNORED_FLAG");
		FLAG_KEYS.add("PERIMETER_FLAG");
		FLAG_KEYS.add("REGULARITY_FLAG");
		FLAG_KEYS.add("OFFSET_FLAG");
		FLAG_KEYS.add("PERIMETERTOAREA_FLAG");
		FLAG_KEYS.add("DONUT_FLAG");
		FLAG_KEYS.add("EMPTY_THRESH");
		FLAG_KEYS.add("POOR_THRESH");
		FLAG_KEYS.add("BACKGROUND_THRESH");
		FLAG_KEYS.add("SIGNAL_THRESH");
		FLAG_KEYS.add("IGNORED_THRESH");
		FLAG_KEYS.add("PERIMETER_THRESH");
		FLAG_KEYS.add("REGULARITY_THRESH");
		FLAG_KEYS.add("OFFSET_THRESH");
		FLAG_KEYS.add("PERIMETERTOAREA_THRESH");
		FLAG_KEYS.add("CONNECT_FLAG");
		FLAG_KEYS.add("OVERALL_FLAG");
		FLAG_KEYS.add("IGNORED_AREA");
		FLAG_KEYS.add("IGNORED_MEDIAN");
		FLAG_KEYS.add("SPOT_AREA");
		FLAG_KEYS.add("PERIM_TO_AREA");
		FLAG_KEYS.add("OFFSET");
		FLAG_KEYS.add("SHAPE_REGULARITY");
		FLAG_KEYS.add("OPEN_PERIMETER");
		FLAG_KEYS.add("CONTROL_TYPE");
		FLAG_KEYS.add("DEFAULT_RESOLUTION");
		FLAG_KEYS.add("POOR_AND");
		FLAG_KEYS.add("EMPTY_AND");
		FLAG_KEYS.add("SATURATION_THRESH");
		FLAG_KEYS.add("SATURATION_FLAG");
		FLAG_KEYS.add("NEGATIVE_AND");
		
		AND_KEYS = new HashSet<String>(3); 
		AND_KEYS.add("EMPTY_AND");
		AND_KEYS.add("POOR_AND");
		AND_KEYS.add("NEGATIVE_AND");

	}

	/**
	 * Union of the known key sets that parse checks element names against. The second static block
	 * runs after the first because static initializers run in textual order, so the component sets
	 * are already filled here. LIST_KEYS is not added, so its names print an unknown key warning
	 * when parsed.
	 */
	private static final Set<String> ALL_KEYS = new HashSet<String>(64);
	static {
		ALL_KEYS.addAll(BASE_KEYS);
		ALL_KEYS.addAll(PROCESSING_KEYS);
		ALL_KEYS.addAll(GRID_KEYS);
		ALL_KEYS.addAll(SIGNAL_KEYS);
		ALL_KEYS.addAll(MEASURE_KEYS);
		ALL_KEYS.addAll(FLAG_KEYS);
		AND_KEYS.addAll(FLAG_KEYS);
	}

	/**
	 * Copies every element child of node into target, keyed by element name, with the text of its
	 * first child as the value; text, comment and other non-element children are skipped. A name
	 * outside keys only causes a warning on standard error, and the entry is still stored. A later
	 * element with the same name overwrites an earlier one, because put replaces the value.
	 */
	private void readEntries(Node node, Set keys, Map target) {
		final NodeList entries = node.getChildNodes();

		for (int i = 0; i < entries.getLength(); ++i) {
			if (entries.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			final Node entryNode = entries.item(i);
			// Names beginning with CONTROL_TYPE, such as CONTROL_TYPE_2, pass without a warning
			// even though only the bare CONTROL_TYPE is in the key sets.
			if (!keys.contains(entryNode.getNodeName())
					&& !entryNode.getNodeName().startsWith("CONTROL_TYPE")) {
				System.err.println("unknown key: " + entryNode.getNodeName());
			}
			
			// Only the first child is read, so an element like <CUT_OFF>2.0</CUT_OFF> yields the
			// string 2.0, while an element with no children at all, such as <CUT_OFF/>, goes to
			// the else branch.
			final Node valueNode = entryNode.getFirstChild();
			if (valueNode != null) {
				target.put(entryNode.getNodeName(), valueNode.getNodeValue());
			} else {
				String message = "The value " + entryNode.getNodeName() 
					+ " in configuratin file is empty";
				
				// an empty organism falls back to a default value
				if ("ORGANISM".equals(entryNode.getNodeName())) {
					target.put("ORGANISM", "Human");
				} else {
					// Any other empty element is left out of target, so callers see that key as
					// absent rather than as an empty string.
					System.err.println("Attenntion: " + message);
				}
			}
		}
	}

	/**
	 * Returns a map from setting name to raw string value; nothing is converted to a number or
	 * boolean here.
	 */
	public Map parse(Document doc) throws InvalidSettingsException {
		// The root is taken to be the document's first child node, so a comment or processing
		// instruction placed before the root element makes the name check fail and raises
		// InvalidSettingsException.
		final Node parameterNode = doc.getChildNodes().item(0);
		if (!parameterNode.getNodeName().equals(ROOT_NAME)) {
			throw new InvalidSettingsException("Not a valid settings file.");
		}
		final Map result = new HashMap(600);

		// read ImaGene_Parameters children
		readEntries(parameterNode, ALL_KEYS, result);

		return result;
	}

	/**
	 * Builds an ImaGene_Parameters element with one child per map entry. The element is created by
	 * doc but not appended to it, so the caller must insert it. Child order follows the map's key
	 * iteration order, and both keys and values are written through toString, so parse hands
	 * values back as strings.
	 */
	public Node toNode(Document doc, Map settings) {
		final Node result = doc.createElement(ROOT_NAME);

		final Iterator keys = settings.keySet().iterator();
		while (keys.hasNext()) {
			final Object key = keys.next();
			result.appendChild(createEntry(doc, key, settings.get(key)));
		}

		return result;
	}

	private Node createEntry(Document document, Object key, Object value) {
		// The key's string form becomes the element name, so it must be a legal XML name or
		// createElement throws a DOMException.
		final Node result = document.createElement(key.toString());
		result.appendChild(document.createTextNode(value.toString()));
		return result;
	}

}
