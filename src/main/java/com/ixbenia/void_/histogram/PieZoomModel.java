/*
 * Keeps a two-column copy of a source matrix's first two columns for a zoomable plot, with per-row
 * flags for valid, in-view and in-bounds points. allocate sizes the result and the flag arrays and
 * copies the labels; postLoad then fills the values, log-transformed when logScale is set, marks
 * valid rows and calls updateBounds. With no zoom history the bounds fit all valid points; after
 * zoomTo the bounds stay fixed and only the flags are recomputed. zoomTo and zoomOut push and pop
 * earlier Bounds on a stack and post an event.
 */
package com.ixbenia.void_.histogram;

import java.util.Stack;

class PieZoomModel extends ViewerModel implements Extent, FilteredData {

	/**
	 * The source matrix.
	 */
	LabeledMatrix matrix;
	/**
	 * Should viewer display data with logarithmic scale.
	 */
	private boolean logScale = false;
	/**
	 * Labels of source data columns.
	 */
	java.lang.String[] labels;
	/*
	 * Labels of the first and second source columns.
	 */
	java.lang.String firstLabel;
	java.lang.String secondLabel;

	Bounds bounds;
	/**
	 * Earlier Bounds, most recent on top; while it is non-empty updateBounds keeps the zoomed
	 * bounds instead of refitting.
	 */
	private Stack boundsStack = new Stack();

	/**
	 * Filtered relative to bounds as well as the base filter.
	 */
	boolean inBounds[] ; 
	/**
	 * Valid data points. Filtration is based on that
	 */
	boolean valid[];
	/**
	 * Reflects visible area.
	 */
	boolean inView[];




	public PieZoomModel() {
	}
	
	/**
	 * With fewer than two column labels, secondLabel (or both labels) stays null and is later
	 * written as a null column label.
	 */
	public PieZoomModel(LabeledMatrix matrix) {
	    this.matrix = matrix;
	    this.labels = matrix.getColumnLabels();
	    if(labels.length > 0) {
	      firstLabel = labels[0];
	    }
	    if(labels.length > 1) {
	      secondLabel = labels[1];
	    }
	}		


	/**
	 * These delegate to bounds, which is null until updateBounds has run on a non-empty result or
	 * zoomTo has been called.
	 */
	public double getLeft() { return bounds.getX(); }
	public double getBottom() { return bounds.getY(); }
	public double getWidth() { return bounds.getWidth(); }
	public double getHeight() { return bounds.getHeight(); }
	
	public boolean isInBounds(int i) { return inBounds[i]; }
	
	public boolean isInView(int i) { return  inView[i]; }
	
	public boolean isValid( int i) {	return valid[i]; }	
	
	/**
	 * Requires allocate to have run; returns 0 for an empty matrix.
	 */
	public int countInBounds() {
		int cnt = 0;
		for(int i=0; i < inBounds.length; i++) {
			if(inBounds[i]) cnt++;
		}
		return cnt;
	}
	
	public java.lang.String[]	getLabels() { return labels; }
	
	public LabeledMatrix getSource() { return matrix; }
	
	
	/**
	 * The result gets two columns and as many rows as dataSize(); the flag arrays are sized to
	 * match, so the source needs at least that many row labels.
	 */
	@Override
	protected boolean allocate() throws Exception {
		int elCount = dataSize();
		boolean ok = resize( elCount, 2);
		
		if(ok){
			inBounds = new boolean[elCount];
			valid = new boolean[elCount];
			inView = new boolean[elCount];
			
		    LabeledMatrix src = getSource();
		    LabeledMatrix out = resultMatrix;
		    out.setColumnLabel(0, firstLabel);
		    out.setColumnLabel(1, secondLabel);
		    java.lang.String srcRowLabel[] = src.getRowLabels();
		    for (int i=0; i < elCount; i++) {
		      out.setRowLabel(i, srcRowLabel[i]);  
		    }
		}
		return ok;
	}
		
	/**
	 * Values are read from the source each time, so calling this again, as setLogScale does,
	 * rebuilds the output from scratch rather than transforming it twice.
	 */
	@Override
	protected boolean postLoad() {
	    int elCount = dataSize();
	    LabeledMatrix src = getSource();
	    LabeledMatrix out = resultMatrix;
	    double val[] = new double[2];
	    
	    for (int i=0; i < elCount; i++) {
	      val[0] = src.getValue( i, 0);
	      val[1] = src.getValue( i, 1);
	      
	      // Double.MAX_VALUE is turned into NaN so the NaN tests below reject it like any missing
	      // number.
	      if( val[0] == Double.MAX_VALUE) val[0] = Double.NaN;
	      if( val[1] == Double.MAX_VALUE) val[1] = Double.NaN;
	      
	      if ( logScale) {
	       
	            double x = val[0]; 
	            double y = val[1];
	         
	            // A row counts only when both coordinates are positive, because the log of zero or
	            // a negative value is not usable.
	            boolean valid = x > 0 && y > 0 && !(Double.isNaN(x) || Double.isNaN(y));
	            if(valid) {
	                this.valid[i] = true;
	                out.setValue(i, 0, toLog(x));
	                out.setValue(i, 1, toLog(y));
	            } else {
	                // The output cells of an invalid row are left as they were.
	                this.valid[i] = false;
	            }
	        
	      }else {
	          // This branch only sets the flag; the values are copied even when NaN, and NaN then
	          // fails every range comparison in updateInView.
	          if(!(Double.isNaN(val[0]) || Double.isNaN(val[1]))) {
	                this.valid[i] = true;
	          }
	          out.setValue(i, 0, val[0]);
	          out.setValue(i, 1, val[1]);
	      }
	    }
	    // Runs last, because the ranges and flags it computes depend on the values just written.
	    updateBounds();	    
	    return true;
	}
	

