package com.dorvotia.lowess;

import com.garlaTix.values.IndexedValue;
import com.garlaTix.new_.api.Filterable;
import com.garlaTix.new_.grid.Cursor2;
import com.garlaTix.new_.grid.Sheet;
import com.garlaTix.new_.grid.impl.BasicFieldInfo;
import com.garlaTix.new_.stats.Statistics2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Work with background subtraction and offsets. */
public class Normalizer {
    
    private static final boolean DEBUG = false;


    /** Print an array of doubles. */
    private static String formatArray(double[] v) {
        String result = "{";
        for (int i=0; i< v.length; i++) {
            result += v[i];
            if (i < v.length-1) {
                result += ",";
            }
        }
        result+=  "}";
        return result;
    }

    /** Return the grouping indices of the grid, optionally using already computed sort order info. 
    	If sorted_index is null, the grid order is used. */
	private static Map groupIndices(Sheet grid, IndexedValue[] sorted_index) {
		// With a sorted index, each group is chosen from the grid row sorted_index[i].index, but
		// the list stores i, a position in sorted order, not a grid position.
		int n = grid.size();

	    Map result = new HashMap();
	
	    int index;
	    for (int i=0; i<n; i++) {
	    	if (sorted_index == null) {
	    		index = i;
	    	} else {
	    		index = sorted_index[i].index;
	    	}
	        BasicFieldInfo field = new BasicFieldInfo(grid.getStart(index),
	                                        grid.getPosition(index),
	                                        grid.getSegmentName(index));
	                                
	        List l = (List) result.get(field);
	        if (l == null) {
	            l = new ArrayList();
	            result.put(field, l);
	        }
	        Integer pos = new Integer(i);
	        l.add(pos);            
	    }
	    return result;
	}
    
       
    /**
     * Any mode value other than SUBTRACT is treated as DIVIDE by the normalize methods.
     */
    static public final int SUBTRACT = 0;
    
    static public final int DIVIDE = 1;

    static public final int MODE_GLOBAL = 0; 
    
    static public final int MODE_PER_GROUP = 1; 
    
    /**
       Normalize over a cursor, provide data normalization in place.
       @param target the data used for normalization (an array or a view). Usually an log intensity/ expression value.
       @param percentile a percentile of the data points to use for normalization.
       Values should be in [0,1].
       @param complement sorted positions of the data points to use in computing the percentile value, or null for all.
       @param mode the means by which the data should be transformed.
       
       @return null - normalization is done in place on the cursor specified.
    */
    public static Filterable normalize(Cursor2 target, double percentile, 
    										int[] complement, int mode) 
    										throws NormalizationException  {

        if (target == null) {
            throw new IllegalArgumentException("Null input.");
        }

        if (percentile < 0.0 || percentile > 1.0) {
            throw(new IllegalArgumentException("Percentile is not in [0, 1]: " + percentile));
        }	        

        int n = target.size();
        int k = 0;
        int mask_pos = 0;
                
        // first count legals
        for (int i=0; i< n; i++) {
			// complement must be ascending without duplicates. The scan advances only on a match,
			// so {5,2} uses only 5 and {2,2} uses 2 once.
			if (complement == null) {
				if (target.isKnown(i)) {
					k++;
				}			
        	} else if (mask_pos < complement.length && i == complement[mask_pos]) {
				if (target.isKnown(i)) {
					k++;
				}
				mask_pos++;
			}
        }

        // Invalid positions are not counted, so a selection made only of invalid positions also
        // ends here.
        if (k == 0) {
        	if (complement == null) {
            	throw (new NormalizationException("No legal normalization values, examining all of " + target.size() ));
            } else {
            	throw (new NormalizationException("No legal normalization values, looking at " + complement.length + " norm. probes." ));                
            }
        }
        
        double[] data = new double[k];

        // populate... 
       
        int j = 0;
		// Resets the walk so that this pass visits the same positions as the count, keeping j
		// equal to k at the end.
		mask_pos = 0;
        
        for (int i=0; i< n; i++) {
			if (complement == null) {
				if (target.isKnown(i)) {
					// process a legal by adding to our stats array
					data[j++] = target.getValue(i);
				}					        	
        	} else if (mask_pos < complement.length && i == complement[mask_pos]) { 
				if (target.isKnown(i)) {
					data[j++] = target.getValue(i);
				}
				mask_pos++;
			}
        }

        // The statistic uses only valid, selected values; for example, percentile 0.5 gives their
        // median.
        double bg = Statistics2.percentile(data, percentile);

        // The adjustment is applied to all n positions, including invalid and unselected ones.
        for (int i=0; i< n; i++) {
            double output = 0d;
            switch (mode) {
                case SUBTRACT: {
                    output = target.getValue(i) - bg;
                    break;
                }
                // In divide mode, a percentile value of zero gives infinities, or NaN for a zero
                // value, under double arithmetic.
                default: /* DIVIDE */ {
                    output = target.getValue(i) / bg;
                    break;
                }
            }
            target.setValue(i, output);
        }
	        
        // Always returns null; the results live in target.
        return null;
    }

