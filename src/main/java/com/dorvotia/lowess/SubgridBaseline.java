/*
 * Provides a baseline whose value at a point is the median auxiliary value of that point's group,
 * with the groups taken from the sheet's index. The constructor walks every group of the index
 * once and caches one median per FieldInfo key. valueAt then rebuilds a key from the point's
 * start, position and segment name and looks up that median, so these keys must compare equal to
 * the index's own keys.
 */
package com.dorvotia.lowess;

import com.garlaTix.new_.grid.FieldInfo;
import com.garlaTix.new_.grid.Index;
import com.garlaTix.new_.grid.Sheet;
import com.garlaTix.new_.grid.impl.BasicFieldInfo;
import com.garlaTix.new_.stats.Statistics2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
   A Baseline that uses the median background value of each group of the grid's index.
*/
public class SubgridBaseline extends Baseline {
    
    private final static boolean DEBUG = false;


    private static void logError(Object message) {
        System.err.println(message);
    }

    /** Used in creating the infostring for a comma-separated list. */
    public static String join(Collection c) {
        // Appends each element's string form with a comma only between elements, so a, b, c gives
        // "a,b,c" and an empty collection gives "".
        StringBuffer result = new StringBuffer();
        Iterator it = c.iterator();
        while (it.hasNext()) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append(",");
            }
        }
        return result.toString();
    }


    /** Median background value for each group. */
    private Map medians;

    public SubgridBaseline(Sheet obs) {
        super(obs);
        Index index = obs.getEventSink();

        medians = new HashMap();
        Set groups = index.groups();

        for (Iterator it = groups.iterator(); it.hasNext(); ) {
            FieldInfo fI = (FieldInfo) it.next();
            List results  =  new ArrayList();
            List  l =  index.indicesOf(fI); // list of obs in group
            for (int i = 0; i < l.size(); i++) {
                int spot = ((Integer) l.get(i)).intValue();
                // Negative positions are skipped and add nothing to the group's median.
                if (spot >= 0) {
                    double v = obs.getAuxValue(spot);
                    results.add(new Double(v));
                }
            }
            medians.put(fI, new Double(Statistics2.percentile(results, 0.5)));
        }
    }

    public double valueAt(int i) {
        BasicFieldInfo key = new BasicFieldInfo(observations.getStart(i),
                                                observations.getPosition(i),
                                                observations.getSegmentName(i));
        
        Double v = (Double) medians.get(key);
        // A point whose start, position and segment name match no group key of the index has no
        // cached median.
        if (v == null) {
            throw(new RuntimeException("Subgrid not found."));
        } else {
            return v.doubleValue();
        }
    }
}
