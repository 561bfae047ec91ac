/*
 * Shows a SpotTableModel in a ReportPanel, passing true to its constructor, and describes each
 * cell with the model's detail text.
 */
package com.ixbenia.imagene.ui;

import com.ixbenia.grid.events.GridEvent;
import com.ixbenia.grid.events.GridEventListener;

public class ImageneSettingsPanel extends ReportPanel{

	public ImageneSettingsPanel(SpotTableModel tm, Runnable tableDropAction) {
		super(tm, tableDropAction, true);
		
	}

    @Override
	protected String describeCell(int row, int column) {
        return ( (SpotTableModel) this.getTableModel() ).getDetailText(row, column);
    }

    /**
     * On any grid event, refreshes the table rows whose indices the workspace grid's edit guard
     * reports.
     */
    private GridEventListener gridListener = new GridEventListener(){

           @Override
			public void onGridEvent(GridEvent e) {

                ((SpotTableModel) getTableModel()).refreshRows( ImageneGui.getInstance().getWorkspace().getGrid().getEditGuard().getIndices() );
        
                
            }
    
            };
    
}
