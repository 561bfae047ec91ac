/*
 * Shows the images of an ImageSet as a JList of colored labels, with a BrightnessContrastPanel
 * below it and a popup menu of per-image operations. The list shares the image set's selection
 * model, so each selection change reaches selectionListener, which enables the controls and loads
 * the selected images' statistics into the brightness panel. ImageListModel observes the image set
 * and rebuilds or refreshes its labels on state events. The invert and flip items push undo edits
 * onto the shared UndoRedoManager, and rotation pushes a TransformEdit. The constructor registers
 * listeners on the image set, and dispose removes those same four registrations.
 */
package com.ixbenia.imagene.ui;

import com.syrevan.action.ActionMap;
import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.chart.AffineViewPort;
import com.ixbenia.gui.ColorIcon;
import com.ixbenia.swing.MenuUtils;
import com.ixbenia.swing.UndoRedoManager;
import com.ixbenia.i18n.Terms;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;
import com.ixbenia.image.ImageStrings;
import com.ixbenia.image.UiSettings;
import com.ixbenia.image.event.FlagEvent;
import com.ixbenia.image.event.FlagListener;
import com.ixbenia.image.event.StateListener;
import com.ixbenia.image.tools.TransformEdit;
import com.ixbenia.image.ui.BrightnessContrastPanel;
import com.ixbenia.image.ui.ImageInfoDialog;
import com.ixbenia.image.ui.LookupTableModel;
import com.ixbenia.imagene.SettingsKeys;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.util.ResourceLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * View of images in an ImageSet. The view display includes both a list 
 * representation of images along with a thumbnail view for the currently
 * selected images in the list.
 * <br/><br/>
 * Clients should dispose of this object when no longer needed.<br/>
 * 
 */
public class ImageListPanel extends javax.swing.JPanel
{
    /**
     * Source of the images, the selection model, colors and flags that every part of the panel
     * reads and changes.
     */
    protected ImageSet imageSet;
    private JCheckBoxMenuItem invertItem;
    private JCheckBoxMenuItem hideItem;
    private JCheckBoxMenuItem flipItem;
    protected JMenuItem imageInfoItem;
    private JMenu rotateMenu;
    private UiSettings uiSettings;
    /**
     * Refitted with fitToView after each rotation.
     */
    private AffineViewPort viewer;
    /**
     * Same object as thumbnailPanel, cast once in the constructor; its enabled state also tells
     * selectionListener whether the controls are already switched on.
     */
    private BrightnessContrastPanel brightnessPanel;

