/*
 * Lists the metagrids of the workspace grid in a Swing list and keeps that list's selection in
 * step with the grid's edit-guard selection in both directions, using the updating flag so that
 * one side's change does not echo back. It enables the create-metagrid and delete actions from the
 * selected entry and the grid's selection state, shows the grid name in a read-only field, and
 * attaches right-click menus to the list and the field. The constructor must build the components
 * before it sets the list model and adds listeners. cleanUp detaches those listeners, and the
 * panel cannot be used after it.
 */
package com.ixbenia.imagene.ui;

import com.syrevan.action.ActionMap;
import com.ixbenia.grid.GridSelection;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.GridConstants;
import com.ixbenia.grid.StaggeredGrid;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.grid.events.CellEvent;
import com.ixbenia.grid.events.CellEventListener;
import com.ixbenia.grid.events.GridEvent;
import com.ixbenia.grid.events.GridEventListener;
import com.ixbenia.grid.events.SelectionListener;
import com.ixbenia.grid.placement.MetaGridPlaceTool;
import com.ixbenia.grid.ui.MetaGridCreateDialog;
import com.ixbenia.i18n.Terms;
import com.ixbenia.imagene.action.BaseAction;
import com.ixbenia.void_.tool.ToolManager.ToolAction;
import com.ixbenia.swing.MenuUtils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class NewGridPanel extends JPanel {
    /**
     * Fetched once from the workspace in the constructor; every grid listener below is attached to
     * this instance, so replacing it later would leave the listeners on the old grid.
     */
    private Grid grid;
    /**
     * Created at field initialisation, before the constructor body runs, and disabled there until
     * a list entry is selected.
     */
    private Action deleteAction = new DeleteFieldAction();
    private Action createGridAction;
    private Action createMetaGridAction;
    private Action loadGridAction;
    private Action loadTemplateAction;
    private Action convertToSubgridAction;
    // cleared while the list and the grid selection are being synchronized, to avoid feedback loops
    private boolean updating = true;
    /**
     * The tool behind placeMetaGridAction, cast to MetaGridPlaceTool; showCreateMetaGridDialog
     * primes it with the target grid and counts before firing that action.
     */
    private MetaGridPlaceTool metaGridPlacer;
    private ToolAction placeMetaGridAction;
    /**
     * Shared settings object handed to the metagrid dialog and read again after the dialog closes.
     */
    private GridSettings gridSettings;
    protected JPopupMenu popupMenu;
    // the listeners this panel puts on the grid, taken off again in cleanUp
    private GridListModel gridListModel;
    private CellEventListener cellListener;
    private GridEventListener nameListener;
    private SelectionListener selectionListener;
    protected ImageneGui gui;

    /**
     * initComponents must run first because it creates gridList, which the model and the selection
     * listener are attached to.
     */
    public NewGridPanel(ImageneGui gui) {
        this.gui = gui;
        gridSettings = gui.getWorkspace().getSettings().getGridSettings();
        grid = gui.getWorkspace().getGrid();
        createGridAction = gui.getTerms().getAction("Create Grid");
        convertToSubgridAction = gui.getTerms().getAction("Convert to Single Subgrid");
        loadGridAction = gui.getTerms().getAction("Load Grid");
        loadTemplateAction = gui.getTerms().getAction("Load Template");
        createMetaGridAction = new CreateMetaGridAction();
        initComponents();
        gridListModel = new GridListModel();
        gridList.setModel(gridListModel);
        // The model rebuilds its labels on each grid event, so the list follows additions,
        // removals and renames.
        grid.addListener(gridListModel);
        createMetaGridAction.setEnabled(false);
        deleteAction.setEnabled(false);
        this.placeMetaGridAction = gui.getSettings().getAction("Place Metagrid");
        this.metaGridPlacer = (MetaGridPlaceTool) this.placeMetaGridAction.getTool();
        
        // Grid-to-list direction: the flag is cleared while the list selection is set, so the list
        // listener below sees updating false and does not call selectBlock back into the grid.
        grid.getEditGuard().addListener(cellListener = new CellEventListener() {
            public void onCellEvent(CellEvent event) {
                if (updating) {
                    updating = false;
                    // For example, with one block selected that sits at position 2 of
                    // getMetaGrids, row 2 is selected; with any other selection the list is
                    // cleared.
                    int i = getSingleSelectedIndex();
                    
                    if (i >= 0) {
                        gridList.getSelectionModel().setSelectionInterval(i, i);
                    } else {
                        gridList.getSelectionModel().clearSelection();
                    }
                    updating = true;
                }
            }
        });        

        // List-to-grid direction; it also recomputes both actions' enabled state on every list
        // selection change, including ones caused by the cell listener.
        gridList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                StaggeredGrid m = getSelectedGrid();
                
                // Metagrid creation is offered only for a plain grid: a selected entry with 2 x 3
                // metagrids disables it, a 1 x 1 entry enables it only while the grid has an
                // active selection.
                if (m == null || ((m.getMetaRows() > 1 || m.metaCols > 1))) {
                    createMetaGridAction.setEnabled(false);
                } else {
                    createMetaGridAction.setEnabled(grid.isSelectionActive());
                }

                if (m == null) {
                    deleteAction.setEnabled(false);
                } else {
                    boolean enabled = grid.isSelectionActive();
                    deleteAction.setEnabled(enabled);

                    // Only a change that came from the user reaches selectBlock; a change made by
                    // the cell listener arrives with updating false.
                    if (updating) {
                        updating = false;
                        grid.getEditGuard().selectBlock(m);
                        updating = true;
                    }
                }
            }
        });
        
        grid.addListener(nameListener = new GridEventListener() {
            public void onGridEvent(GridEvent e) {
                // The comparison skips setText when the name is unchanged, so unrelated grid
                // events leave the field untouched.
                if (!grid.getInfo().getName().equals(geneIdField.getText())) {
                    geneIdField.setText(grid.getInfo().getName());
                }
            }
        });    
        
        // Recomputes only the create-metagrid action with the same 1 x 1 rule; the delete action
        // is updated only by the list listener.
        grid.addChangeListener(selectionListener = new SelectionListener() {
            public void onSelectionChanged(Grid changed, boolean selected) {
                StaggeredGrid m = getSelectedGrid();
                boolean isJustOne = m != null && m.getMetaRows() == 1 && m.getMetaCols() == 1;
                createMetaGridAction.setEnabled(selected && isJustOne);
            }
        });

        buildGridPopupMenu(gui.getTerms());
        buildGeneIdPopupMenu(gui.getTerms());
    }

    /**
     * In headless mode the create and load items are left out, while the clear, convert and
     * edit-properties items are always added. Being protected, subclasses can replace the menu.
     */
    protected void buildGridPopupMenu(ActionMap actions) {
        popupMenu = new JPopupMenu();
        if (!ImageneGui.isHeadlessMode()) {
            MenuUtils.addMenuItem(popupMenu, createGridAction);
            MenuUtils.addMenuItem(popupMenu, createMetaGridAction);
            MenuUtils.addMenuItem(popupMenu, loadGridAction);
            MenuUtils.addMenuItem(popupMenu, loadTemplateAction);
        }
        MenuUtils.addMenuItem(popupMenu, actions.getAction("Clear MetaGrid"));
        MenuUtils.addMenuItem(popupMenu, actions.getAction("Clear Grid"));  
        MenuUtils.addMenuItem(popupMenu, convertToSubgridAction);
        MenuUtils.addMenuItem(popupMenu, actions.getAction("Edit Grid Properties"));
        // The popup trigger is checked on press, click and release because platforms report it on
        // different mouse events.
        gridList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                maybeShowPopup(event);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                maybeShowPopup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                maybeShowPopup(event);
            }

            private void maybeShowPopup(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    popupMenu.show(gridList, event.getX(), event.getY());
                }
            }
        });

    }

    /**
     * A second popup, attached to the gene ID field, offering the load and clear gene ID actions.
     */
    private void buildGeneIdPopupMenu(ActionMap actions) {
        final JPopupMenu geneIdPopupMenu = new JPopupMenu();
        MenuUtils.addMenuItem(geneIdPopupMenu, actions.getAction("Load Gene IDs"));
        MenuUtils.addMenuItem(geneIdPopupMenu, actions.getAction("Clear Gene IDs"));
        geneIdField.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                maybeShowPopup(event);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                maybeShowPopup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                maybeShowPopup(event);
            }

            private void maybeShowPopup(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    geneIdPopupMenu.show(geneIdField, event.getX(), event.getY());
                }
            }
        });
    }

    /**
     * Lays the panel out with GridBagLayout: the scrolling list takes the whole first row and all
     * spare space, and the label and field share the next row, with only the field stretching
     * horizontally.
     */
    private void initComponents() {
        listScroll = new JScrollPane();
        gridList = new JList();
        geneIdLabel = new JLabel();
        geneIdField = new JTextField();

        //======== this ========
        setLayout(new GridBagLayout());

        //======== listScroll ========
        {
            listScroll.setViewportView(gridList);
        }
        // RELATIVE placement with REMAINDER width makes the list span every column of its row.
        add(listScroll, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE,
                GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        //---- geneIdLabel ----
        geneIdLabel.setText("Gene ID");
        geneIdLabel.setName("Gene ID");
        add(geneIdLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 6, 7, 0), 0, 0));

        //---- geneIdField ----
        geneIdField.setEditable(false);
        geneIdField.setBorder(BorderFactory.createLineBorder(Color.gray));
        // Enter in the field is forwarded to onGeneIdAction, which does nothing.
        geneIdField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onGeneIdAction(e);
            }
        });
        add(geneIdField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    public Action getCreateMetaGridAction() {
        return createMetaGridAction;
    }

    /**
     * Gives the wizard advice when both the GUI instance and its wizard exist, then shows the
     * metagrid dialog and reads isConfirmed once setVisible returns.
     */
    private void showCreateMetaGridDialog(ActionEvent event) {
 
        // record the metagrid creation in the wizard's session log
        String rec = Terms.lookup(GridConstants.GRID_NAME,"Create_metagrid_tool");
        if(ImageneGui.getInstance()!=null && ImageneGui.getInstance().getWizard() != null){
            ImageneGui.getInstance().getWizard().showAdvice(
                   WizardDialog.MODE_THIRD, rec, "Create Metagrid");
        }

        MetaGridCreateDialog dialog = new MetaGridCreateDialog((Frame) getTopLevelAncestor(), gridSettings);
        // Enlarges the dialog by 40 percent in each direction, so a 400 x 300 dialog becomes 560 x
        // 420.
        dialog.setSize((int) (dialog.getWidth() * 1.4), (int) (dialog.getHeight() * 1.4));
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // On confirm, placing starts with the row and column counts held in gridSettings. This
        // assumes the dialog writes its choices into that same GridSettings object.
        if (dialog.isConfirmed()) {
            // The placer is given the target grid and counts before the place action fires, so the
            // tool is set up when it becomes active.
            metaGridPlacer.startPlacing(getSelectedGrid(), gridSettings.getMetaRows(), gridSettings.getMetaCols());
            placeMetaGridAction.actionPerformed(event);
        } else {
            // On cancel no placing starts and the wizard only refreshes its current step.
            if(ImageneGui.getInstance()!=null && ImageneGui.getInstance().getWizard() != null){
                ImageneGui.getInstance().getWizard().refreshStep();
            }
        }
    }

    private void onGeneIdAction(ActionEvent e) {
        // the gene ID field is read-only; nothing to do
    }

    /**
     * Uses the lowest selected row and maps it to grid.getMetaGrid of the same index. This relies
     * on the model building its labels in getMetaGrids order. Returns null when nothing is
     * selected.
     */
    public StaggeredGrid getSelectedGrid() {
        int i = gridList.getSelectionModel().getMinSelectionIndex();
        if (i < 0) {
            return null;
        }
        return grid.getMetaGrid(i);
    }

    /**
     * Returns a list index only when exactly one item is selected. In subgrid mode that item must
     * also be a range whose grid has exactly 1 x 1 metagrids. Otherwise it returns -1.
     */
    private int getSingleSelectedIndex() {
        // Block mode resolves the single selected spot to its index in getMetaGrids. If the
        // spot is not in that list, indexOf gives -1.
        if (grid.getEditGuard().getMode() == GridSelection.MODE_BLOCK) {
            Set s = grid.getEditGuard().getBlocks();
            if (s.size() == 1) {
                return grid.getMetaGrids().indexOf(s.iterator().next());
            }
        } else if (grid.getEditGuard().getMode() == GridSelection.MODE_SUBGRID) {
            Set s = grid.getEditGuard().getRanges();
            if (s.size() == 1) {
                SubGrid sg = (SubGrid) s.iterator().next();
                if (sg.getGrid().getMetaRows() == 1 && sg.getGrid().getMetaCols() == 1) {
                    return grid.getMetaGrids().indexOf(sg.getGrid());
                }
            }
        }
        return -1;
    }

    /**
     * Detaches every listener this panel put on the grid, then strips all mouse and list selection
     * listeners from the list and nulls gridList and popupMenu, so no method touching the list
     * works afterwards. Listener counts are printed to standard output.
     */
    public void cleanUp() {
        System.out.println("cleanUp in NewGridPanel");
        popupMenu = null;        
        grid.removeListener(gridListModel);
        grid.getEditGuard().removeListener(cellListener);
        grid.removeListener(nameListener);
        grid.removeChangeListener(selectionListener);
        // Removes every mouse listener on the list, not only the popup handler added in
        // buildGridPopupMenu.
        MouseListener[] temp = gridList.getMouseListeners();
        System.out.println("# listeners: " + temp.length);
        for (int i = 0; i < temp.length; i++) {
            gridList.removeMouseListener(temp[i]);
        }

        // The cast relies on the list still using Swing's default selection model, which
        // initComponents never replaces.
        ListSelectionListener[] temp2 = ((DefaultListSelectionModel) gridList.getSelectionModel()).getListSelectionListeners();
        System.out.println("# listeners: " + temp2.length);
        for (int i = 0; i < temp2.length; i++) {
            gridList.removeListSelectionListener(temp2[i]);
        }
        gridList.removeAll();
        gridList = null;
    }

    /**
     * Removes the metagrid at the lowest selected list row; the list listener enables it only
     * while an entry is selected and the grid selection is active.
     */
    private class DeleteFieldAction extends BaseAction {

        DeleteFieldAction() {
            super("Delete Selected Field");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            int i = gridList.getSelectionModel().getMinSelectionIndex();
            grid.removeMetaGrid(grid.getMetaGrid(i));
        }
    }

    /**
     * Caches one label per metagrid in an array that is rebuilt completely, never patched, on each
     * grid event.
     */
    private class GridListModel extends AbstractListModel implements GridEventListener {
        String[] labels;

        GridListModel() {
            rebuildLabels();
        }

        private void rebuildLabels() {
           labels = new String[grid.getMetaGrids().size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = describeGrid(grid.getMetaGrid(i));
            }
        }

        /**
         * A single grid named A with 4 rows and 6 columns reads "A [4 x 6]"; with 2 x 3 metagrids
         * it reads "A [2 x 3 x 4 x 6]".
         */
        private String describeGrid(StaggeredGrid m) {
            String name = m.getName();
            if (m.getMetaRows() == 1 && m.getMetaCols() == 1) {
                return name  + " [" + m.getRows() + " x " + m.getCols() + "]";
            } else {
                return name  + " [" + m.getMetaRows() + " x " + m.getMetaCols() + " x " + m.getRows() + " x " + m.getCols() + "]";
            }
        }

        public void onGridEvent(GridEvent e) {
            rebuildLabels();
            // The array is replaced before the event fires, so the list reads the new labels when
            // it repaints the whole range.
            fireContentsChanged(this, 0, labels.length - 1);
        }

        public Object getElementAt(int i) {
            return labels[i];
        }

        public int getSize() {
            return labels.length;
        }
    }

    private class CreateMetaGridAction extends BaseAction {
        CreateMetaGridAction() {
            super("Create MetaGrid");
        }
        @Override
        public void actionPerformed(ActionEvent event) {
            // The base action runs first, then the dialog opens.
            super.actionPerformed(event);
            showCreateMetaGridDialog(event);
        }
    }

    private JScrollPane listScroll;
    /**
     * Created in initComponents and protected so subclasses can reach it; null after cleanUp.
     */
    protected JList gridList;
    private JLabel geneIdLabel;
    private JTextField geneIdField;

}
