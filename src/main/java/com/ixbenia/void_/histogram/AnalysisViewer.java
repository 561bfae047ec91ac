/*
 * Extends LabeledMatrix, but every value, size and label call is routed to defaultMatrix, which
 * starts as a 1x1 matrix. The attached matrix only receives this viewer as a listener and supplies
 * countRows. Attaching runs allocate and then postLoad. onViewChanged repeats both for structural
 * events and then re-posts each event type to this object's own listeners. The last
 * slice-selection source is kept for getSelection, and log2/exp2 are shared helpers.
 */
package com.ixbenia.void_.histogram;

import javax.swing.JPanel;

/**
* Matrix that delegates its values to a default matrix and keeps a reference
* to an attached source matrix.
*/
public class AnalysisViewer extends LabeledMatrix implements PieSelectionListener
{
     LabeledMatrix matrix;
     protected LabeledMatrix defaultMatrix= new LabeledMatrix(1, 1);// default data
     JPanel panel=null;
     EventSource broadcaster;
     private boolean enabled = false;
     private static final double LN2 = Math.log(2);
     
     /**
      * A cell counts as present only if the default matrix holds a finite number there, so NaN and
      * infinities both read as missing.
      */
     protected boolean hasValueAt(int r, int c){return isFinite(defaultMatrix.getValue(r, c));}
	    boolean setValues(int rowIndex, double data[][]){return defaultMatrix.setValues(rowIndex, data);}
	    /**
	     * The base version only logs and reports success, and both setMatrix overloads and
	     * onViewChanged discard any exception it throws.
	     */
	    protected boolean allocate() throws Exception{ java.lang.System.out.println("AnalysisViewer.allocate does nothing");return true;}
	    protected boolean postLoad(){return true;}
	    /** Passes a change of the source on to this matrix's own listeners. */
	    protected void onEvent(int type){postEventWithId(type);}
     
    public LabeledMatrix getMatrix()
    {
        return matrix;
    }
     /**
      * The listener is registered before allocate and postLoad, so later changes reach
      * onViewChanged. A null gi fails at addListener, and only the first non-null panel is kept.
      */
     public void setMatrix(LabeledMatrix gi, JPanel p)
     {
      matrix=gi;
      matrix.addListener(this);
      try{allocate();}catch(Exception e){}
      postLoad();
      if(panel==null)
      	panel=p;
      }
     
     void setMatrix(LabeledMatrix gi)
     {
      matrix=gi;
      matrix.addListener(this);
      try{allocate();}catch(Exception e){}
      postLoad();
      }
     /**
      * Counts the attached matrix's rows, unlike getRowCount, which reports the default matrix;
      * this needs setMatrix to have run first.
      */
     protected int countRows(){return matrix.getRowCount();}
    
     public void setEnabled(boolean b)
     {
     enabled=b;
     }
     public void onSliceSelected(EventSource eb)
     {   broadcaster =  eb;
     }
		    
     public EventSource getSelection()
		    {
			    return broadcaster;
		    }
     
     public void onViewChanged(HistogramEvent e)
        	   {
        	   	
                // Selection and value events leave the layout as it is, so only other types
                // trigger allocate and postLoad; every type is forwarded afterwards.
                if(e.type!=HistogramEvent.TYPE_SELECTION && e.type!=HistogramEvent.TYPE_VALUE)
                {
                 try{allocate();}catch(Exception ex){}
                 postLoad();
                }
                onEvent(e.type);
        	   }

    @Override
    double getValue(int[] RC){return defaultMatrix.getValue(RC);}
    @Override
    public double getValue(int r, int c){return defaultMatrix.getValue(r, c);}
    @Override
    double setValue(int[] RC, double v){return defaultMatrix.setValue(RC, v);}
    @Override
    public double setValue(int r, int c, double data){return defaultMatrix.setValue(r, c, data);}
    @Override
    public int getRowCount(){return defaultMatrix.getRowCount();}
    @Override
    int getColumnCount(){return defaultMatrix.getColumnCount();}
    @Override
    boolean setRowCount(int n){return defaultMatrix.setRowCount(n);}
    @Override
    boolean setColumnCount(int n){return defaultMatrix.setColumnCount(n);}
    @Override
    public java.lang.String getRowLabel(int r){return defaultMatrix.getRowLabel(r);}
    @Override
    public java.lang.String getColumnLabel(int c){return defaultMatrix.getColumnLabel(c);}
    @Override
    public java.lang.String setRowLabel(int r, java.lang.String label){return defaultMatrix.setRowLabel(r, label);}
    @Override
    public java.lang.String setColumnLabel(int c, java.lang.String label){return defaultMatrix.setColumnLabel(c, label);}
	    @Override
	    public java.lang.String[] getRowLabels(){return defaultMatrix.getRowLabels();}
	    @Override
	    public java.lang.String[] getColumnLabels(){return defaultMatrix.getColumnLabels();}
     /** Compute log base 2 
     @param value double
     @return double
     */
    public static double log2(double value)
{
    // Divides the natural log by the cached ln 2, e.g. log2(8) = ln 8 / ln 2 = 3; zero gives
    // negative infinity and a negative value gives NaN.
    return Math.log(value) / LN2;
    }

public static double exp2(double value)
{
    // This is the inverse of log2, since exp(v·ln 2) = 2^v, so exp2(3) = 8.
    return Math.exp(value*LN2);
    }
    
}
