/*
 * Holds segmentation settings in Swing models that GUI controls can bind to, and saves and loads
 * them through Properties and XML. Four thresholds are kept as whole percents in 0..100 range
 * models. They are read, written and set as fractions in [0,1]: toPercent converts on the way in
 * and division by 100 converts on the way out. The background buffer and width are plain doubles
 * in BoundedValue models, and the two flags are toggle models. One shared listener turns any model
 * change into an Observable notification, so loading properties or XML can notify observers
 * several times, once per changed model.
 */
package com.ixbenia.imagene;

import com.syrevan.common.error.InvalidValueException;
import com.ixbenia.swing.BoundedValue;
import com.ixbenia.util.DomUtil;
import com.ixbenia.util.PropertyReader;
import com.ixbenia.xml.XmlSerializable;

import java.math.BigDecimal;
import java.util.Observable;
import java.util.Properties;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JToggleButton.ToggleButtonModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* This class controls segmentation parameters and the relevant GUI elements
*/
public class SegmentationParam extends Observable implements XmlSerializable {
    // Defining keys for loading from properties
    private static final String signalLowKey = "seg.signal.low"; //$NON-NLS-1$
    /**
     * Property keys. The four threshold entries hold fractions such as 0.35, not percents.
     */
    private static final String signalHighKey = "seg.signal.high"; //$NON-NLS-1$
    private static final String backgroundLowKey = "seg.background.low"; //$NON-NLS-1$
    private static final String backgroundHighKey = "seg.background.high"; //$NON-NLS-1$
    private static final String backgroundBufferKey = "seg.background.buffer"; //$NON-NLS-1$
    private static final String backgroundWidthKey = "seg.background.width"; //$NON-NLS-1$
    private static final String autoSegKey = "seg.auto"; //$NON-NLS-1$
    private static final String staggeredKey = "seg.staggered"; // not used //$NON-NLS-1$
    private static final String prefilterKey = "pre.filter"; //$NON-NLS-1$

    // Models which we create and manage directly
    private BoundedRangeModel signalLowModel = new DefaultBoundedRangeModel(0,
            0, 0, 100);
    /**
     * Each threshold model has extent 0 and range 0..100, so its value is a whole percent. The
     * high models start at 100 and the low ones at 0.
     */
    private BoundedRangeModel signalHighModel = new DefaultBoundedRangeModel(
            100, 0, 0, 100);
    private BoundedRangeModel backgroundLowModel = new DefaultBoundedRangeModel(
            0, 0, 0, 100);
    private BoundedRangeModel backgroundHighModel = new DefaultBoundedRangeModel(
            100, 0, 0, 100);
    /**
     * Both are constructed with 3.0. Their lower limits are applied by the readers and setters
     * below, not here.
     */
    private BoundedValue backgroundBufferModel = new BoundedValue(3.0);
    private BoundedValue backgroundWidthModel = new BoundedValue(3.0);
    /**
     * The selected state of each toggle model is the flag value. Both start unselected, the
     * ToggleButtonModel default.
     */
    private ToggleButtonModel autoSegModel = new ToggleButtonModel();
    private ToggleButtonModel prefilterModel = new ToggleButtonModel();

    // For XML (de-)serialization
    public static String segmentationTag = "SegmentationParam"; //$NON-NLS-1$
    /**
     * Child element names that toXml writes and fromXml matches by exact, case-sensitive
     * comparison.
     */
    private static String signalLowTag = "SignalLow"; //$NON-NLS-1$
    private static String signalHighTag = "SignalHigh"; //$NON-NLS-1$
    private static String backgroundLowTag = "BackgroundLow"; //$NON-NLS-1$
    private static String backgroundHighTag = "BackgroundHigh"; //$NON-NLS-1$
    private static String backgroundBufferTag = "BackgroundBuffer"; //$NON-NLS-1$
    private static String backgroundWidthTag = "BackgroundWidth"; //$NON-NLS-1$
    private static String autoSegTag = "Autoseg"; //$NON-NLS-1$
    private static String staggeredTag = "Staggeredseg"; // Not used //$NON-NLS-1$
    private static String prefilterTag = "Prefilter"; //$NON-NLS-1$
    private static final String[] tags = { signalLowTag, signalHighTag,
            backgroundLowTag, backgroundHighTag, backgroundBufferTag,
            backgroundWidthTag, autoSegTag, staggeredTag, prefilterTag };

    /**
     * One listener instance is shared by all eight models, so every change goes through the same
     * Observable notification path.
     */
    private ModelChangeListener changeListener = new ModelChangeListener();

