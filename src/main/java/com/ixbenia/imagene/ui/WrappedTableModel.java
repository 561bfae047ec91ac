package com.ixbenia.imagene.ui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table model that forwards every call to an inner model and passes its change events on to this
 * model's own listeners.
 */
public class WrappedTableModel
    extends AbstractTableModel
    implements TableModelListener
{
    protected TableModel model;

    /**
     * Returns the wrapped model.
     */
    public TableModel getModel()
    {
        return this.model;
    }

    /**
     * The model passed in must be non-null; its listener is added without a null check. The
     * previous model stops being listened to, and listeners are told that the structure changed.
     */
    public void setModel(TableModel model)
    {
        if (this.model != null)
            this.model.removeTableModelListener(this);
        this.model = model;
        model.addTableModelListener(this);
        fireTableStructureChanged();
    }

    @Override
    public Object getValueAt(int i, int k)
    {
        // Needs a model to be set; only the row and column counts allow none.
        return model.getValueAt(i, k);
    }

    @Override
    public void setValueAt(Object aValue, int i, int k)
    {
        model.setValueAt(aValue, i, k);
    }

    @Override
    public int getRowCount()
    {
        // With no model set, the table shows as empty rather than failing.
        return this.model == null ? 0 : model.getRowCount();
    }

    @Override
    public int getColumnCount()
    {
        return this.model == null ? 0 : model.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return model.getColumnName(columnIndex);
    }

    @Override
    public Class getColumnClass(int columnIndex)
    {
        return model.getColumnClass(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return model.isCellEditable(rowIndex, columnIndex);
    }


    public void tableChanged(TableModelEvent e)
    {
        // Passes the same event object on, so listeners see the inner model as its source.
        fireTableChanged(e);
    }
}
