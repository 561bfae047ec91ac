/*
 * Holds spot-finding settings in Swing models for GUI binding, and saves and loads them through
 * Properties and XML. The grid and negatives flags are toggle models, and flexibility is a whole
 * number in a 0..100 range model. Tolerance is a double in a BoundedValue and must be at least 0
 * when read. No listeners are registered, so this class forwards model changes to no one.
 */
package com.ixbenia.imagene;

import com.syrevan.common.error.InvalidValueException;
import com.ixbenia.swing.BoundedValue;
import com.ixbenia.util.DomUtil;
import com.ixbenia.util.PropertyReader;
import com.ixbenia.xml.XmlSerializable;

import java.util.Properties;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JToggleButton.ToggleButtonModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SpotfindingParam implements XmlSerializable {
    // Property keys
    private static String enforceGridKey = "spotfinding.enforcegrid"; //$NON-NLS-1$
    /**
     * Property keys; flexibility is stored as an integer string and tolerance as a double string.
     */
    private static String flexibilityKey = "spotfinding.flexibility"; //$NON-NLS-1$
    private static String toleranceKey = "spotfinding.tolerance"; //$NON-NLS-1$
    private static String negativesKey = "spotfinding.negatives"; //$NON-NLS-1$

    private ToggleButtonModel enforceGridModel;
    private ToggleButtonModel negativesModel = new ToggleButtonModel();

    private DefaultBoundedRangeModel flexibilityModel;
    private BoundedValue toleranceModel;

    // For XML (de-)serialization
    public static String spotfindingTag = "Spotfinding"; //$NON-NLS-1$
    private static String enforceGridTag = "EnforceGrid"; //$NON-NLS-1$
    private static String flexibilityTag = "Flexibility"; //$NON-NLS-1$
    /**
     * The element name is spelled Tolerence, and toXml and fromXml both use this string. Renaming
     * it would stop documents written with the current spelling from loading.
     */
    private static String toleranceTag = "Tolerence"; //$NON-NLS-1$
    private static String negativesTag = "Negatives"; //$NON-NLS-1$
    private static final String[] tags = { spotfindingTag, enforceGridTag,
            flexibilityTag, toleranceTag, negativesTag };

    public SpotfindingParam() {
        enforceGridModel = new ToggleButtonModel();
        // Flexibility starts at 0, with extent 0 and range 0..100.
        flexibilityModel = new DefaultBoundedRangeModel(0, 0, 0, 100);
        toleranceModel = new BoundedValue(2.5, 0.0, Double.POSITIVE_INFINITY);
    }

    /* Property accessors */
    public boolean isNegatives() {
        return negativesModel.isSelected();
    }

    public ToggleButtonModel getNegativesModel() {
        return negativesModel;
    }

    public boolean isEnforceGrid() {
        return enforceGridModel.isSelected();
    }

    public ToggleButtonModel getEnforceGridModel() {
        return enforceGridModel;
    }

    public int getFlexibility() {
        // Returned as a whole number in 0..100, not scaled to a fraction the way
        // SegmentationParam's thresholds are.
        return flexibilityModel.getValue();
    }

    public BoundedRangeModel getFlexibilityModel() {
        return flexibilityModel;
    }

    public double getTolerance() {
        return toleranceModel.getValue();
    }

    public BoundedValue getToleranceModel() {
        return toleranceModel;
    }

    public void loadProperties(Properties props) throws InvalidValueException {

        // Read locally prior to assigning so if there are any errors, we
        // keep the current settings
        boolean negatives = PropertyReader.getBoolean(props, negativesKey,
                negativesModel.isSelected());

        boolean enforceGrid = PropertyReader.getBoolean(props,
                SpotfindingParam.enforceGridKey, enforceGridModel.isSelected());
        // Flexibility gets the constant 0 as its default, where the other keys pass the current
        // model value, and it must lie in 0..100.
        int flexibility = PropertyReader.getIntInRange(props,
                SpotfindingParam.flexibilityKey, 0,
                0, 100);
        double tolerance = PropertyReader.getDoubleAtLeast(props,
                SpotfindingParam.toleranceKey, toleranceModel.getValue(), 0.0);

        enforceGridModel.setSelected(enforceGrid);
        flexibilityModel.setValue(flexibility);
        toleranceModel.setValue(tolerance);

        negativesModel.setSelected(negatives);
    }

    public void saveProperties(Properties props) {
        // Boolean values become "true" or "false", flexibility an integer string and tolerance a
        // double string such as "2.5".
        props
                .put(SpotfindingParam.negativesKey, new Boolean(
                        negativesModel.isSelected()).toString());

        props.put(SpotfindingParam.enforceGridKey, new Boolean(
                enforceGridModel.isSelected()).toString());
        props.put(SpotfindingParam.flexibilityKey, Integer
                .toString(flexibilityModel.getValue()));
        props.put(SpotfindingParam.toleranceKey, Double
                .toString(toleranceModel.getValue()));
    }

    /**
     * Uses the same name check and element-by-element update as SegmentationParam.fromXml. Each
     * recognized child sets one model from its first child's text, and absent or unknown elements
     * leave models unchanged. Unlike loadProperties, each model is set as soon as its element is
     * read, so a later failure keeps the earlier changes.
     */
    public void fromXml(Node node) throws InvalidValueException {

        // Check node tag
        if (!spotfindingTag.equals(node.getNodeName())) {
            throw new IllegalArgumentException(
                    "Bad node type.  Expected " + spotfindingTag //$NON-NLS-1$
                            + " but found " + node.getNodeName()); //$NON-NLS-1$
        }

        // Get the children; only element nodes are read
        NodeList children = node.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Node child = children.item(i);

            for (int j = 0; j < tags.length; j++) {
                boolean finished = false;
                if (enforceGridTag.equals(child.getNodeName())) {
                    boolean enforceGrid = DomUtil.readBoolean(child
                            .getFirstChild(), enforceGridTag, enforceGridModel
                            .isSelected());
                    enforceGridModel.setSelected(enforceGrid);
                    finished = true;
                } else if (flexibilityTag.equals(child.getNodeName())) {
                    // Flexibility is read in 0..100 with default 0. The property key, not the tag,
                    // is passed as the name.
                    int flexibility = DomUtil.readIntInRange(child
                            .getFirstChild(), SpotfindingParam.flexibilityKey,
                            0, 0, 100);
                    flexibilityModel.setValue(flexibility);
                } else if (toleranceTag.equals(child.getNodeName())) {
                    // Tolerance must be at least 0.0, with the current value as default.
                    double tolerance = DomUtil.readDoubleAtLeast(child
                            .getFirstChild(), SpotfindingParam.toleranceKey,
                            toleranceModel.getValue(), 0.0);
                    toleranceModel.setValue(tolerance);
                } else if (negativesTag.equals(child.getNodeName())) {
                    boolean negatives = DomUtil.readBoolean(child
                            .getFirstChild(), negativesTag, negativesModel
                            .isSelected());
                    negativesModel.setSelected(negatives);
                }

                if (finished) {
                    break;
                }
            }
        }
    }

    public Node toXml(Document doc) {
        // Returns a detached Spotfinding element with four children, in the same encodings as
        // saveProperties. The caller must attach it to a parent in doc.
        Element root = doc.createElement(spotfindingTag);

        // Append enforceGrid
        appendElement(doc, root, enforceGridTag, new Boolean(enforceGridModel
                .isSelected()).toString());

        // Append flexibility
        appendElement(doc, root, flexibilityTag, Integer
                .toString(flexibilityModel.getValue()));

        // Append tolerance
        appendElement(doc, root, toleranceTag, Double.toString(toleranceModel
                .getValue()));

        // Append negatives
        appendElement(doc, root, negativesTag, new Boolean(negativesModel
                .isSelected()).toString());

        return root;
    }

    private void appendElement(Document doc, Node parent,
            String elementName, String text) {
        // Gives each child one text node, which fromXml reads back through getFirstChild.
        Node child = doc.createElement(elementName);
        child.appendChild(doc.createTextNode(text));
        parent.appendChild(child);
    }

    private boolean parseBoolean(String str) {
        // The comparison is case-sensitive: only the exact string "true" gives true.
        if (str.equals("true")) { //$NON-NLS-1$
            return true;
        } else {
            // Some extra error checking would be nice
            return false;
        }
    }
}