    public SegmentationParam() {
        super();
        // Without these registrations, changes that bound GUI controls make through the models
        // would not reach observers.
        signalLowModel.addChangeListener(changeListener);
        signalHighModel.addChangeListener(changeListener);
        backgroundLowModel.addChangeListener(changeListener);
        backgroundHighModel.addChangeListener(changeListener);
        backgroundWidthModel.addChangeListener(changeListener);
        backgroundBufferModel.addChangeListener(changeListener);
        autoSegModel.addChangeListener(changeListener);
        prefilterModel.addChangeListener(changeListener);
    }

    /* Property (de-)serialization */
    public void loadProperties(Properties props) throws InvalidValueException {

        // Because models are observable and can fire events upon updates we
        // would like to know as someone changes.

        // Survey the properties file for segmentation properties
        signalLowModel.setValue(toPercent(PropertyReader.getDoubleInRange(
                props, SegmentationParam.signalLowKey,
                signalLowModel.getValue() / 100.0, 0.0, 1.0)));
        // Each threshold is read as a fraction in [0,1], with the current fraction as default, and
        // stored back as a percent through toPercent; a property value of 0.29 becomes 29. Models
        // are updated one at a time, so if a later read throws InvalidValueException, the models
        // already set keep their new values.
        signalHighModel.setValue(toPercent(PropertyReader.getDoubleInRange(
                props, SegmentationParam.signalHighKey,
                signalHighModel.getValue() / 100.0, 0.0, 1.0)));
        backgroundLowModel.setValue(toPercent(PropertyReader
                .getDoubleInRange(props, SegmentationParam.backgroundLowKey,
                        backgroundLowModel.getValue() / 100.0, 0.0, 1.0)));
        backgroundHighModel.setValue(toPercent(PropertyReader
                .getDoubleInRange(props, SegmentationParam.backgroundHighKey,
                        backgroundHighModel.getValue() / 100.0, 0.0, 1.0)));
        // When loaded, the buffer must be at least 0.0 and the width at least 1.0. Both are stored
        // as raw doubles with no percent conversion.
        backgroundBufferModel.setValue(PropertyReader.getDoubleAtLeast(props,
                SegmentationParam.backgroundBufferKey, backgroundBufferModel
                        .getValue(), 0.0));
        backgroundWidthModel.setValue(PropertyReader.getDoubleAtLeast(props,
                SegmentationParam.backgroundWidthKey, backgroundWidthModel
                        .getValue(), 1.0));
        autoSegModel.setSelected(PropertyReader.getBoolean(props,
                SegmentationParam.autoSegKey, autoSegModel.isSelected()));
        prefilterModel.setSelected(PropertyReader.getBoolean(props,
                SegmentationParam.prefilterKey, prefilterModel.isSelected()));
    }

    /**
     * Writes every setting as a string, thresholds as fractions. A model value of 35 is saved as
     * "0.35" and reloads to 35 through toPercent. Existing keys are overwritten by put.
     */
    public void saveProperties(Properties props) {
        props.put(SegmentationParam.signalLowKey, Double
                .toString(signalLowModel.getValue() / 100.0));
        props.put(SegmentationParam.signalHighKey,
                Double.toString(signalHighModel.getValue() / 100.0));
        props.put(SegmentationParam.backgroundLowKey, Double
                .toString(backgroundLowModel.getValue() / 100.0));
        props.put(SegmentationParam.backgroundHighKey, Double
                .toString(backgroundHighModel.getValue() / 100.0));
        props.put(SegmentationParam.backgroundBufferKey, Double
                .toString(backgroundBufferModel.getValue()));
        props.put(SegmentationParam.backgroundWidthKey, Double
                .toString(backgroundWidthModel.getValue()));
        props.put(SegmentationParam.autoSegKey, String
                .valueOf(autoSegModel.isSelected()));
        props.put(SegmentationParam.prefilterKey, String
                .valueOf(prefilterModel.isSelected()));
    }

    // Simple utility
    private boolean parseBoolean(String str) {
        // The comparison is case-sensitive: only the exact string "true" gives true, so "TRUE" or
        // "yes" give false.
        if (str.equals("true")) { //$NON-NLS-1$
            return true;
        } else {
            // Some extra error checking would be nice
            return false;
        }
    }

    // Truncates a fraction to whole percent using its decimal form
    private static int toPercent(double fraction) {
        // Going through the decimal string avoids binary rounding. As a double, 0.29 * 100 is
        // 28.999999999999996, which an int cast would cut to 28, while BigDecimal("0.29") shifted
        // two places is exactly 29. intValue then truncates any remaining fraction, so 0.355 gives
        // 35, not 36.
        return new BigDecimal(Double.toString(fraction)).movePointRight(2)
                .intValue();
    }

