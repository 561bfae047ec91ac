/*
 * Reads typed values (int, double, boolean, string and rectangle) from DOM nodes and writes
 * rectangles and text elements back. The numeric readers follow one pattern: a null node yields
 * the caller's default, text that does not parse raises PropertyException naming the property, and
 * each bounded variant calls its base reader first and then checks the result. Because the check
 * comes after the fallback, the default must itself satisfy the bounds. readRectangle and
 * createRectangleElement share the tag and attribute constants, so an element written by one is
 * read back by the other. The append helpers go through getOwnerDocument, so the parent may be an
 * ordinary node or the Document itself.
 */
package com.ixbenia.util;

import com.syrevan.common.exception.PropertyException;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers that read typed values from DOM nodes, falling back to a default when the node is null
 * and throwing PropertyException when the text does not parse.
 */
public class DomUtil {
    /**
     * Tag and attribute names shared by the rectangle reader and writer; changing one changes both
     * sides of the round trip.
     */
    public static final String RECTANGLE_TAG = "Rectangle";
    public static final String X_ATTR = "x";
    public static final String Y_ATTR = "y";
    public static final String WIDTH_ATTR = "width";
    public static final String HEIGHT_ATTR = "height";

    /**
     * Reads the node's value text, which suits attribute nodes. Integer.parseInt accepts no
     * surrounding whitespace or decimal point, so " 3" or "3.0" is reported as corrupted rather
     * than read as 3.
     */
    public static int readInt(Node intNode, String propertyName, int defaultValue) throws PropertyException {
        if (intNode == null)
            return defaultValue;

        try {
            return Integer.parseInt(intNode.getNodeValue());
        }
        catch (NumberFormatException e) {
            throw new PropertyException("Property " + propertyName + " is corrupted. Should be type int, found " + intNode.getNodeValue());
        }
    }

    public static int readIntAtLeast(Node intNode, String propertyName, int defaultValue, int minValue) throws PropertyException {
        // The default goes through the same check, so with a null node, default 0 and minValue 1
        // this throws instead of returning 0.
        int intVal = readInt(intNode, propertyName, defaultValue);

        if (intVal < minValue)
            throw new PropertyException("Property " + propertyName + " has an illegal value.  It must be at least " + minValue + ".  Found " + intVal);

        return intVal;
    }

    public static int readIntInRange(Node intNode, String propertyName, int defaultValue,
            int minValue, int maxValue) throws PropertyException {
        int intVal = readInt(intNode, propertyName, defaultValue);

        // Both bounds are inclusive: with min 1 and max 10, a value of 10 is returned and 11
        // throws.
        if (intVal < minValue || intVal > maxValue)
                throw new PropertyException("Property " + propertyName + " has an illegal value.  It must be between " + minValue + " and " + maxValue + ".  Found " + intVal);

        return intVal;
    }

    public static double readDouble(Node doubleNode, String propertyName, double defaultValue) throws PropertyException {
        if (doubleNode == null)
            return defaultValue;

        try {
            // Double.parseDouble trims whitespace and accepts "NaN" and "Infinity", so those texts
            // reach the bounded readers, which reject NaN.
            return Double.parseDouble(doubleNode.getNodeValue());
        }
        catch (NumberFormatException e) {
            throw new PropertyException("Property " + propertyName + " is corrupted. Should be type double, found " + doubleNode.getNodeValue());
        }
    }

    public static double readDoubleAtLeast(Node doubleNode, String propertyName, double defaultValue,
            double minValue) throws PropertyException {
        double doubleVal = readDouble(doubleNode, propertyName, defaultValue);

        // Written so that NaN is rejected as well
        if (doubleVal >= minValue)
            return doubleVal;

        throw new PropertyException("Property " + propertyName + " has an illegal value.  It must be at least " + minValue + ".  Found " + doubleVal);
    }

    public static double readDoubleInRange(Node doubleNode, String propertyName, double defaultValue,
            double minValue, double maxValue) throws PropertyException {
        double doubleVal = readDouble(doubleNode, propertyName, defaultValue);

        // Written so that NaN is rejected as well
        if (doubleVal >= minValue && doubleVal <= maxValue)
            return doubleVal;

        throw new PropertyException("Property " + propertyName + " has an illegal value.  It must be between " + minValue + " and " + maxValue + ".  Found " + doubleVal);
    }