	/**
	 * updateInView or set to fit all data points.
	 *
	 */
	void updateBounds() {
	    // With no zoom history, every row is marked in view and the bounds are refitted to the
	    // valid points.
	    if(boundsStack.empty()) {
	        LabeledMatrix src = resultMatrix;
		    if(src.getRowCount() > 0) {
			    	for(int i=0; i < src.getRowCount(); i++) {
			    		inView[i] = true;		    		
			    		inBounds[i] = valid[i];
			    	}
		    		// A null range falls back to 0..1, so the bounds stay finite even when no row
		    		// is valid.
		    		double[] range = LabeledMatrix.getRange(src, 0, valid);
		    		if(range == null) {
		    		    range = new double[2];
		    		    range[0] = 0;
		    		    range[1] = 1;		    		    
		    		}
		    		double minx = range[0];
		    		double maxx = range[1]; 
		    		range = LabeledMatrix.getRange(src, 1, valid);
		    		if(range == null) {
		    		    range = new double[2];
		    		    range[0] = 0;
		    		    range[1] = 1;		    		    
		    		}		    		
		    		double maxy = range[1];
		    		double miny = range[0];
		    		
		    		// The y extremes are passed swapped, the larger second and the smaller fourth;
		    		// Bounds swaps them back when padding.
		    		bounds = new Bounds(minx, maxy, maxx, miny);
		    }
	    }else {
	        updateInView();
	    }	    
	}

	/**
	 * A row is in view only when both output values lie inside the current extent, with edges
	 * included. It is in bounds only if it is also valid.
	 */
	void updateInView() {
	        LabeledMatrix src = resultMatrix;
		    int cnt = getRowCount();
		    double minx = bounds.getX();
		    double maxx = minx + bounds.getWidth();
		    double miny = bounds.getY();
		    double maxy = miny + bounds.getHeight();
		    
		    for(int i=0; i < cnt; i++) {
		    		inView[i] = minx <= src.getValue(i, 0) && src.getValue(i, 0) <= maxx 
		    						&& miny <= src.getValue(i, 1) && src.getValue(i, 1) <= maxy;
		    		inBounds[i] = inView[i] && valid[i];		    		
		    }		    
	}

	
	/**
	 * The current bounds are saved first so zoomOut can return to them.
	 */
	void zoomTo(double minx, double miny, double maxx, double maxy) {
	    boundsStack.push(bounds);
	    bounds = new Bounds(minx, miny, maxx, maxy);
	    updateInView();
	    postEvent();
	}
	
	void zoomOut() {
	    // On an empty stack the bounds stay unchanged and only a beep is given.
	    if(!boundsStack.empty()) {
	        bounds = (Bounds)boundsStack.pop();
	    	    updateInView();
	        postEvent();
	    }else {
	        LabeledMatrix.beep2(); // can't zoom out
	    }	    
	}
	

	/**
	 * When toggled, a recalculation is needed.
	 */	
	boolean isLogScale() { return logScale; }
	
	/**
	 * Nothing happens when the value is unchanged; otherwise the values are reloaded in the new
	 * scale before listeners are notified.
	 */
	void setLogScale(boolean b) { 	    
		if(logScale != b) {
			logScale = b;
			postLoad();
			postEvent();
		}
	}
	
	/**
	 * Stops at the first in-bounds row with both output values positive; false for an empty
	 * matrix.
	 */
	boolean hasPositiveInBounds() {
	    boolean has = false;
	    LabeledMatrix matr = resultMatrix;
	    int len = inBounds.length;
	    for(int i=0; i < len ; i++) {
	        if(inBounds[i] && matr.getValue(i, 0) > 0 && matr.getValue(i, 1) > 0) {
	            has = true;
	            break;
	        }
	    }
	    return has;
	}

	
	/**
	 * Returns the padded range as a pair of values: min and max.
	 * 
	 * Handles the special case of an empty range (min == max)
	 * and pads range.
	 */
	static double[] paddedRange(double minIn, double maxIn) {
		double r[], min, max, length;
		
		min = minIn;
		max = maxIn;
		// Worked example: (2, 2) widens by 10% of 2 to 1.8..2.2, then the 1% pad gives
		// 1.796..2.204; (0, 0) becomes -0.25..0.25, then -0.255..0.255.
		if(min == max) { 
		// special case
			if(min == 0.0 ) {
		    		min = -0.25;
		    		max = 0.25;		    		
			}else {
			    // The margin is taken from the magnitude of the value, so a negative value also
			    // gives a range whose min is below its max.
			    double margin = Math.abs(min) * 0.1;
					min -= margin;
					max += margin;					
			}
		}
		
		// Every range is padded by 1% of its length on each side, e.g. 0..10 becomes -0.1..10.1.
		length = max - min;		
		double margin = length * 0.01;
		min -= margin;
		max += margin;
		
		r = new double[] { min, max };		
		return r;
	}


	
	/**
	 * Holds both a linear padded extent and a log extent; the getters choose one by the current
	 * logScale, so one object serves either scale.
	 */
	private class Bounds {
	    private double minX, maxX, minY, maxY; 
	    private double paddedMinX, spanX, paddedMinY, spanY; 
		