    /**
     * A node with any other name is rejected before any model changes. Otherwise each recognized
     * child element updates one model, and absent or unknown elements leave their models at
     * current values, so a partial document gives a partial update.
     */
    public void fromXml(Node node) throws InvalidValueException {

        // Check node tag
        if (!segmentationTag.equals(node.getNodeName())) {
            throw new IllegalArgumentException(
                    "Bad node type.  Expected " + segmentationTag //$NON-NLS-1$
                            + " but found " + node.getNodeName()); //$NON-NLS-1$
        }

        // Get the children; only element nodes are read
        NodeList children = node.getChildNodes();

        // For each element child read its text content
        for (int i = 0; i < children.getLength(); i++) {
            // Whitespace text and comment nodes between elements are skipped here, so only
            // elements are matched by name.
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            Node child = children.item(i);

            // If this doesn't match one of our tags, skip
            for (int j = 0; j < tags.length; j++) {
                boolean finished = false;
                // Each branch reads the element's first child as its text. It uses the model's
                // current value as default and the same [0,1] range and percent conversion as
                // loadProperties. finished ends the inner loop after the first match.
                if (signalLowTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    signalLowModel.setValue(toPercent(DomUtil
                            .readDoubleInRange(textNode, signalLowTag,
                                    signalLowModel.getValue() / 100.0, 0.0,
                                    1.0)));
                    finished = true;
                } else if (signalHighTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    signalHighModel.setValue(toPercent(DomUtil
                            .readDoubleInRange(textNode, signalHighTag,
                                    signalHighModel.getValue() / 100.0, 0.0,
                                    1.0)));
                    finished = true;
                } else if (backgroundLowTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    backgroundLowModel.setValue(toPercent(DomUtil
                            .readDoubleInRange(textNode, backgroundLowTag,
                                    backgroundLowModel.getValue() / 100.0, 0.0,
                                    1.0)));
                    finished = true;
                } else if (backgroundHighTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    backgroundHighModel.setValue(toPercent(DomUtil
                            .readDoubleInRange(textNode, backgroundHighTag,
                                    backgroundHighModel.getValue() / 100.0,
                                    0.0, 1.0)));
                    finished = true;
                } else if (backgroundBufferTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    // The buffer must be at least 0.0 and the width at least 1.0, the same limits
                    // loadProperties uses.
                    backgroundBufferModel.setValue(DomUtil.readDoubleAtLeast(
                            textNode, backgroundBufferTag,
                            backgroundBufferModel.getValue(), 0.0));
                    finished = true;
                } else if (backgroundWidthTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    backgroundWidthModel.setValue(DomUtil.readDoubleAtLeast(
                            textNode, backgroundWidthTag,
                            backgroundWidthModel.getValue(), 1.0));
                    finished = true;
                } else if (autoSegTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    autoSegModel.setSelected(DomUtil.readBoolean(textNode,
                            autoSegTag, autoSegModel.isSelected()));
                    finished = true;
                } else if (prefilterTag.equals(child.getNodeName())) {
                    Node textNode = child.getFirstChild();
                    prefilterModel.setSelected(DomUtil.readBoolean(textNode,
                            prefilterTag, prefilterModel.isSelected()));
                    finished = true;
                }

                if (finished) {
                    break;
                }
            }
        }
    }

    /**
     * Builds a detached SegmentationParam element with one child per setting, in the same encoding
     * as saveProperties, for example <SignalLow>0.35</SignalLow>. The caller must append the
     * returned node to a parent in doc.
     */
    public Node toXml(Document doc) {
        Element root = doc.createElement(segmentationTag);

        // Append signal low
        appendElement(doc, root, signalLowTag, Double
                .toString(signalLowModel.getValue() / 100.0));

        // Append signal high
        appendElement(doc, root, signalHighTag, Double
                .toString(signalHighModel.getValue() / 100.0));

        // Append background low
        appendElement(doc, root, backgroundLowTag, Double
                .toString(backgroundLowModel.getValue() / 100.0));

        // Append background high
        appendElement(doc, root, backgroundHighTag, Double
                .toString(backgroundHighModel.getValue() / 100.0));

        // Append background buffer
        appendElement(doc, root, backgroundBufferTag, Double
                .toString(backgroundBufferModel.getValue()));

        // Append backgroundWidth
        appendElement(doc, root, backgroundWidthTag, Double
                .toString(backgroundWidthModel.getValue()));

        // Append auto-seg
        appendElement(doc, root, autoSegTag, String
                .valueOf(autoSegModel.isSelected()));

        // Append prefilter
        appendElement(doc, root, prefilterTag, String
                .valueOf(prefilterModel.isSelected()));

        return root;
    }

    private void appendElement(Document doc, Node parent, String elementName,
            String text) {
        // Each child gets exactly one text node, which is what fromXml reads back through
        // getFirstChild.
        Node child = doc.createElement(elementName);
        child.appendChild(doc.createTextNode(text));
        parent.appendChild(child);
    }