    /** By-group normalization. The target must be a Sheet.
    */

    public static Filterable normalizePerGroup(Cursor2 target, double percentile, int[] complement, int mode) throws NormalizationException  {
        
        if (target == null) {
            throw new IllegalArgumentException("Null input");
        }

        if (percentile < 0.0 || percentile > 1.0) {
            throw(new IllegalArgumentException("Percentile is not in [0, 1]: " + percentile));
        }	        

        if (!( target instanceof Sheet )) {
            throw new IllegalArgumentException("Subgrid information required for normalization.");
        } else {
								        
		    // Without a sorted index, the stored positions are grid positions, which matches the
		    // indexing of elem_group_idx by i below.
		    Map grouping = groupIndices((Sheet) target, null); /* Yes, we use non-sorted version of groupIndices here! */ 
		        
		    int n = target.size();
		     		
		    int groupscount = grouping.size();
		    int[] grouplengths = new int[groupscount]; 		    
		    int[] elem_group_idx = new int[n];
		    
		 	int mask_pos = 0;
		 	
		 	// map each position to its group number
		    Object[] keys = grouping.keySet().toArray();
		    // Group numbers follow the HashMap key order, which is fixed within this call because
		    // keys is read only once.
		    for (int i=0; i< keys.length ; i++) {
		    	List pos = (List) grouping.get(keys[i]);
		        for (int j=0; j < pos.size(); j++) {
		        	// groupIndices covers every position, so every element receives a group
		        	// number.
		        	elem_group_idx[((Integer) pos.get(j)).intValue()] = i;
		       }
		    } 		    
		    			    
		    int preliminary = 0;
		    mask_pos = 0;
		    
		    // count legals per group
		    for (int i=0; i < n; i++) {
		        // Uses the same ascending-complement walk as normalize, counting per group.
		        if (complement == null) {
					if (target.isKnown(i)) {
						grouplengths[elem_group_idx[i]]++;
						preliminary++;
					}					        	
		        } else if (mask_pos < complement.length && i == complement[mask_pos]) {
					if (target.isKnown(i)) {
						grouplengths[elem_group_idx[i]]++;
						preliminary++;
					}
					mask_pos++;
				}
		    }
		
		    if (preliminary == 0) {
		    	if (complement == null) {
		        	throw (new NormalizationException("No legal normalization values, examining all of " + target.size() ));
		        } else {
		        	throw (new NormalizationException("No legal normalization values, looking at " + complement.length + " norm. probes." ));                
		        }
		    }
			    
		    double d[][] = new double[groupscount][];
		        
		    // initialize groups 
		    for (int i=0; i< grouplengths.length; i++) { 
		    	d[i] = new double[grouplengths[i]];
		    }
		    
		    // ... and place the data inside
		    int[] indices = new int[grouplengths.length];
		    
		    // Reset so that the fill pass visits exactly the counted positions. The per-group
		    // counters in indices then end equal to grouplengths.
		    mask_pos = 0;
		    
		    for (int i=0; i< n; i++) {  
			      
				if (complement == null) {
					if (target.isKnown(i)) {
						d[elem_group_idx[i]][indices[elem_group_idx[i]]++] = target.getValue(i);
					}					        	
		        } else if (mask_pos < complement.length && i == complement[mask_pos]) {
					if (target.isKnown(i)) {
						d[elem_group_idx[i]][indices[elem_group_idx[i]]++] = target.getValue(i);
					}
					mask_pos++;
				}
		    }
		    
		    double bg[] = new double[groupscount];
		    
		    // compute stats... 
		
		    for (int i=0; i< groupscount; i++) {
		        // Each group gets its own percentile over its valid, selected values.
		        bg[i] = Statistics2.percentile(d[i], percentile);
		    }
 		
	        for (int i=0; i< n; i++) {
	            double output = 0d;
	            switch (mode) {
	                case SUBTRACT: {
	                    // Each value is adjusted by the statistic of its own group.
	                    output = target.getValue(i) - bg[(elem_group_idx[i])];
	                    break;
	                }
	                default: /* DIVIDE */ {
	                    output = target.getValue(i) / bg[(elem_group_idx[i])];
	                    break; 
	                }
	            }
	            target.setValue(i, output);
	        }
        
        } 
        return null;
    }
    
}