		public Bounds(double minx, double miny, double maxx, double maxy) {
			double[] r;
			// The corners go through log10 before padding, while the unchanged corners are kept as
			// minX..maxY for the log extent below.
			if(logScale) {
				double log_minx = log10(minx); 
				double log_miny = log10(miny);
				double log_maxx = log10(maxx);
				double log_maxy = log10(maxy);
				
			    r = paddedRange(log_minx, log_maxx);
			    paddedMinX = r[0];
				spanX = r[1] - paddedMinX;
			    r = paddedRange(log_maxy, log_miny);
			    paddedMinY = r[0];
				spanY = r[1] - paddedMinY;

				this.minX = minx;
				this.minY = miny;
				this.maxX = maxx;
				this.maxY = maxy;		
			}else {
			    double rawminx = minx;
			    double rawminy = miny;
			    double rawmaxx = maxx;
			    double rawmaxy = maxy;
			    
			    // maxy here holds the smaller y, so both lower corners must be positive before all
			    // four corners are logged.
			    if(rawminx > 0 && rawmaxy > 0) {
			        // no log for 0
			        this.minX = PieZoomModel.toLog(rawminx);
			        this.minY = PieZoomModel.toLog(rawminy);
					this.maxX = PieZoomModel.toLog(rawmaxx);
					this.maxY = PieZoomModel.toLog(rawmaxy);		
			    }else{
			        // there are some points with positive values?
			        boolean has = false;
			        LabeledMatrix matr = resultMatrix;
			        // Looks for an in-bounds point with both values positive inside the corners,
			        // using the same swapped y order.
			        for(int i=0; i < inBounds.length; i++) {
			            if(inBounds[i]) {
			                double x = matr.getValue(i, 0);
			                double y = matr.getValue(i, 1);
			                if(x > 0 && y > 0) {
					            if(minx <= x && x <= maxx && maxy <= y && y <= miny) {
			                        has = true;
			                        break;
					            }
						}	
			            }
			        }
			        // The lower log corners come from the smallest positive in-bounds values; if
			        // no such point exists, minX..maxY keep their default 0.
			        if(has) {
						double minxZ = Double.MAX_VALUE;
			        double minyZ = Double.MAX_VALUE;
	
			        for(int i=0; i < inBounds.length; i++) {
			        	    if(inBounds[i]) {
			        	        double x = matr.getValue(i, 0);
			            		double y = matr.getValue(i, 1);
			        	        if( x > 0 && y > 0) {
			        	            if( x < minxZ) minxZ = x;
			        	            if( y < minyZ) minyZ = y;
			                }
			        	    }
			        }
			        
			        this.minX = PieZoomModel.toLog(minxZ);
			        this.minY = PieZoomModel.toLog(rawminy);
					this.maxX = PieZoomModel.toLog(rawmaxx);
					this.maxY = PieZoomModel.toLog(minyZ);		
			        }
			    }

			    // The linear extent is padded from the raw corners, with y passed back in
			    // ascending order.
			    r = paddedRange(rawminx, rawmaxx);
			    paddedMinX = r[0];
				spanX = r[1] - paddedMinX;
			    r = paddedRange(rawmaxy, rawminy);
			    paddedMinY = r[0];
				spanY = r[1] - paddedMinY;
			}	
			
			r = paddedRange(minX, maxX);
		    	logMinX = r[0];
			logSpanX= r[1] - logMinX;
			
			// maxY holds the lower y, so this call passes the y extremes in ascending order.
			r = paddedRange(maxY, minY); // note inverse
		    	logMinY = r[0];
			logSpanY= r[1] - logMinY;
			
		}
		
		/**
		 * The value is read from logScale at call time, so toggling the scale changes what an
		 * existing Bounds reports.
		 */
		double getX() {
			if(logScale) return logMinX;
			else return paddedMinX;			
		}
		
		double getY() {
			if(logScale) return logMinY;
			else return paddedMinY;
		}
		
		double getWidth() { 
			if(logScale) return logSpanX;
			else return spanX;
		}
		
		double getHeight() { 
			if(logScale) return logSpanY;
			else return spanY;
		}		
        
		private double logMinX, logMinY, logSpanX, logSpanY;
	}	

}