    /* Property accessors and mutators */

    public boolean isAutoSeg() {
        return autoSegModel.isSelected();
    }

    public ToggleButtonModel getAutoSegModel() {
        return autoSegModel;
    }

    public boolean isPrefilter() {
        return prefilterModel.isSelected();
    }

    public ToggleButtonModel getPrefilterModel() {
        return prefilterModel;
    }

    public double getSignalLow() {
        // Converts the percent back to a fraction, so the result is one of the 101 values 0.00,
        // 0.01, up to 1.00.
        return signalLowModel.getValue() / 100.0;
    }

    public BoundedRangeModel getSignalLowModel() {
        return signalLowModel;
    }

    public double getSignalHigh() {
        return signalHighModel.getValue() / 100.0;
    }

    public BoundedRangeModel getSignalHighModel() {
        return signalHighModel;
    }

    public double getBackgroundLow() {
        return backgroundLowModel.getValue() / 100.0;
    }

    public BoundedRangeModel getBackgroundLowModel() {
        return backgroundLowModel;
    }

    public double getBackgroundHigh() {
        return backgroundHighModel.getValue() / 100.0;
    }

    public BoundedRangeModel getBackgroundHighModel() {
        return backgroundHighModel;
    }

    public double getBackgroundBuffer() {
        // Buffer and width are returned without scaling, unlike the thresholds.
        return backgroundBufferModel.getValue();
    }

    public BoundedValue getBackgroundBufferModel() {
        return backgroundBufferModel;
    }

    public double getBackgroundWidth() {
        return backgroundWidthModel.getValue();
    }

    public BoundedValue getBackgroundWidthModel() {
        return backgroundWidthModel;
    }

    public void setAutoSeg(boolean autoSeg) {
        // ToggleButtonModel fires only when the selection actually changes, so setting the same
        // state again notifies no observers.
        autoSegModel.setSelected(autoSeg);
    }

    public void setPrefilter(boolean prefilter) {
        prefilterModel.setSelected(prefilter);
    }

    /**
     * Rejects values outside [0,1], then truncates to a whole percent. So 0.257 is stored as 25,
     * and getSignalLow afterwards returns 0.25.
     */
    public void setSignalLow(double signalLow) {
        if (signalLow < 0.0 || signalLow > 1.0) {
            throw new IllegalArgumentException("signal low must be in [0,1]");
        }

        signalLowModel.setValue(toPercent(signalLow));
    }

    public void setSignalHigh(double signalHigh) {
        if (signalHigh < 0.0 || signalHigh > 1.0) {
            throw new IllegalArgumentException("signal high must be in [0,1]");
        }

        signalHighModel.setValue(toPercent(signalHigh));
    }

    /**
     * Uses the same range check and truncation to a whole percent as setSignalLow.
     */
    public void setBackgroundLow(double backgroundLow) {
        if (backgroundLow < 0.0 || backgroundLow > 1.0) {
            throw new IllegalArgumentException("signal high must be in [0,1]");
        }

        backgroundLowModel.setValue(toPercent(backgroundLow));
    }

    public void setBackgroundHigh(double backgroundHigh) {
        if (backgroundHigh < 0.0 || backgroundHigh > 1.0) {
            throw new IllegalArgumentException("signal high must be in [0,1]");
        }

        backgroundHighModel.setValue(toPercent(backgroundHigh));
    }

    public void setBackgroundBuffer(double backgroundBuffer) {
        // Zero is accepted and only negative values are rejected. The value is stored without
        // scaling.
        if (backgroundBuffer < 0.0) {
            throw new IllegalArgumentException(
                    "The background buffer must be positive");
        }

        backgroundBufferModel.setValue(backgroundBuffer);
    }

    public void setBackgroundWidth(double backgroundWidth) {
        // Accepts 0.0 and above. The readers in loadProperties and fromXml apply a lower limit of
        // 1.0 instead.
        if (backgroundWidth < 0.0) {
            throw new IllegalArgumentException(
                    "The background width must be non-negative");
        }

        backgroundWidthModel.setValue(backgroundWidth);
    }

    /**
    * This ChangeListener forwards on events to our observers.
    */
    private class ModelChangeListener implements ChangeListener {
        private boolean notifyEnabled = true;

        /**
         * setChanged must come first because Observable.notifyObservers does nothing unless the
         * changed flag is set. Observers receive null as the argument, so they cannot tell which
         * model changed and must re-read the values they need.
         */
        public void stateChanged(ChangeEvent e) {
            if (notifyEnabled) {
                setChanged();
                notifyObservers();
            }
        }
    }
}
