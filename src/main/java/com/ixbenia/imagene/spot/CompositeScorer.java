/*
 * Combines several Scorer children into one scorer whose names and scores are the children's
 * arrays joined end to end in child order.
 */
package com.ixbenia.imagene.spot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompositeScorer implements Scorer {
    Scorer[] children;
    String[] names;

    /**
     * Names are gathered once here, so later name changes in a child are not picked up. For
     * children named [a, b] and [c], names is [a, b, c].
     */
    public CompositeScorer(Scorer[] children) {
        super();
        this.children = children;

        List<String> names = new ArrayList<String>();
        for (int i = 0; i < children.length; i++) {
            names.addAll(Arrays.asList(children[i].getNames()));
        }
        this.names = new String[names.size()];
        names.toArray(this.names);
    }

    /**
     * Scores are placed by position, so each child must return exactly as many scores as it has
     * names. Extra scores overflow the array, and missing ones leave trailing zeros.
     */
    public float[] computeScores(FlagContext context) {
        float[] scores = new float[names.length];
        int index = 0;
        for (int i = 0; i < children.length; i++) {
            float[] childScores = children[i].computeScores(context);
            for(int j = 0; j < childScores.length; j++) scores[index++] = childScores[j];
        }
        return scores;
    }

    public String[] getNames() {
        return names;
    }

    public void prepare() {
        for (int i = 0; i < children.length; i++) {
            Scorer child = children[i];
            child.prepare();
        }
    }
}
