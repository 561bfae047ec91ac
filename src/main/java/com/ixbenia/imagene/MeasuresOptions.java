/*
 * Holds six on/off choices of which measures to produce (mean, median, mode, total, standard
 * deviation, area) as Swing toggle models, so buttons can be bound straight to them through the
 * getters. The choices load from Properties or from a Measures XML element and save back to both,
 * with total and area off and the others on when loadProperties finds no value. Every change to
 * any model reaches ChangeTracker, which tells this object's Observers; readXml mutes it while
 * loading and then posts one notification to the Swing event queue.
 */
package com.ixbenia.imagene;

import com.syrevan.common.io.ConfigException;
import com.ixbenia.util.DomUtil;
import com.ixbenia.util.PropertyReader;
import com.ixbenia.xml.XmlSerializable;

import java.util.Observable;
import java.util.Properties;

import javax.swing.JToggleButton.ToggleButtonModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MeasuresOptions extends Observable implements XmlSerializable {
    private static final String MEAN_KEY = "measures.mean";
    private static final String MEDIAN_KEY = "measures.median";
    private static final String MODE_KEY = "measures.mode";
    private static final String TOTAL_KEY = "measures.total";
    private static final String STDEV_KEY = "measures.stdev";
    private static final String AREA_KEY = "measures.area";

    /**
     * A ToggleButtonModel starts unselected, and setSelected fires a change event only when the
     * value actually differs.
     */
    private ToggleButtonModel meanModel = new ToggleButtonModel();
    private ToggleButtonModel medianModel = new ToggleButtonModel();
    private ToggleButtonModel modeModel = new ToggleButtonModel();
    private ToggleButtonModel totalModel = new ToggleButtonModel();
    private ToggleButtonModel stdevModel = new ToggleButtonModel();
    private ToggleButtonModel areaModel = new ToggleButtonModel();

    /**
     * dirtyTracker is declared further down, but field initializers all run before the constructor
     * body, so it is already set when these listeners are added.
     */
    public MeasuresOptions() {
        meanModel.addChangeListener(dirtyTracker);
        medianModel.addChangeListener(dirtyTracker);
        modeModel.addChangeListener(dirtyTracker);
        totalModel.addChangeListener(dirtyTracker);
        stdevModel.addChangeListener(dirtyTracker);
        areaModel.addChangeListener(dirtyTracker);
    }

    /**
     * Unlike readXml, this does not mute the tracker first, so each model that changes notifies
     * observers at once; the finally block then queues one more notification, and does so even if
     * a read throws.
     */
    public void loadProperties(final Properties properties) throws ConfigException {
        try {
            meanModel.setSelected(PropertyReader.getBoolean(properties, MEAN_KEY, true ));
            medianModel.setSelected(PropertyReader.getBoolean(properties, MEDIAN_KEY, true ));
            modeModel.setSelected(PropertyReader.getBoolean(properties, MODE_KEY, true ));
            totalModel.setSelected(PropertyReader.getBoolean(properties, TOTAL_KEY, false ));
            stdevModel.setSelected(PropertyReader.getBoolean(properties, STDEV_KEY, true ));
            areaModel.setSelected(PropertyReader.getBoolean(properties, AREA_KEY, false ));
        } finally {
            dirtyTracker.enableNotifyLater();
        }
    }

    /**
     * Writes all six keys as "true" or "false", replacing any values already stored under them; no
     * change events are fired.
     */
    public void saveProperties(Properties properties) {
        properties.put(MEAN_KEY, selectionAsString(meanModel));
        properties.put(MEDIAN_KEY, selectionAsString(medianModel));
        properties.put(MODE_KEY, selectionAsString(modeModel));
        properties.put(TOTAL_KEY, selectionAsString(totalModel));
        properties.put(STDEV_KEY, selectionAsString(stdevModel));
        properties.put(AREA_KEY, selectionAsString(areaModel));
    }

    private String selectionAsString(ToggleButtonModel model) {
        return booleanToString(model.isSelected());
    }

    private String booleanToString(boolean value) {
        if (value) {
            return "true";
        } else {
            return "false";
        }
    }
    // xml tags
    public static final String MEASURES_TAG = "Measures";
    private static final String MEAN_TAG = "Mean";
    private static final String MEDIAN_TAG = "Median";
    private static final String MODE_TAG = "Mode";
    private static final String TOTAL_TAG = "Total";
    private static final String STDEV_TAG = "Stdev";
    private static final String AREA_TAG = "Area";

    /**
     * Only the length of this array is used, as the number of passes the inner loop in readXml
     * makes; its entries are never read.
     */
    private static final String[] TAGS = {MEASURES_TAG, MEAN_TAG, MEDIAN_TAG, TOTAL_TAG, STDEV_TAG, AREA_TAG };

    public void readXml(final Node previous) throws ConfigException {
        try {
            // Muted before the name check, so even the IllegalArgumentException path goes through
            // finally and gets notification turned back on.
            dirtyTracker.disableNotify();
            // The node name must equal MEASURES_TAG; any other name throws.
            if (MEASURES_TAG.equals(previous.getNodeName())) {
                NodeList children = previous.getChildNodes();

                    for(int i = 0; i < children.getLength(); i++){
                        // Only element children are read; text such as whitespace between tags is
                        // skipped.
                        if((children.item(i)).getNodeType() == Node.ELEMENT_NODE){
                            Node child = children.item(i);
                            for (int n=0; n < TAGS.length; n++){
                                if (MEAN_TAG.equals(child.getNodeName())) {
                                    final Node node = child.getFirstChild();
                                    // The third argument matches the value loadProperties passes
                                    // for this measure: true here and for median, mode and stdev,
                                    // false for total and area.
                                    meanModel.setSelected(DomUtil.readBoolean(node, MEAN_TAG, true));
                                    break;
                                } else if (MEDIAN_TAG.equals(child.getNodeName())) {
                                    final Node node = child.getFirstChild();
                                    medianModel.setSelected(DomUtil.readBoolean(node, MEDIAN_TAG, true));
                                    break;
                                } else if (MODE_TAG.equals(child.getNodeName())) {
                                    final Node node = child.getFirstChild();
                                    modeModel.setSelected(DomUtil.readBoolean(node, MODE_TAG, true));
                                } else if (TOTAL_TAG.equals(child.getNodeName())) {
                                    final Node node = child.getFirstChild();
                                    totalModel.setSelected(DomUtil.readBoolean(node, TOTAL_TAG, false));
                                    break;
                                } else if (STDEV_TAG.equals(child.getNodeName())) {
                                    final Node node = child.getFirstChild();
                                    stdevModel.setSelected(DomUtil.readBoolean(node, STDEV_TAG, true));
                                    break;
                                } else if (AREA_TAG.equals(child.getNodeName())) {
                                    final Node node = child.getFirstChild();
                                    areaModel.setSelected(DomUtil.readBoolean(node, AREA_TAG, false));
                                    break;
                                }
                            }
                        }
                    }
            } else {
                throw new IllegalArgumentException("Bad node type.  Expected " + MEASURES_TAG + " but found " + previous.getNodeName());
            }
        } finally {
            dirtyTracker.enableNotifyLater();
        }
    }

    /**
     * Exact, case-sensitive match: "true" gives true, while "TRUE", " true" or any other text
     * gives false; a null value throws NullPointerException.
     */
    private boolean parseBoolean(String value) {
        if (value.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the six children in a fixed order, each holding "true" or "false", for example a Mean
     * element with text true; readXml goes by name, not position.
     */
    public Node toXml(Document document) {
        Element next = document.createElement(MEASURES_TAG);
        appendTextElement(document, next, MEAN_TAG, selectionAsString(meanModel));
        appendTextElement(document, next, MEDIAN_TAG, selectionAsString(medianModel));
        appendTextElement(document, next, MODE_TAG, selectionAsString(modeModel));
        appendTextElement(document, next, TOTAL_TAG, selectionAsString(totalModel));
        appendTextElement(document, next, STDEV_TAG, selectionAsString(stdevModel));
        appendTextElement(document, next, AREA_TAG, selectionAsString(areaModel));
        return next;
    }

    private void appendTextElement(Document document, Node next, String tagName, String text) {
        Node child = document.createElement(tagName);
        child.appendChild(document.createTextNode(text));
        next.appendChild(child);
    }

    public boolean isMeanSelected() {
        return meanModel.isSelected();
    }

    /**
     * Returns the live model, not a copy; a button using it changes this state directly, and those
     * changes reach observers through the tracker.
     */
    public ToggleButtonModel getMeanModel() {
        return meanModel;
    }

    public boolean isMedianSelected() {
        return medianModel.isSelected();
    }

    public ToggleButtonModel getMedianModel() {
        return medianModel;
    }

    public boolean isModeSelected() {
        return modeModel.isSelected();
    }

    public ToggleButtonModel getModeModel() {
        return modeModel;
    }

    public boolean isTotalSelected() {
        return totalModel.isSelected();
    }

    public ToggleButtonModel getTotalModel() {
        return totalModel;
    }

    public boolean isStdevSelected() {
        return stdevModel.isSelected();
    }

    public ToggleButtonModel getStdevModel() {
        return stdevModel;
    }

    public boolean isAreaSelected() {
        return areaModel.isSelected();
    }

    public ToggleButtonModel getAreaModel() {
        return areaModel;
    }

    /**
     * Notifies observers only if the value differs and the tracker is not muted.
     */
    public void setMeanSelected(boolean value) {
        meanModel.setSelected(value);
    }

    public void setMedianSelected(boolean value) {
        medianModel.setSelected(value);
    }

    public void setModeSelected(boolean value) {
        modeModel.setSelected(value);
    }

    public void setTotalSelected(boolean value) {
        totalModel.setSelected(value);
    }

    public void setStdevSelected(boolean value) {
        stdevModel.setSelected(value);
    }

    public void setAreaSelected(boolean value) {
        areaModel.setSelected(value);
    }

    /**
     * One tracker listens to all six models, so observers learn that something changed, not which
     * choice; notifyObservers is called with no argument, which passes null to them.
     */
    private ChangeTracker dirtyTracker = new ChangeTracker();
    private class ChangeTracker implements ChangeListener {
        private boolean notifyEnabled = true;
        public void stateChanged(ChangeEvent event) {
            if (notifyEnabled) {
                // Observable notifies only when its changed flag is set, so setChanged must come
                // first.
                setChanged();
                notifyObservers();
            }
        }
        private void disableNotify() {
            notifyEnabled = false;
        }
        /**
         * The flag is turned back on only when the queued task runs on the event dispatch thread,
         * so change events fired before then are still dropped; the task then sends a single
         * notification. Example: readXml turns mean off and area on, both events are ignored, and
         * observers get one call afterwards.
         */
        private void enableNotifyLater() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    notifyEnabled = true;
                    setChanged();
                    notifyObservers();
                }

            });
        }
    }
}
