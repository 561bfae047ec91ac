/*
 * Keeps four directories (images, output, settings, grids) as ObservableFile values that start at
 * the user.home system property, and converts them to and from an XML element named File. readXml
 * replaces a directory only when its child element yields text, so the other directories keep
 * their current values; toXml always writes all four paths. Getters hand out the held objects
 * themselves.
 */
package com.ixbenia.imagene;

import com.syrevan.common.io.ObservableFile;
import com.ixbenia.util.DomUtil;
import com.ixbenia.xml.XmlSerializable;

import java.util.Observable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileOptions extends Observable implements XmlSerializable{
	// PROPERTY keys
	private static String IMAGE_DIR_PROPERTY = "file.image.dir";
	private static String OUTPUT_DIR_PROPERTY = "file.output.dir";
	private static String SETTINGS_DIR_PROPERTY = "file.settings.dir";
	private static String GRID_DIR_PROPERTY = "file.grid.dir";

    private ObservableFile imageDir = new ObservableFile(System.getProperty("user.home"));
    /**
     * Not a copy: gridDir and outputDir begin as the very object held by imageDir, and stay shared
     * until readXml or a setter assigns each one separately.
     */
    private ObservableFile gridDir = imageDir;
    private ObservableFile outputDir = imageDir;
    private ObservableFile settingsDir = new ObservableFile(System.getProperty("user.home"));

	// XML tags
    public static String ROOT_TAG = "File";
    public static String IMAGE_DIR_TAG = "ImageDir";
    public static String OUTPUT_DIR_TAG = "OutputDir";
    private static String SETTINGS_DIR_TAG = "SettingsDir";
    private static String GRID_DIR_TAG = "GridDir";
    //arrays
    private static final String[] TAGS = { IMAGE_DIR_TAG, OUTPUT_DIR_TAG, SETTINGS_DIR_TAG, GRID_DIR_TAG };

    /**
     * Each child is tested by name; one with no known name, such as whitespace text, matches
     * nothing and is passed over. A known child breaks out of the inner loop at its first match,
     * and if a tag appears twice the later element wins.
     */
    public void readXml(Node previous) {
        if (ROOT_TAG.equals(previous.getNodeName())) {
            NodeList children = previous.getChildNodes();
            for(int i =0; i < children.getLength(); i++) {
               Node child = children.item(i);
                for (int n=0; n < TAGS.length; n++){
					if (IMAGE_DIR_TAG.equals(child.getNodeName())) {
						// A null result, read with null as the default, keeps the current
						// directory; otherwise a new ObservableFile is built, so code still
						// holding the old object from a getter does not see the change.
						String imageDirText = DomUtil.readString(child.getFirstChild(), IMAGE_DIR_PROPERTY, null);
						if (imageDirText != null) {
							imageDir = new ObservableFile(imageDirText);
						}
						break;
					}
					if (OUTPUT_DIR_TAG.equals(child.getNodeName())) {
						String outputDirText = DomUtil.readString(child.getFirstChild(), OUTPUT_DIR_PROPERTY, null);
						if (outputDirText != null) {
							outputDir = new ObservableFile(outputDirText);
						}
						break;
					}
					if (SETTINGS_DIR_TAG.equals(child.getNodeName())) {
						String settingsDirText = DomUtil.readString(child.getFirstChild(), SETTINGS_DIR_PROPERTY, null);
						if (settingsDirText != null) {
							settingsDir = new ObservableFile(settingsDirText);
						}
						break;
					}
					if (GRID_DIR_TAG.equals(child.getNodeName())) {
						String gridDirText = DomUtil.readString(child.getFirstChild(), GRID_DIR_PROPERTY, null);
						if (gridDirText != null) {
							gridDir = new ObservableFile(gridDirText);
						}
						break;
					}
                }
            }
        } else {
            throw new IllegalArgumentException("Bad node type.  Expected " + ROOT_TAG + " but found " + previous.getNodeName());
        }
    }

    /**
     * Writes the children in the order image, output, settings, grid, for example an ImageDir
     * element whose text is /home/u; readXml matches by name, so that order is not needed to read
     * them back.
     */
    public Node toXml(Document document) {
	    Element next = document.createElement(ROOT_TAG);
	    appendTextElement(document, next, IMAGE_DIR_TAG, imageDir.getFile().getPath());
	    appendTextElement(document, next, OUTPUT_DIR_TAG, outputDir.getFile().getPath());
	    appendTextElement(document, next, SETTINGS_DIR_TAG, settingsDir.getFile().getPath());
	    appendTextElement(document, next, GRID_DIR_TAG, gridDir.getFile().getPath());
	    return next;
	}

	private void appendTextElement(Document document, Node next, String tagName, String text) {
	    Node child = document.createElement(tagName);
	    child.appendChild(document.createTextNode(text));
	    next.appendChild(child);
	}

	public ObservableFile getImageDir() {
		return imageDir;
	}

	public ObservableFile getGridDir() {
		return gridDir;
	}

	public ObservableFile getOutputDir() {
		return outputDir;
	}

	public ObservableFile getSettingsDir() {
		return settingsDir;
	}

	/**
	 * The results (output) directory, where review data are read from.
	 */
	public ObservableFile getDataFile() {
		return outputDir;
	}

	public ObservableFile getGridDirectory() {
		return gridDir;
	}

	/**
	 * Replacing imageDir leaves gridDir and outputDir on the object they already hold, even if
	 * that was imageDir's first one.
	 */
	public void setImageDir(ObservableFile imageDir) {
		this.imageDir = imageDir;
	}

	public void setGridDir(ObservableFile gridDir) {
		this.gridDir = gridDir;
	}

	public void setOutputDir(ObservableFile outputDir) {
		this.outputDir = outputDir;
	}

	public void setSettingsDir(ObservableFile settingsDir) {
		this.settingsDir = settingsDir;
	}

	public void setGridDirectory(ObservableFile file) {
		this.gridDir = file;
	}
}
