/*
 * Reads its attached matrix as a HistogramModel3. postLoad rebuilds the bin edges and counts from
 * that source's min, max and included values. The Extent getters report the binned range and the
 * tallest bin as the plot's extent.
 */
package com.ixbenia.void_.histogram;

/**
 * Bins the included values of a HistogramModel3 over its current range: bin i counts the
 * values from binEdges[i] up to, not including, binEdges[i + 1]; the top edge belongs to the
 * last bin.
 */
class HistogramModel2 extends ViewerModel implements Extent {

	int binCount = 50;
	double[] binEdges = new double[binCount + 1];
	int[] binCounts = new int[binCount];
	private int maxCount = 0;

	HistogramModel2() {
	}

	void setSource(LabeledMatrix source) {
		attach(source, null);
	}

	void setBinCount(int binCount) {
		this.binCount = binCount;
		// The bins are rebuilt before listeners are told, so they see the new arrays.
		postLoad();
		fireModelChanged();
	}

	@Override
	protected boolean allocate() throws Exception {
		return true;
	}

	@Override
	protected boolean postLoad() {
		// The cast fails with ClassCastException unless the source is a HistogramModel3.
		HistogramModel3 values = (HistogramModel3) matrix;
		double min = values.getMin();
		double max = values.getMax();
		double width = (max - min) / binCount;
		binEdges = new double[binCount + 1];
		binCounts = new int[binCount];
		for (int i = 0; i <= binCount; i++)
			binEdges[i] = min + i * width;
		int size = values.dataSize();
		for (int i = 0; i < size; i++) {
			if (values.isIncluded(i)) {
				int bin = (int) ((values.getValue(i) - min) / width);
				// The clamp puts a value equal to max into the last bin: with min 0, max 10 and 50
				// bins of width 0.2, the value 10 gives bin 50, which becomes 49.
				binCounts[Math.min(Math.max(bin, 0), binCount - 1)]++;
			}
		}
		maxCount = 0;
		for (int i = 0; i < binCount; i++)
			maxCount = Math.max(maxCount, binCounts[i]);
		return true;
	}

	int getBinHeight(int bin) {
		return binCounts[bin];
	}

	String[] getLabels() {
		return matrix.getColumnLabels();
	}

	public double getLeft() {
		return binEdges[0];
	}

	public double getBottom() {
		return 0;
	}

	public double getWidth() {
		return binEdges[binCount] - binEdges[0];
	}

	public double getHeight() {
		// The height is 1 when every bin is empty, so the plot height is never zero.
		return maxCount > 0 ? maxCount : 1;
	}
}
