/*
 * Flattens a StaggeredGrid of meta blocks into one large block and swaps it into the target grid.
 * export copies the source weights and left and right data into new arrays. Each block's rows are
 * reordered so that every row of the result runs across all meta columns. It then removes the
 * source meta grid from the target and adds a single 1 by 1 meta grid of the combined size.
 * Subclasses can override beforeCopy and isCancelled, which run once per copied spot, to report
 * progress and stop the copy.
 */
package com.ixbenia.grid;

public class GridExporter {

private StaggeredGrid source;
private Grid target;

public GridExporter(Grid target,StaggeredGrid source) {
  this.source=source;
  this.target=target;
}

protected void beforeCopy() {
}

protected boolean isCancelled() {
    return false;
}

public void export() throws CancelledException {
    // Each new array takes the length of its source array, which must hold at least
    // metaRows*metaCols*rows*cols values, or the loop below overruns.
    double[] weights = new double[source.getWeights().length];
    double[] lcol = new double[source.getLeftData().length];
    double[] rcol = new double[source.getRightData().length];
    String name = "" + source.getName();
    source.getMetaRows();
    source.getMetaCols();
    source.getRows();
    source.getCols();
    source.getMinDiam();
    source.getMaxDiam();
    int spotCnt = 0;

    for (int mrow = 0; mrow < source.getMetaRows(); mrow++) {
        for (int mcol = 0; mcol < source.getMetaCols(); mcol++) {
            for (int row = 0; row < source.getRows(); row++) {
                for (int col = 0; col < source.getCols(); col++) {
                    // idx is the spot's place in the combined row-major grid, where a full row is
                    // metaCols*cols wide. idx2 is its place in the source, where each meta block's
                    // rows*cols values sit together. With metaCols=2, rows=2 and cols=3, the spot
                    // at mrow=0, mcol=1, row=0, col=0 gives idx=3 and idx2=6.
                    int idx = mrow * source.getMetaCols() * source.getRows() * source.getCols() + row * source.getCols() * source.getMetaCols() + mcol * source.getCols() + col;
                    int idx2 = mrow * source.getMetaCols() * source.getRows() * source.getCols() + mcol * source.getRows() * source.getCols() + row * source.getCols() + col;
                    weights[idx] = source.getWeights()[idx2];
                    lcol[idx] = source.getLeftData()[idx2];
                    rcol[idx] = source.getRightData()[idx2];
                    beforeCopy();
                    if (isCancelled()) {
                        // Cancelling here leaves the target untouched, because nothing has been
                        // written to it yet.
                        throw new CancelledException();
                    }
                }
            }
            spotCnt += source.getRows() * source.getCols();
        }
    }
    
    // The finally block runs even when removeMetaGrid throws and the catch returns. The combined
    // grid is added either way, with rows*metaRows rows and cols*metaCols columns.
    try {
        target.removeMetaGrid(source);
    }
    catch (Exception e) {
      return;
    }

    finally {
        target.addMetaGrid(name, 1, 1, source.getRows() * source.getMetaRows(), source.getCols() * source.getMetaCols(), source.getMinDiam(), source.getMaxDiam(), lcol, rcol, weights, source.getStaggerType());
    }
}

public static class CancelledException extends Exception {
}

}
