package com.ixbenia.imagene.spot;

import java.util.Arrays;

/**
 * Given a series of values connected in a 2D grid, this class
 * groups equal values in horizontally or vertically adjacent cells
 * (4-neighbourhood) into a single component.
 * The results are stored in the {@link #labels} variable.
 * The user can use this to find the labels and interpret the result.
 */
public class ComponentLabeler {

    /**
     * Every cell gets a label in 0..count-1, whatever its value. Different values never share a
     * label.
     */
    private final int[] labels;
    private int count;

    /**
     * Create the component labeler, associating unique labels
     * to the connected values in the input matrix.
     *
     * @param values
     *            the values to compute connected pixels
     * @param imgWidth
     *            the image width
     * @param imgHeight
     *            the image height
     */
    public ComponentLabeler(int[] values, int imgWidth, int imgHeight) {
        // values must hold imgWidth * imgHeight entries in row-major order.
        labels = new int[values.length];
        int[] indices = new int[values.length];

        // set the labels to -1, where unassigned
        Arrays.fill(labels, -1);

        // labels are from 0 to n for each connected component found.
        int currentLabel = -1;

        for (int i = 0; i < labels.length; i++) {
            if (labels[i] != -1)
                continue;
            // Labels are numbered in the order their first cell appears in the row-major scan,
            // starting at 0.
            currentLabel++;
            int ind = 0;
            indices[ind] = i;
            // A cell is labelled before it is pushed, so it enters the stack at most once.
            labels[i] = currentLabel;
            while (ind >= 0) {
                int idx = indices[ind--];
                int x = idx % imgWidth;
                int y = idx / imgWidth;

                // mark pixels horizontally
                if (x > 0) {
                    int neighbour = idx - 1;
                    if (labels[neighbour] == -1) {
                        // Cells join only when their values are exactly equal.
                        if (values[idx] == values[neighbour]) {
                            indices[++ind] = neighbour;
                            labels[neighbour] = currentLabel;
                        }
                    }
                }
                if (x < (imgWidth - 1)) {
                    int neighbour = idx + 1;
                    if (labels[neighbour] == -1) {
                        if (values[idx] == values[idx + 1]) {
                            indices[++ind] = neighbour;
                            labels[neighbour] = currentLabel;
                        }
                    }
                }
                // and vertically
                if (y > 0) {
                    int neighbour = idx - imgWidth;
                    if (labels[neighbour] == -1) {
                        if (values[idx] == values[neighbour]) {
                            indices[++ind] = neighbour;
                            labels[neighbour] = currentLabel;
                        }
                    }
                }
                if (y < (imgHeight - 1)) {
                    int neighbour = idx + imgWidth;
                    if (labels[neighbour] == -1) {
                        if (values[idx] == values[neighbour]) {
                            indices[++ind] = neighbour;
                            labels[neighbour] = currentLabel;
                        }
                    }
                }
            }
        }
        // An empty input gives count 0.
        count = currentLabel + 1;
    }

    /**
     * Get the label for each pixel:
     *
     * @return a matrix with the same dimension as input containing
     *  the labels identifying the pixels belonging to the same component.
     */
    public int[] getLabels() {
        // Returns the internal array itself. Changes made by the caller change this labeler's
        // result.
        return labels;
    }

    /**
     * @return the number of components created
     */
    public int getCount() {
        return count;
    }
}
