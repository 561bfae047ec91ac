/*
 * Holds the image viewer's interface preferences and converts them to and from a DOM element named
 * UIsettings. These preferences are the window bounds, preview magnification, intensity remap
 * bounds and center, reverse-colour toggle, always-on-top flag, update settings and a prompt flag.
 * The constructor fills in defaults sized to the current screen. loadFromXml then overwrites only
 * the values whose elements are present, and toXml writes every value back under the same tags.
 * Properties-based persistence is refused outright. The reverse-colour state lives in a Swing
 * toggle model that widgets can share, and removeAllListeners detaches whatever has been attached
 * to that model.
 */
package com.ixbenia.image;

import com.syrevan.common.settings.SettingsXmlException;
import com.ixbenia.AUTOUPDATE.ProductUpdater;
import com.ixbenia.settings.PersistentSettings;
import com.ixbenia.util.DomUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;

import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UiSettings extends Observable implements PersistentSettings
{
    /**
     * Root element name; loadFromXml rejects any node with a different name, and toXml creates its
     * element with this name.
     */
    public static final String UI_SETTINGS_TAG = "UIsettings";
    private static final String WINDOW_LOCATION_TAG = "WINDOW_LOCATION";
    private static final String PREVIEW_MAGNIFICATION_TAG = "PREVIEW_MAGNIFICATION";
    private static final String RECTANGLE_TAG = "RECTANGLE";

    private static final String REMAP_SETTINGS_TAG = "REMAP_SETTINGS";
    private static final String REMAP_UPPERBOUND_TAG = "REMAP_UPPERBOUND";
    private static final String REMAP_LOWERBOUND_TAG = "REMAP_LOWERBOUND";
    private static final String REMAP_CENTER_TAG = "REMAP_CENTER";
    private static final String REMAP_CENTERY_TAG = "REMAP_CENTERY";
    private static final String REVERSE_COLOR_TAG = "REVERSE_COLOR";
    private static final String ON_TOP_TAG = "ON_TOP";
    
    private static final String UPDATE_SETTINGS_TAG = "UPDATE_SETTINGS";
    private static final String UPDATE_TYPE_TAG = "UPDATE_TYPE";
    private static final String LAST_UPDATE_TAG = "LAST_UPDATE";
    
    private static final String PROMPT_IMAGERESOLUTION_MISSING_TAG = "PROMPT_IMAGERESOLUTION_MISSING";
  
    /**
     * Stored and handed out only as copies through the setter and getter, so outside edits to a
     * Rectangle never reach this field.
     */
    private Rectangle windowLocation;
    /**
     * Default used when the file has no magnification element; values loaded from XML are held to
     * a minimum of 1.0, but the setter accepts anything.
     */
    private double previewMagnification = 4.0d;
    private int remapUpperBound;
    private int remapLowerBound;
    private int remapCenter;
    private double remapCenterY;
    /**
     * Kept as a button model instead of a plain boolean so a toggle button built on the same model
     * and setReverseColor see one shared state.
     */
    private JToggleButton.ToggleButtonModel reverseColorModel;
    private boolean onTop;
    private int updateType;
    /**
     * Starts as the current date and time in the default time zone and is replaced only by a
     * loaded or set value.
     */
    private GregorianCalendar lastUpdate;
    /**
     * Left at the Java default of false unless loaded or set.
     */
    private boolean promptImageResolutionMissing;
    
    
    public UiSettings()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Window covers 85% of each screen dimension and is centred; on a 1920x1080 screen it is
        // 1632x918 at (144, 81).
        int width = (int)(0.85d * screenSize.width);
        int height = (int)(0.85d * screenSize.height);
        
        int ux = (screenSize.width - width) / 2;
        int uy = (screenSize.height - height) / 2;

        windowLocation = new Rectangle(ux, uy, width, height);
        
        remapLowerBound = 0;
        remapUpperBound = 65535;
        // With these defaults this is (65535 - 0) / 2 = 32767 by integer division.
        remapCenter = (this.remapUpperBound - this.remapLowerBound)/2;
        remapCenterY = 0.5d;
        this.reverseColorModel = new JToggleButton.ToggleButtonModel();
        this.reverseColorModel.setSelected(false);
        this.onTop = true;
        this.updateType = 0;
        this.lastUpdate =new GregorianCalendar();
    }

    public void loadFromProperties(Properties properties)
    {
        // Callers must persist through loadFromXml and toXml; both Properties methods always
        // throw.
        throw new UnsupportedOperationException("XML version should be used");
    }

    public void saveToProperties(Properties properties)
    {
        throw new UnsupportedOperationException("XML version should be used");
    }

    public void loadFromXml(Node node)
        throws SettingsXmlException
    {
        // A wrongly named node raises the unchecked IllegalArgumentException, not the declared
        // SettingsXmlException.
        if(!UI_SETTINGS_TAG.equals( node.getNodeName()))
        {
            throw new IllegalArgumentException("Found: " + node.getNodeName() + ", Expected: " + UI_SETTINGS_TAG);
        }
        
        // Top-level children are looked up by element name, so their order in the file does not
        // matter, and any absent element leaves its current value in place.
        Map children = DomUtil.getChildrenByName(node);
        
        Node ppnode = (Node) children.get(PREVIEW_MAGNIFICATION_TAG); 
        if(ppnode != null)
        {
            // The value is read from the element's first child, its text; the current value and
            // the lower limit 1.0 are passed along.
            this.previewMagnification = DomUtil.readDoubleAtLeast(ppnode.getFirstChild(),
                PREVIEW_MAGNIFICATION_TAG,
                this.previewMagnification,
                1.0d);
        }
        
        Node loc = (Node) children.get(WINDOW_LOCATION_TAG);
        
        if(loc != null)
        {
            // The rectangle is looked up under the literal child name "Rectangle" inside the
            // window location element.
            Node rectNode = (Node) DomUtil.getChildrenByName(loc).get("Rectangle");
            
            this.windowLocation = DomUtil.readRectangle(rectNode);
        }
        
        
        Node reverseNode = (Node) children.get(REVERSE_COLOR_TAG);
        
        if(reverseNode != null)
        {
            Node firstChild = reverseNode.getFirstChild();            
            this.reverseColorModel.setSelected(DomUtil.readBoolean(firstChild, REVERSE_COLOR_TAG, true));
        }
        
        Node remapSettings = (Node) children.get(REMAP_SETTINGS_TAG);
                  
        if(remapSettings != null)
        {
            // Each nested value is read only when it appears inside the remap group. Non-element
            // children such as whitespace text are skipped and unknown tags are ignored. If a tag
            // repeats, the later occurrence overwrites the earlier one.
            NodeList childNodes = remapSettings.getChildNodes();
            
            for(int i = 0; i < childNodes.getLength(); i++)
            {
                if(childNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                
                Node item = childNodes.item(i);
                
                if(REMAP_UPPERBOUND_TAG.equals(item.getNodeName()))
                {
                    // Each remap value is read on its own with limits 0 and 65536, so nothing here
                    // relates the lower bound, upper bound and center to one another.
                    this.remapUpperBound = DomUtil.readIntInRange(item.getFirstChild(),
                            REMAP_UPPERBOUND_TAG,
                            this.remapUpperBound,
                            0,
                            65536);
                }
                else if (REMAP_LOWERBOUND_TAG.equals(item.getNodeName()))
                {
                    this.remapLowerBound = DomUtil.readIntInRange(item.getFirstChild(),
                            REMAP_LOWERBOUND_TAG,
                            this.remapLowerBound,
                            0,
                            65536);
                }
                else if (REMAP_CENTER_TAG.equals(item.getNodeName()))
                {
                    this.remapCenter = DomUtil.readIntInRange(item.getFirstChild(),
                            REMAP_CENTER_TAG,
                            this.remapCenter,
                            0,
                            65536);
                }
                else if (REMAP_CENTERY_TAG.equals(item.getNodeName()))
                {
                    // The vertical center is a fraction, read with limits 0.0 and 1.0.
                    this.remapCenterY = DomUtil.readDoubleInRange(item.getFirstChild(),
                            REMAP_CENTERY_TAG,
                            this.remapCenterY, 0.0d, 1.0d);
                }
            }
        }
        Node ontopNode = (Node) children.get(ON_TOP_TAG);
        
        if(ontopNode != null)
        {
            this.onTop = DomUtil.readBoolean(ontopNode.getFirstChild(), ON_TOP_TAG, true);
        }
        
        Node updateSettings = (Node) children.get(UPDATE_SETTINGS_TAG);
        
        if(updateSettings != null)
        {
            // Same element-only scan as the remap group, applied to the update settings group.
            NodeList childNodes = updateSettings.getChildNodes();
            
            for(int i = 0; i < childNodes.getLength(); i++)
            {
                if(childNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                {
                    continue;
                }
                
                Node item = childNodes.item(i);
                
                if(UPDATE_TYPE_TAG.equals(item.getNodeName()))
                {
                    this.updateType = DomUtil.readIntInRange(item.getFirstChild(),
                            UPDATE_TYPE_TAG,
                            this.updateType,
                            0,
                            65536);
                }
                else if (LAST_UPDATE_TAG.equals(item.getNodeName()))
                {
                    // The stored date is formatted to text and passed with the read, and the
                    // result is parsed back into a calendar. The date survives a save and load
                    // only because toXml writes it with the same ProductUpdater format.
                    String readString = DomUtil.readString(item.getFirstChild(), LAST_UPDATE_TAG, ProductUpdater.formatDate(this.lastUpdate));
                    this.lastUpdate = ProductUpdater.parseDate(readString);
                }
               
            }
        }
    
        Node promptImageResMissingNode = 
            (Node) children.get(PROMPT_IMAGERESOLUTION_MISSING_TAG);
        if(promptImageResMissingNode != null)
        {
            // Unlike the toggles above, this flag starts false when never saved; if the element is
            // present it is read with true passed as the third argument.
            this.promptImageResolutionMissing = 
                DomUtil.readBoolean(
                       promptImageResMissingNode.getFirstChild(), 
                       PROMPT_IMAGERESOLUTION_MISSING_TAG, true);
        }    
    }

    public Node toXml(Document document)
    {
        // The element is created by the given document but not attached to it; the caller must
        // append the returned node.
        Node uiNode = document.createElement(UI_SETTINGS_TAG);
        DomUtil.appendDoubleElement(uiNode, PREVIEW_MAGNIFICATION_TAG, this.previewMagnification);
        
        Element windowLocationNode = document.createElement(WINDOW_LOCATION_TAG);
        
        windowLocationNode.appendChild(DomUtil.createRectangleElement(this.windowLocation, document));
        
        uiNode.appendChild(windowLocationNode);
        
        Element reverseColorNode = document.createElement(REVERSE_COLOR_TAG);
        // Booleans are written as the text true or false, one element per flag, matching what
        // readBoolean is handed on load.
        Boolean bool = new Boolean(this.reverseColorModel.isSelected());
        reverseColorNode.appendChild(document.createTextNode(bool.toString()));
        uiNode.appendChild(reverseColorNode);
        
        // The four remap values are nested in one group element, which is the only place
        // loadFromXml looks for them.
        Element remapSettingsNode = document.createElement(REMAP_SETTINGS_TAG);
        
        DomUtil.appendIntElement(remapSettingsNode, REMAP_UPPERBOUND_TAG, this.remapUpperBound);
        
        DomUtil.appendIntElement(remapSettingsNode, REMAP_LOWERBOUND_TAG, this.remapLowerBound);
        
        DomUtil.appendIntElement(remapSettingsNode, REMAP_CENTER_TAG, this.remapCenter);
        
        DomUtil.appendDoubleElement(remapSettingsNode, REMAP_CENTERY_TAG, this.remapCenterY);
        
        uiNode.appendChild(remapSettingsNode);
        
        Element onTopNode = document.createElement(ON_TOP_TAG);
        onTopNode.appendChild(document.createTextNode(new Boolean(this.onTop).toString()));
        uiNode.appendChild(onTopNode);
        
        Element updateNode = document.createElement(UPDATE_SETTINGS_TAG);
        
        DomUtil.appendIntElement(updateNode, UPDATE_TYPE_TAG, this.updateType);
        
        // Written as text through ProductUpdater so loadFromXml can parse it back with the
        // matching method.
        DomUtil.appendTextElement(updateNode, LAST_UPDATE_TAG, ProductUpdater.formatDate(this.lastUpdate));
        
        uiNode.appendChild(updateNode); 
    
        Element promptImageResMissingNode = 
            document.createElement(PROMPT_IMAGERESOLUTION_MISSING_TAG);
        promptImageResMissingNode.appendChild(
            document.createTextNode(
                new Boolean(this.promptImageResolutionMissing).toString()));
        uiNode.appendChild(promptImageResMissingNode);
        return uiNode;
    }

    public void setWindowLocation(Rectangle rectangle)
    {
        // Copying the argument means later changes the caller makes to its Rectangle do not move
        // the saved window.
        this.windowLocation = new Rectangle(rectangle);
    }

    public Rectangle getWindowLocation()
    {
        // Returns a fresh copy, so callers may change the result freely.
        return new Rectangle(windowLocation);
    }
    
    public double getPreviewMagnification()
    {
        return this.previewMagnification;
    }

    public void setPreviewMagnification(double magn)
    {
        // Stored without the 1.0 minimum that loadFromXml applies.
        this.previewMagnification = magn;
    }
    
    public void setRemapUpperBound(int remapUpperBound)
    {
        // Remap setters store values unchecked; only loading from XML passes range limits.
        this.remapUpperBound = remapUpperBound;
    }
    
    public int getRemapUpperBound()
    {
        return this.remapUpperBound;
    }

    public void setRemapLowerBound(int remapLowerBound)
    {
        this.remapLowerBound = remapLowerBound;
    }
    
    public int getRemapLowerBound()
    {
        return this.remapLowerBound;
    }
    
    public void setRemapCenter(int remapCenter)
    {
        this.remapCenter = remapCenter;
    }
    
    public int getRemapCenter()
    {
        return this.remapCenter;
    }
    
    public void setRemapCenterY(double remapCenterY)
    {
        this.remapCenterY = remapCenterY;
    }
    
    public double getRemapCenterY()
    {
        return this.remapCenterY;
    }

    public JToggleButton.ToggleButtonModel getReverseColorModel()
    {
        // Returns the live model, not a copy; attaching it to a button links the button to this
        // setting.
        return this.reverseColorModel;
    }
    
    public void setReverseColor(boolean reverse)
    {
        // Goes through the shared model, so listeners registered on it are notified when the
        // selection changes.
        this.reverseColorModel.setSelected(reverse);
    }
    
    public boolean isReverseColor()
    {
        return this.reverseColorModel.isSelected();
    }

    public void setOnTop(boolean onTop)
    {
        this.onTop = onTop;
    }
    
    public boolean isOnTop()
    {
        return this.onTop;
    }
    
    public void setLastUpdate(GregorianCalendar lastUpdate)
    {
        // Stores the caller's calendar itself, and getLastUpdate hands the same instance back, so
        // changes through either reference alter the saved date.
        this.lastUpdate = lastUpdate;
    }
    
    public GregorianCalendar getLastUpdate()
    {
        return this.lastUpdate;
    }

    public void setUpdateType(int updateType)
    {
        this.updateType = updateType;
    }
    
    public int getUpdateType()
    {
        return this.updateType;
    }
    
    public void setPromptImageResolutionMissing(boolean promptImageResolutionMissing)
    {
        this.promptImageResolutionMissing = promptImageResolutionMissing;
    }
    
    public boolean isPromptImageResolutionMissing()
    {
        return this.promptImageResolutionMissing;
    }
    
    /**
     * Detaches every action, item and change listener from the reverse-colour model so it stops
     * notifying widgets. Observers registered through Observable are not touched. Each loop walks
     * an array fetched before any removal, so removing entries does not disturb the iteration.
     */
    public void removeAllListeners()
    {
        ActionListener[] actionListeners = this.reverseColorModel.getActionListeners();
        
        for(int i = 0; i < actionListeners.length; i++)
        {
            this.reverseColorModel.removeActionListener(actionListeners[i]);
        }
        
        ItemListener[] itemListeners = this.reverseColorModel.getItemListeners();
        
        for(int i = 0; i < itemListeners.length; i++)
        {
            this.reverseColorModel.removeItemListener(itemListeners[i]);
        }
        
        ChangeListener[] changeListeners = this.reverseColorModel.getChangeListeners();
        
        for(int i = 0; i < changeListeners.length; i++)
        {
            this.reverseColorModel.removeChangeListener(changeListeners[i]);
        }
    }
}
