package com.ixbenia.void_.histogram;

/**
 * Derived matrix over a source matrix. When attached, and again whenever the source posts a
 * change, allocate() sizes the result matrix and postLoad() fills it; the model then posts its
 * own event to the viewers attached to it.
 */
class ViewerModel extends AnalysisViewer {

	// other names the subclasses use for the result matrix
	LabeledMatrix matrixCopy = defaultMatrix;
	/**
	 * Both fields hold defaultMatrix as it was when this object was built; reassigning
	 * defaultMatrix later leaves them unchanged.
	 */
	LabeledMatrix resultMatrix = defaultMatrix;

	private boolean sized = false;
	private boolean autoScale = true;
	private boolean normalized = false;

	ViewerModel() {
	}

	ViewerModel(LabeledMatrix source) {
		matrix = source;
	}

	/**
	 * Listens to source and computes the result from it.
	 */
	void attach(LabeledMatrix source, Object owner) {
		// owner is not used; only the source is passed to setMatrix.
		setMatrix(source);
	}

	public LabeledMatrix getSource() {
		return matrix;
	}

	/**
	 * Rows of the source.
	 */
	int rowCount() {
		return countRows();
	}

	/**
	 * Number of values the model holds.
	 */
	public int dataSize() {
		return rowCount();
	}

	public int getCount() {
		return dataSize();
	}

	/**
	 * Resizes the result matrix; true when it changed size or was never sized.
	 */
	boolean resize(int rowCount, int columnCount) {
		// resizeMatrix is always called first; "|| !sized" makes the first call report a change
		// even if the size already matched.
		boolean changed = defaultMatrix.resizeMatrix(rowCount, columnCount) || !sized;
		sized = true;
		return changed;
	}

	/**
	 * Gives the result matrix the shape of values, with rowCount rows.
	 */
	boolean initMatrix(int rowCount, double[][] values) {
		boolean changed = defaultMatrix.setValues(rowCount, values) || !sized;
		sized = true;
		return changed;
	}

	@Override
	boolean setValues(int rowIndex, double data[][]) {
		return initMatrix(rowIndex, data);
	}

	@Override
	int getColumnLength(int index) {
		return defaultMatrix.getColumnLength(index);
	}

	@Override
	double[][] getValues() {
		return defaultMatrix.getValues();
	}

	/**
	 * Tells the attached viewers that the model changed.
	 */
	void fireModelChanged() {
		postEvent();
	}

	void notifyChange(int type) {
		postEventWithId(type);
	}

	/**
	 * Recomputes the whole result from the source.
	 */
	void refresh() {
		try {
			// A failure in allocate is ignored, and postLoad still copies into the result at its
			// previous size.
			allocate();
		} catch (Exception e) {
		}
		postLoad();
	}

	ViewerModel getRangeModel() {
		return this;
	}

	void setAutoScale(boolean autoScale) {
		this.autoScale = autoScale;
	}

	boolean isAutoScale() {
		return autoScale;
	}

	/**
	 * Marks the values as transformed by normalisation, which the histogram's bin controls show.
	 */
	void setNormalized(boolean normalized) {
		this.normalized = normalized;
	}

	boolean isNormalized() {
		return normalized;
	}

	@Override
	protected boolean allocate() throws Exception {
		return resize(rowCount(), matrix.getColumnCount());
	}

	/**
	 * Copies the source values.
	 */
	@Override
	protected boolean postLoad() {
		int rows = rowCount();
		int columns = matrix.getColumnCount();
		// Copies rowCount() rows by the source's column count, so the result must already be at
		// least that size.
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++)
				defaultMatrix.setValue(r, c, matrix.getValue(r, c));
		return true;
	}

	static double log10(double value) {
		// Unlike VisualViewer.log10 this does not throw: zero gives negative infinity and negative
		// values give NaN.
		return Math.log(value) / Math.log(10);
	}

	static double pow10(double value) {
		return Math.pow(10, value);
	}

	static double toLog(double value) {
		return log10(value);
	}

	static double logValue(double value) {
		return log10(value);
	}
}
