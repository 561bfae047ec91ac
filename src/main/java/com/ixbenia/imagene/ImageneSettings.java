/*
 * Reads and writes three groups of program settings (grid, general file options and UI) as a
 * single XML element. The constructor fills each group with defaults, load overwrites whichever
 * groups the document holds, and toNode writes all three back under ROOT_TAG.
 */
package com.ixbenia.imagene;

import com.syrevan.common.exceptions.SettingsException;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.image.UiSettings;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageneSettings
{
    //--------------------
    // Static data
    //--------------------
    public static String ROOT_TAG = "ImaGeneConfiguration";

    //--------------------
    // Member data
    //--------------------
    private GridSettings gridSettings;
    private FileOptions generalSettings;
    private UiSettings uiSettings;

    //--------------------
    // Constructor
    //--------------------
    public ImageneSettings()
    {
        this.gridSettings = new GridSettings();
        this.generalSettings = new FileOptions();
        this.uiSettings = new UiSettings();
    }


    //--------------------
    // Public interface
    //--------------------
    public GridSettings getGridSettings() {
        return gridSettings;
    }

    public FileOptions getGeneralSettings() {
        return generalSettings;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Loads ImaGene settings from a document. If the document is not valid, throws an exception
    */
    public void load(Document doc) throws SettingsException {
        // Only the first child node of the document is checked, so a comment or processing
        // instruction before the root element makes the file count as invalid.
        NodeList nl = doc.getChildNodes();

        if (!nl.item(0).getNodeName().equals(ROOT_TAG))
        {
            throw new SettingsException("Not a valid settings file.");
        }

        NodeList children = nl.item(0).getChildNodes();
        // Non-element nodes and elements with unknown names are skipped. A group with no element
        // keeps its current values, and a repeated element is read again over the earlier one.
        for (int i = 0; i < children.getLength(); i++)
        if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
            if (children.item(i).getNodeName().equals("Grid")) {
                gridSettings.readFrom(children.item(i));
            } else if (children.item(i).getNodeName().equals(FileOptions.ROOT_TAG)) {
                generalSettings.readXml(children.item(i));
            } else if (children.item(i).getNodeName().equals("UIsettings")) {
                uiSettings.loadFromXml(children.item(i));
            }
        }
    }

    public Node toNode(Document parent) {
        // The element is created but not attached, so the caller must append it to the document or
        // to another node.
        Node el = parent.createElement(ROOT_TAG);
        el.appendChild(this.gridSettings.toXml(parent));
        el.appendChild(this.generalSettings.toXml(parent));
        el.appendChild(this.uiSettings.toXml(parent));

        return el;
    }
}