    public static boolean readBoolean(Node booleanNode, String propertyName, boolean defaultValue) throws PropertyException {
        if (booleanNode == null)
            return defaultValue;

        // Boolean.valueOf is true only for "true" in any case; anything else falls to the "False"
        // test, so "yes", "1" or "0" are corrupted rather than false.
        if (Boolean.valueOf(booleanNode.getNodeValue()))
            return true;
        else if (booleanNode.getNodeValue().compareToIgnoreCase("False") == 0)
            return false;

        throw new PropertyException("Property " + propertyName + " is corrupted. Should be type boolean, found " + booleanNode.getNodeValue());
    }

    public static double readPositiveDouble(Node doubleNode, String propertyName, double defaultValue)
        throws PropertyException
    {
        double value = readDouble(doubleNode, propertyName, defaultValue);

        // Strictly greater than zero, so 0.0 is rejected here while readDoubleAtLeast with
        // minValue 0 would accept it; NaN also fails this test.
        if (value > 0)
            return value;

        throw new PropertyException("Property " + propertyName + " has an illegal value.  It must be positive.  Found " + value);
    }

    public static String readString(Node stringNode, String propertyName, String defaultValue) {
        if (stringNode != null) {
            // No parsing takes place, so this reader never throws PropertyException.
            return stringNode.getNodeValue();
        }
        else {
            return defaultValue;
        }
    }

    /**
     * rectNode must be a Rectangle element; any other name is a caller error and throws
     * IllegalArgumentException rather than PropertyException.
     */
    public static Rectangle readRectangle(Node rectNode)
        throws PropertyException
    {
        if (!RECTANGLE_TAG.equals(rectNode.getNodeName()))
        {
            throw new IllegalArgumentException("Found: " + rectNode.getNodeName() + 
                                               " Expected: " + RECTANGLE_TAG);
        }
        // A missing attribute makes getNamedItem return null, and readInt then falls back to 0;
        // for example x="5" and width="20" alone give (5, 0, 20, 0).
        NamedNodeMap nameMap = rectNode.getAttributes();
        Rectangle bounds = new Rectangle(0, 0, 0, 0);
        Node attrNode = nameMap.getNamedItem(X_ATTR);
        bounds.x = readInt(attrNode, X_ATTR, 0);

        attrNode = nameMap.getNamedItem(Y_ATTR);
        bounds.y = readInt(attrNode, Y_ATTR, 0);

        attrNode = nameMap.getNamedItem(WIDTH_ATTR);
        bounds.width = readInt(attrNode, WIDTH_ATTR, 0);
        
        attrNode = nameMap.getNamedItem(HEIGHT_ATTR);
        bounds.height = readInt(attrNode, HEIGHT_ATTR, 0);

        return bounds;
    }

    public static Node createRectangleElement(Rectangle value, Document doc)
    {
        // Document.createElement returns an Element, so the cast holds; each field is written as a
        // decimal string that readInt parses back.
        Node node =  doc.createElement(RECTANGLE_TAG);
        Element rectElement = (Element) node;
        rectElement.setAttribute(X_ATTR, Integer.toString(value.x));
        rectElement.setAttribute(Y_ATTR, Integer.toString(value.y));
        rectElement.setAttribute(WIDTH_ATTR, Integer.toString(value.width));
        rectElement.setAttribute(HEIGHT_ATTR, Integer.toString(value.height));

        return  rectElement;
    }

    public static Document getOwnerDocument(Node node) {
        // The DOM gives a Document node no owner document, so a null owner is taken to mean the
        // node is the Document itself and is cast to it.
        Document doc = node.getOwnerDocument();
        if (doc == null) {
            doc = (Document)node;
        }

        return doc;
    }

    /**
     * Builds elementName holding a single text child with elementValue and appends it as the
     * parent's last child; for example appendIntElement(p, "count", 3) adds a count element
     * containing "3".
     */
    public static void appendTextElement(Node parent, String elementName, String elementValue) {
        Node child = getOwnerDocument(parent).createElement(elementName);
        child.appendChild(getOwnerDocument(parent).createTextNode(elementValue));
        parent.appendChild(child);
    }

    public static void appendIntElement(Node parent, String elementName, int elementValue) {
        appendTextElement(parent, elementName, Integer.toString(elementValue));
    }

    public static void appendDoubleElement(Node parent, String elementName, double elementValue) {
        // Double.toString switches to scientific notation for small or large values, for example
        // 1.0E-4 for 0.0001; readDouble parses that form.
        appendTextElement(parent, elementName, Double.toString(elementValue));
    }

    /**
     * Keys are node names, so text children are included under "#text", and when several children
     * share a name only the last one is kept.
     */
    public static Map getChildrenByName(Node parent) {
        NodeList children = parent.getChildNodes();
        Map nameToChild = new HashMap(children.getLength());
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            nameToChild.put(child.getNodeName(), child);
        }

        return nameToChild;
    }
}
