/*
 * Holds a grid's layout parameters (meta-grid counts, rows and columns per block, spot diameter
 * bounds, a name and a type code) and lets Observers react to changes. Values are saved to and
 * loaded from java.util.Properties under "grid.*" keys, or a DOM element named Grid with one text
 * child element per value. Both loaders pass the current field value as the default. Every setter
 * and readProperties notify observers, but readFrom does not.
 */
package com.ixbenia.grid;

import com.syrevan.common.errors.ValueParseException;
import com.ixbenia.util.DomUtil;
import com.ixbenia.util.PropertyReader;

import java.util.Observable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GridSettings extends Observable implements Persistable {
  /**
   * Integer codes stored in type; both loaders pass a lower bound of 0 for it, which is above
   * TYPE_NONE's -1.
   */
  public static final int TYPE_NONE = -1;
  public static final int TYPE_FIRST = 0;
  public static final int TYPE_SECOND = 1;
  public static final int TYPE_THIRD = 2;
  public static final int TYPE_FOURTH = 3;
  public static final int TYPE_FIFTH = 4;
  public static final String XML_TAG = "Grid";

  /**
   * Element names shared by toXml and readFrom; they must match for a written element to read
   * back.
   */
  private static final String META_ROWS_TAG = "Metarows";
  private static final String META_COLS_TAG = "Metacols";
  private static final String ROWS_TAG = "Rows";
  private static final String COLS_TAG = "Cols";
  private static final String MIN_DIAMETER_TAG = "MinDiameter";
  private static final String MAX_DIAMETER_TAG = "MaxDiameter";
  private static final String TYPE_TAG = "Type";
  private static final String NAME_TAG = "Name";

  /**
   * Property keys shared by writeProperties and readProperties, so each field is written and read
   * under the same key.
   */
  private static final String META_ROWS_KEY = "grid.metarows";
  private static final String META_COLS_KEY = "grid.metacols";
  private static final String ROWS_KEY = "grid.rows";
  private static final String COLS_KEY = "grid.cols";
  private static final String MIN_DIAMETER_KEY = "grid.minDiameter";
  private static final String MAX_DIAMETER_KEY = "grid.maxDiameter";
  private static final String NAME_KEY = "grid.name";
  private static final String TYPE_KEY = "grid.type";

  /**
   * Defaults that hold until a loader or setter replaces them: 4×4 blocks of 8 rows by 12 columns,
   * with both diameters 9.
   */
  private int metaRows = 4;
  private int metaCols = 4;
  private int rows = 8;
  private int cols = 12;
  private double minDiameter = 9;
  private double maxDiameter = 9;

  private String name = "";
  private int type = TYPE_FIRST;
  /**
   * Lists every element tag; readFrom uses only its length.
   */
  private static final String[] TAGS = {
      META_ROWS_TAG, META_COLS_TAG, ROWS_TAG, COLS_TAG, MIN_DIAMETER_TAG,
      MAX_DIAMETER_TAG, TYPE_TAG, NAME_TAG
  };

  /**
   * Passes a lower bound of 1 for the counts and 0 for the type. Observers are notified once,
   * after all eight fields are read. A ValueParseException from any key propagates with the fields
   * read before it already updated.
   */
  public void readProperties(Properties p) throws ValueParseException {
    metaRows = PropertyReader.getIntAtLeast(p, META_ROWS_KEY, metaRows, 1);
    metaCols = PropertyReader.getIntAtLeast(p, META_COLS_KEY, metaCols, 1);
    rows = PropertyReader.getIntAtLeast(p, ROWS_KEY, rows, 1);
    cols = PropertyReader.getIntAtLeast(p, COLS_KEY, cols, 1);
    minDiameter = PropertyReader.getPositiveDouble(p, MIN_DIAMETER_KEY, minDiameter);
    maxDiameter = PropertyReader.getPositiveDouble(p, MAX_DIAMETER_KEY, maxDiameter);
    name = PropertyReader.getString(p, NAME_KEY, name);
    type = PropertyReader.getIntAtLeast(p, TYPE_KEY, type, 0);
    setChanged();
    notifyObservers();
  }

  /**
   * Writes all eight values as strings, using Integer.toString and Double.toString.
   */
  public void writeProperties(Properties p) {
    p.put(META_ROWS_KEY, Integer.toString(metaRows));
    p.put(META_COLS_KEY, Integer.toString(metaCols));
    p.put(ROWS_KEY, Integer.toString(rows));
    p.put(COLS_KEY, Integer.toString(cols));
    p.put(MIN_DIAMETER_KEY, Double.toString(minDiameter));
    p.put(MAX_DIAMETER_KEY, Double.toString(maxDiameter));
    p.put(NAME_KEY, name);
    p.put(TYPE_KEY, Integer.toString(type));
  }

  /**
   * Rejects any node not named Grid, then matches each element child by name and parses its first
   * child, the text node, with the current value as default. Non-element children such as
   * whitespace are skipped, unknown element names change nothing, and a later duplicate element
   * overwrites an earlier one.
   */
  public void readFrom(Node n) throws ValueParseException {

    if (!XML_TAG.equals(n.getNodeName())) {
      throw new IllegalArgumentException("Bad node type.  Expected " + XML_TAG + " but found " + n.getNodeName());
    }
    NodeList nodes = n.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
        Node child = nodes.item(i);
        // Each matching branch breaks straight out, so a known tag is handled once.
        for (int ii = 0; ii < TAGS.length; ii++) {
          if (META_ROWS_TAG.equals(child.getNodeName())) {
            metaRows = DomUtil.readIntAtLeast(child.getFirstChild(), META_ROWS_TAG, metaRows, 1);
            break;
          } else if (META_COLS_TAG.equals(child.getNodeName())) {
            metaCols = DomUtil.readIntAtLeast(child.getFirstChild(), META_COLS_TAG, metaCols, 1);
            break;
          } else if (ROWS_TAG.equals(child.getNodeName())) {
            rows = DomUtil.readIntAtLeast(child.getFirstChild(), ROWS_TAG, rows, 1);
            break;
          } else if (COLS_TAG.equals(child.getNodeName())) {
            cols = DomUtil.readIntAtLeast(child.getFirstChild(), COLS_TAG, cols, 1);
            break;
          } else if (MIN_DIAMETER_TAG.equals(child.getNodeName())) {
            minDiameter = DomUtil.readPositiveDouble(child.getFirstChild(), MIN_DIAMETER_TAG, minDiameter);
            break;
          } else if (MAX_DIAMETER_TAG.equals(child.getNodeName())) {
            maxDiameter = DomUtil.readPositiveDouble(child.getFirstChild(), MAX_DIAMETER_TAG, maxDiameter);
            break;
          } else if (NAME_TAG.equals(child.getNodeName())) {
            name = DomUtil.readString(child.getFirstChild(), NAME_TAG, name);
            break;
          } else if (TYPE_TAG.equals(child.getNodeName())) {
            type = DomUtil.readIntAtLeast(child.getFirstChild(), TYPE_TAG, type, 0);
            break;
          }
        }
      }
    }
  }

  /**
   * Emits the eight values in a fixed order as text-only child elements; readFrom accepts them in
   * any order.
   */
  public Node toXml(Document d) {
    Element result = d.createElement(XML_TAG);
    appendTextElement(d, result, META_ROWS_TAG, Integer.toString(metaRows));
    appendTextElement(d, result, META_COLS_TAG, Integer.toString(metaCols));
    appendTextElement(d, result, ROWS_TAG, Integer.toString(rows));
    appendTextElement(d, result, COLS_TAG, Integer.toString(cols));
    appendTextElement(d, result, MIN_DIAMETER_TAG, Double.toString(minDiameter));
    appendTextElement(d, result, MAX_DIAMETER_TAG, Double.toString(maxDiameter));
    appendTextElement(d, result, NAME_TAG, name);
    appendTextElement(d, result, TYPE_TAG, Integer.toString(type));
    return result;
  }


  private void appendTextElement(Document d, Node parent, String tagName, String value) {
    Node ans = d.createElement(tagName);
    ans.appendChild(d.createTextNode(value));
    parent.appendChild(ans);
  }


  public int getMetaRows() {
    return metaRows;
  }

  public int getMetaCols() {
    return metaCols;
  }

  public int getRows() {
    return rows;
  }

  public int getCols() {
    return cols;
  }

  public double getMinDiameter() {
    return minDiameter;
  }

  public double getMaxDiameter() {
    return maxDiameter;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  /**
   * Setters store the value without the bounds the loaders pass and notify at once, so setting
   * several fields sends one notification per field.
   */
  public void setMetaRows(int metaRows) {
    this.metaRows = metaRows;
    setChanged();
    notifyObservers();
  }

  public void setMetaCols(int metaCols) {
    this.metaCols = metaCols;
    setChanged();
    notifyObservers();
  }

  public void setRows(int rows) {
    this.rows = rows;
    setChanged();
    notifyObservers();
  }

  public void setCols(int cols) {
    this.cols = cols;
    setChanged();
    notifyObservers();
  }

  public void setMinDiameter(double minDiameter) {
    this.minDiameter = minDiameter;
    setChanged();
    notifyObservers();
  }

  public void setMaxDiameter(double maxDiameter) {
    this.maxDiameter = maxDiameter;
    setChanged();
    notifyObservers();
  }

  public void setName(String name) {
    this.name = name;
    setChanged();
    notifyObservers();
  }

  public void setType(int type) {
    this.type = type;
    setChanged();
    notifyObservers();
  }

}