    /** Creates new form ImageListPanel
     * @param imageSet the image collection to display
     * @param actions the action map with actions to add to the popup menu, at least
     * "Load Images" and "Remove Selected Images"
     * @param uiSettings application-defined UI settings
     * @param viewer viewer that is fitted to view after a rotation
     */
    public ImageListPanel(ImageSet imageSet, ActionMap actions, UiSettings uiSettings, AffineViewPort viewer)
    {
        this.imageSet = imageSet;
        this.uiSettings = uiSettings;
        this.viewer = viewer;
        // Must run first, because it creates list, thumbnailPanel and autoAdjustButton, which the
        // following lines use.
        initComponents();
        brightnessPanel = (BrightnessContrastPanel) thumbnailPanel;
        brightnessPanel.setEnabled (false);
        // ImageListModel reads list.getFont() while it builds its labels, so it can only be
        // created after initComponents.
        listModel = new ImageListModel();
        list.setModel (listModel);
        // the label will color itself as specified by selection, then label paints itself
        list.setCellRenderer (new ListCellRenderer()
        {
            public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel) value;
                label.setOpaque (true);
                if (isSelected)
                {
                    label.setForeground (list.getSelectionForeground());
                    label.setBackground (list.getSelectionBackground());
                }
                else
                {
                    label.setForeground (list.getForeground());
                    label.setBackground (list.getBackground());
                }
                label.setBorder (border);
                return label;
            }

            // One border instance is shared by every cell.
            private Border border = BorderFactory.createEmptyBorder (2, 2, 2, 2);
        });
        ListSelectionModel model = imageSet.getSelectionModel();
        // The list and the image set now share one selection model, so selecting a row is the
        // image set's selection, and selectionListener and the color action hear the same events.
        list.setSelectionModel (model);
        model.addListSelectionListener (selectionListener);
        invertItem = new JCheckBoxMenuItem (Terms.lookup (ImageStrings.IMAGE_LABEL, "Invert_Values"));
        invertItem.setEnabled (false);
        // Repeated toggles on an unchanged selection reuse the edit still on top of the undo
        // stack, so they collapse into one undo step whose saved values are those from before the
        // first toggle.
        invertItem.addActionListener (new ActionListener()
        {
            private InvertAction edit;

            public void actionPerformed (ActionEvent event)
            {
                if (!isCurrentEdit())
                {
                    edit = new InvertAction (imageSet);
                    UndoRedoManager.getInstance().push (edit);
                }
                // The flag is set before captureNewInverted reads isFloatMode from the first
                // selected image, so the redo value is the state after the toggle.
                imageSet.setSelectedFlag (invertItem.isSelected());
                edit.captureNewInverted();
            }

            // True only when an edit exists, it covers the same indices as the current selection,
            // the manager is dirty, and that edit is the manager's current one; otherwise a new
            // edit is pushed.
            private boolean isCurrentEdit()
            {
                UndoRedoManager o = UndoRedoManager.getInstance();
                if ((edit != null) && edit.isSameSelection() &&
                    o.isDirty() && (o.getCurrent() == edit))
                    return true;
                return false;
            }
        });
        hideItem = new JCheckBoxMenuItem (Terms.lookup (ImageStrings.IMAGE_LABEL, "Hide"));
        hideItem.setEnabled (false);
        hideItem.addActionListener (new ActionListener()
        {
            public void actionPerformed (ActionEvent event)
            {
                // A checked Hide item means the selected images are made not visible.
                imageSet.setSelectedVisible (!hideItem.isSelected());
            }
        });
        flipItem = new JCheckBoxMenuItem (Terms.lookup (ImageStrings.IMAGE_LABEL, "Flip_Horizontal"));
        flipItem.setEnabled (false);
        flipItem.addActionListener (new ActionListener()
        {
            private FlipHorizontalAction edit;

            public void actionPerformed (ActionEvent event)
            {
                if (!isCurrentEdit())
                {
                    edit = new FlipHorizontalAction (imageSet);
                    UndoRedoManager.getInstance().push (edit);
                }
                // Same reuse rule as invert; after captureNewFlip reads isMirrored from the first
                // selected image, refreshLabels updates the flipped suffix in the list text.
                imageSet.setSelectedInterpolation (flipItem.isSelected());
                edit.captureNewFlip();
                listModel.refreshLabels();
            }

            private boolean isCurrentEdit()
            {
                UndoRedoManager o = UndoRedoManager.getInstance();
                if ((edit != null) && edit.isSameSelection() &&
                    o.isDirty() && (o.getCurrent() == edit))
                    return true;
                return false;
            }
        });

        rotateMenu = new JMenu (Terms.lookup (ImageStrings.IMAGE_LABEL, "Rotate"));
        rotateMenu.setEnabled (false);
        String title = Terms.lookup (ImageStrings.IMAGE_LABEL, "Image_Info");
        imageInfoItem = new JMenuItem (title);
        imageInfoItem.setEnabled (false);
        imageInfoItem.addActionListener (new ActionListener()
        {
            public void actionPerformed (ActionEvent event)
            {
                // Uses the title captured from the enclosing constructor; this item is only
                // enabled when exactly one image is selected, so getSelectedInfo describes that
                // image.
                ImageInfoDialog dialog = new ImageInfoDialog (ImageneGui.getInstance(), title, true);
                dialog.showFileInfo (imageSet.getSelectedInfo());
                dialog.setVisible (true);
            }
        });
        // Kept in a field so dispose can remove it. With isAdd true and three images selected,
        // invert, flip and rotate are enabled, while info and auto-adjust stay disabled because
        // they need exactly one. The hide item is not touched here.
        imageSet.addListener (flagListener = new FlagListener()
        {
            public void onToggle (boolean isAdd)
            {
                boolean nonEmpty = imageSet.getSelectedIndices().length > 0;
                boolean singleEmpty = imageSet.getSelectedIndices().length == 1;
                invertItem.setEnabled (isAdd && nonEmpty);
                flipItem.setEnabled (isAdd && nonEmpty);
                imageInfoItem.setEnabled (isAdd && singleEmpty);
                rotateMenu.setEnabled (isAdd && nonEmpty);
                autoAdjustButton.setEnabled (isAdd && singleEmpty);
            }
        });
        // Must come after the check-box items and rotateMenu are created, since the popup adds
        // them.
        buildPopupMenu (actions);
        autoAdjustButton.setIcon (ResourceLoader.instance.getIcon ("intensityicon.gif"));
        autoAdjustButton.setToolTipText (Terms.lookup (ImageStrings.IMAGE_LABEL, "Auto_adjust"));
        autoAdjustButton.setEnabled (false);

        // Hands the whole image set to the brightness panel, which sets its channel data from it.
        autoAdjustButton.addActionListener (new ActionListener()
        {
            public void actionPerformed (ActionEvent event)
            {
                brightnessPanel.setChannelData (imageSet);
            }
        });
    }

    /**
     * Missing "Load Images" or "Remove Selected Images" actions are only reported on stderr, and
     * building continues; in headless mode both entries are left out. This method also assigns
     * colorAction, which dispose reads.
     */
    protected void buildPopupMenu (ActionMap actions)
    {
        popupMenu = new JPopupMenu();

        if (actions.getAction ("Load Images") == null)
            System.err.println ("LOAD null");
        if (actions.getAction ("Remove Selected Images") == null)
            System.err.println ("REMOVE null");
        if (!ImageneGui.getInstance().isHeadless())
        {
            MenuUtils.addAction (popupMenu, actions.getAction ("Load Images"));
            MenuUtils.addAction (popupMenu, actions.getAction ("Remove Selected Images"));
        }
        MenuUtils.addAction (popupMenu, colorAction = new SelectColorAction());
        popupMenu.add (invertItem);
        popupMenu.add (hideItem);
        popupMenu.add (flipItem);
        // Three fixed rotation entries: 90, 180 and 270 degrees.
        rotateMenu.add (new RotateAction (90));
        rotateMenu.add (new RotateAction (180));
        rotateMenu.add (new RotateAction (270));
        popupMenu.add (rotateMenu);
        popupMenu.add (imageInfoItem);

        // The popup trigger arrives on press on some platforms and on release on others, so all
        // three mouse events are checked, and isPopupTrigger decides.
        list.addMouseListener (new MouseAdapter()
        {
            @Override
            public void mousePressed (MouseEvent event)
            {
                maybeShowPopup (event);
            }
            @Override
            public void mouseClicked (MouseEvent event)
            {
                maybeShowPopup (event);
            }
            @Override
            public void mouseReleased (MouseEvent event)
            {
                maybeShowPopup (event);
            }
            
            private void maybeShowPopup (MouseEvent event)
            {
                if (event.isPopupTrigger())
                    popupMenu.show (list, event.getX(), event.getY());
            }
        });
    }

    /**
     * Counts the selected indices in the range 0 to imageSet.size()-1, then fills an array of that
     * length in ascending order. With 5 images and rows 1 and 3 selected, n is 2 and the result is
     * [1, 3]. Selected indices at or beyond size are ignored, and an empty selection gives an
     * empty array.
     */
    public int[] getSelectedIndices (ListSelectionModel model)
    {
        int n = 0;
        for (int i = 0; i < imageSet.size(); i++)
            if (model.isSelectedIndex (i))
                n++;

        int[] result = new int[n];
        int index = 0;
        for (int i = 0; i < imageSet.size(); i++)
            if (model.isSelectedIndex (i))
                result[index++] = i;
        return result;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        // The thumbnail is a BrightnessContrastPanel tied to the image set's toggle model; the
        // constructor later casts it back to that type.
        thumbnailPanel = new BrightnessContrastPanel (uiSettings, imageSet.getToggleModel());
        scrollPane = new JScrollPane();
        list = new JList<JLabel>();
        autoAdjustButton = new JButton();

        thumbnailPanel.setMinimumSize(new Dimension(150, 100));
        thumbnailPanel.setPreferredSize(new Dimension(150, 100));
        scrollPane.setMinimumSize(new Dimension(23, 100));
        list.setMinimumSize(new Dimension(0, 100));
        scrollPane.setViewportView(list);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane and the thumbnail span the full width, and the auto-adjust button sits
        // at the leading edge with a stretchable gap after it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(scrollPane, GroupLayout.DEFAULT_SIZE, 410, Short.MAX_VALUE)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(autoAdjustButton)
                .addContainerGap(367, Short.MAX_VALUE))
            .add(GroupLayout.TRAILING, thumbnailPanel, GroupLayout.PREFERRED_SIZE, 410, GroupLayout.PREFERRED_SIZE)
        );
        // Only the scroll pane grows vertically; the thumbnail keeps its preferred height and the
        // button stays 24 pixels tall.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(scrollPane, GroupLayout.PREFERRED_SIZE, 84, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(thumbnailPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(autoAdjustButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
        );
    }

    /**
     * Returns the same panel that is laid out as the thumbnail.
     */
    public BrightnessContrastPanel getThumbnailView()
    {
        return brightnessPanel;
    }

    /**
     * Clears the popup, takes the list model and the listeners off the image set and drops them;
     * the list gets a selection model of its own.
     */
    public void dispose()
    {
        // popupMenu is left null afterwards, so the panel is not meant to be used again after
        // dispose.
        popupMenu.removeAll();
        popupMenu = null;
        imageSet.removeObserver (listModel);
        imageSet.removeListener (flagListener);
        imageSet.getSelectionModel().removeListSelectionListener (selectionListener);
        imageSet.getSelectionModel().removeListSelectionListener (colorAction.selectionFollower);
        // Gives the list a fresh model, so it stops sharing the image set's selection.
        list.setSelectionModel (new DefaultListSelectionModel());
        listModel = null;
        selectionListener = null;
    }

    /////////////////////////////////////////////
    // GUI

    /** Returns a label per JList item, with a colored icon to mirror the channel color.
     */
    private class ImageListModel extends AbstractListModel implements StateListener
    {
        JLabel[] labels;

        public ImageListModel()
        {
            rebuildLabels();
            // Registered after the first build; dispose removes it with removeObserver.
            imageSet.addObserver (this);
        }
        
        /**
         * A flag-ten event triggers a full rebuild, for example when the number of images may have
         * changed. Flag-two, eight and thirty-two events only refresh text and icons, and all
         * other events are ignored.
         */
        public void onStateChange (FlagEvent event)
        {
            if (event.isFlagTen())
                rebuildLabels();
            else if (event.isFlagTwo() || event.isFlagEight() || event.isFlagThirtyTwo())
                refreshLabels();
        }

        /**
         * Replaces the whole array with one label per image, each using the list's font, then
         * fills them through refreshLabels.
         */
        private void rebuildLabels()
        {
            labels = new JLabel[imageSet.size()];
            for (int i = 0; i < labels.length; i++)
            {
                labels[i] = new JLabel();
                labels[i].setOpaque (true);
                labels[i].setFont (list.getFont());
            }
            refreshLabels();
        }

        private void refreshLabels()
        {
            for (int i = 0; i < labels.length; i++)
            {
                labels[i].setText (labelText (i));
                labels[i].setIcon (makeIcon (i));
            }
            // Notifies the list that the whole range of rows has changed.
            fireContentsChanged (this, 0, imageSet.size() - 1);
        }

        /**
         * Suffixes are appended in a fixed order: hidden, flipped, inverted. Only the hidden
         * suffix gets a leading space, so a hidden, mirrored image reads as its name, a space,
         * then the hidden term and the flipped term, each in brackets.
         */
        private String labelText (int i)
        {
            String s = imageSet.getImage(i).getFullName();
            if (!imageSet.isVisible (i))
                s += " [" + Terms.lookup (ImageStrings.IMAGE_LABEL, "hidden") + "]";
            if (imageSet.getImage(i).isMirrored())
                s += "[" + Terms.lookup (ImageStrings.IMAGE_LABEL, "flipped") + "]";
            if (imageSet.getImage(i).isFloatMode())
                s += "[" + Terms.lookup (ImageStrings.IMAGE_LABEL, "inverted") + "]";
            return s;
        }

        /**
         * A 10 by 10 icon in the image's color.
         */
        private Icon makeIcon (int i)
        {
            return new ColorIcon (imageSet.getColor(i), 10, 10);
        }

        public Object getElementAt (int i)
        {
            // An index past the label array returns null instead of throwing.
            return i < labels.length ? labels[i] : null;
        }

        public int getSize()
        {
            return labels.length;
        }
    }

    /**
     * Popup action that picks a color for one image; it is enabled only while exactly one image is
     * selected, and its 16 by 16 icon shows that image's current color.
     */
    private class SelectColorAction extends BaseAction
    {
        int imageIndex;
        ColorIcon colorIcon;
        /**
         * Kept so dispose can take it off the selection model.
         */
        ListSelectionListener selectionFollower;

        public SelectColorAction()
        {
            super (Terms.lookup (SettingsKeys.IMAGENE_BASE_KEY, "Select_Color"), 
                   new ColorIcon (Color.red, 16, 16));
            colorIcon = (ColorIcon) getValue (SMALL_ICON);
            setEnabled (false);
            imageSet.getSelectionModel().addListSelectionListener (selectionFollower = new ListSelectionListener()
            {
                public void valueChanged (ListSelectionEvent event)
                {
                    // Runs on every selection event, including adjusting ones, and tracks the
                    // single selected index so the dialog opens on the right image.
                    int[] selected = imageSet.getSelectedIndices();
                    if (selected.length == 1)
                    {
                        setImageIndex (selected[0]);
                        setEnabled (true);
                    }
                    else
                        setEnabled (false);
                }
            });
        }

        /**
         * Records the image and repaints the icon with that image's color.
         */
        public void setImageIndex (int index)
        {
            imageIndex = index;
            colorIcon.setColor (imageSet.getColor (imageIndex));
        }

        public void actionPerformed (ActionEvent actionEvent)
        {
            super.actionPerformed (actionEvent);
            // The dialog opens with the image's current color.
            Color color = JColorChooser.showDialog (ImageListPanel.this, "Image Color", imageSet.getColor (imageIndex));
            // dialog was cancelled, keep the current color
            if (color == null)
                return;
            // The icon is set directly to the chosen color rather than read back from the image
            // set.
            imageSet.setColor (imageIndex, color);
            colorIcon.setColor (color);
        }

        public void noAction()
        {
        }
    }

    /** Rotates the selected images by a fixed number of degrees.
     */
    private class RotateAction extends BaseAction
    {
        double radians;
        /**
         * Degrees are turned into negated radians; for example, 90 becomes about -1.5708.
         */
        RotateAction (int degrees)
        {
            super ("" + degrees + " degrees");
            radians = - (Math.PI * degrees) / 180.;
        }
        public void actionPerformed (ActionEvent event)
        {
            // The edit is built from the selection before the transform is applied, then pushed;
            // captureState runs only after the rotation, about the origin, has been
            // preconcatenated. fitToView comes last so the view matches the rotated images.
            TransformEdit edit = new TransformEdit ("Image Rotation", imageSet.getSelectedIndices(), imageSet);
            imageSet.preConcatTransform (-2, AffineTransform.getRotateInstance (radians, 0, 0));
            UndoRedoManager.getInstance().push (edit);
            edit.captureState();
            viewer.fitToView();
        }

        public void noOp()
        {
        }
    }

    /**
     * Undo edit for mirroring. Undo restores each image's own earlier flip, redo applies one
     * shared value to every stored image, and getNext links the undo and redo edits to each other.
     */
    private static class FlipHorizontalAction implements UndoRedoManager.Edit
    {
        /**
         * Snapshot of the selection when the edit is created; later selection changes do not alter
         * it.
         */
        int[] indices;
        boolean[] previousFlips;
        boolean newFlip;
        ImageSet images;
        UndoRedoManager.Edit redo;

        FlipHorizontalAction (ImageSet imageSet)
        {
            images = imageSet;
            indices = images.getSelectedIndices();
            previousFlips = new boolean[indices.length];
            for (int i = 0; i < previousFlips.length; i++)
                previousFlips[i] = images.getImage(indices[i]).isMirrored();
            // The redo edit writes the single newFlip value to every stored index, then fires a
            // change for all images.
            redo = new UndoRedoManager.Edit()
            {
                public String getTitle()
                {
                    return "Redo Flip Horizontal";
                }
                public void refresh()
                {
                    for (int i = 0; i < previousFlips.length; i++)
                        images.getImage(indices[i]).setMirrored (newFlip);
                    images.fireAllChanged();
                }
                public ObservableBoolean getModel() { return images.getFlags(); }
                public UndoRedoManager.Edit getNext() { return FlipHorizontalAction.this; }
            };
        }

        /** return true if the current image selection is the same as the 
         * previous, difference requires creation of new Edit
         */
        boolean isSameSelection()
        {
            int[] selected = images.getSelectedIndices();
            if (selected.length != indices.length)
                return false;
            for (int i = 0; i < selected.length; i++)
                if (indices[i] != selected[i])
                    return false;
            return true;
        }

        // image flag modal action must capture after new value is set, Edit must do this
        void captureNewFlip()
        {
            // Reads only the first stored image, so at least one image must have been selected
            // when the edit was made; the flip item is only enabled with a non-empty selection.
            newFlip = images.getImage(indices[0]).isMirrored();
        }
        @Override
        public String getTitle()
        {
            return "Undo Flip Horizontal";
        }
        
        /**
         * Undo puts back each image's own earlier mirror state, then fires a change for all images
         * so the labels and views update.
         */
        public void refresh()
        {
            for (int i = 0; i < previousFlips.length; i++)
                images.getImage(indices[i]).setMirrored (previousFlips[i]);
            images.fireAllChanged();
        }
        public ObservableBoolean getModel() { return images.getFlags(); }
        public UndoRedoManager.Edit getNext() { return redo; }
    }

    /**
     * Undo edit for inversion, built the same way as the flip edit, but it applies values through
     * setImageFlag, which sets the flag image by image.
     */
    private static class InvertAction implements UndoRedoManager.Edit
    {
        int[] indices;
        boolean[] previousInverts;
        boolean inverted;
        ImageSet images;
        UndoRedoManager.Edit redo;

        InvertAction (ImageSet imageSet)
        {
            images = imageSet;
            indices = images.getSelectedIndices();
            previousInverts = new boolean[indices.length];
            for (int i = 0; i < previousInverts.length; i++)
                previousInverts[i] = images.getImage(indices[i]).isFloatMode();
            // Redo sets the single captured inverted value on every stored index.
            redo = new UndoRedoManager.Edit()
            {
                public String getTitle()
                {
                    return "Redo Invert";
                }
                public void refresh()
                {
                    for (int i = 0; i < previousInverts.length; i++)
                        images.setImageFlag (indices[i], inverted);
                }
                public ObservableBoolean getModel() { return images.getFlags(); }
                public UndoRedoManager.Edit getNext() { return InvertAction.this; }

            };
        }

        // return true if the current image selection is the same as the
        // previous, difference requires creation of new Edit
         
        boolean isSameSelection()
        {
            int[] selected = images.getSelectedIndices();
            if (selected.length != indices.length)
                return false;
            for (int i = 0; i < selected.length; i++)
                if (indices[i] != selected[i])
                    return false;
            return true;
        }

        // capture invert, apply after event
        void captureNewInverted()
        {
            // Like captureNewFlip, this takes the value from the first stored image only, so a
            // non-empty selection is needed.
            inverted = images.getImage(indices[0]).isFloatMode();
        }
        public String getTitle()
        {
            return "Undo Invert";
        }

        /**
         * Restores each image's flag from before the first toggle of this edit.
         */
        public void refresh()
        {
            for (int i = 0; i < previousInverts.length; i++)
                images.setImageFlag (indices[i], previousInverts[i]);
        }
        public ObservableBoolean getModel() { return images.getFlags(); }
        public UndoRedoManager.Edit getNext() { return redo; }
    }

    /**
     * Set by buildPopupMenu and cleared by dispose.
     */
    protected JPopupMenu popupMenu;

    private ImageListModel listModel;
    private SelectColorAction colorAction;
    private FlagListener flagListener;
    /**
     * Main selection handler, registered in the constructor on the image set's selection model.
     */
    private ListSelectionListener selectionListener = new ListSelectionListener()
    {
        public void valueChanged (ListSelectionEvent event)
        {
            // avoid building data twice, only respond to final change value event
            if (event.getValueIsAdjusting())
                return;
            ListSelectionModel source = (ListSelectionModel) event.getSource();
            // set enabled
            int selectedIndex = source.getMinSelectionIndex();
            // A minimum index of -1 means the selection is empty, so every control is disabled.
            if (selectedIndex == -1)
            {
                brightnessPanel.setEnabled (false);
                invertItem.setEnabled (false);
                flipItem.setEnabled (false);
                imageInfoItem.setEnabled (false);
                hideItem.setEnabled (false);
                autoAdjustButton.setEnabled (false);
                rotateMenu.setEnabled (false);
            }
            else 
            {
                // The group of controls is enabled only on the change from an empty to a non-empty
                // selection, with the panel's enabled state as the marker; the info item is
                // decided on every event, because it needs exactly one image.
                if (!brightnessPanel.isEnabled())
                {
                    invertItem.setEnabled (true);
                    hideItem.setEnabled (true);
                    flipItem.setEnabled (true);
                    brightnessPanel.setEnabled (true);
                    autoAdjustButton.setEnabled (true);
                    rotateMenu.setEnabled (true);
                }
                if (imageSet.getSelectedIndices().length == 1)
                    imageInfoItem.setEnabled (true);
                else
                    imageInfoItem.setEnabled (false);
                // Selecting rows 2 and 5 gives selected [2, 5], two statistics entries go to the
                // brightness panel, and the check boxes take their state from image 2;
                // selectedIndex is also 2, since the array is ascending from the minimum.
                int[] selected = getSelectedIndices (source);
                LookupTableModel[] data = new LookupTableModel[selected.length];
                for (int i = 0; i < selected.length; i++)
                    data[i] = imageSet.getImage (selected[i]).getStatistics();
                brightnessPanel.setChannels (data);
                BaseRasterWarp image = imageSet.getImage (selected[0]);
                invertItem.setSelected (image.isFloatMode());
                flipItem.setSelected (image.isMirrored());
                hideItem.setSelected (!imageSet.isVisible (selectedIndex));
            }
        }
    };
    /**
     * Protected so subclasses can reach the list, for example through buildPopupMenu.
     */
    protected JList list;
    private JScrollPane scrollPane;
    private JButton autoAdjustButton;
    /**
     * Declared as a JPanel, but it always holds the BrightnessContrastPanel that brightnessPanel
     * refers to.
     */
    private JPanel thumbnailPanel;

}
