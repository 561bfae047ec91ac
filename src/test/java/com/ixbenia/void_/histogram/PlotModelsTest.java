/*
 * Checks the plot data models built on LabeledMatrix with small hand-made tables: bin edges and
 * counts of a histogram, median and quartiles per group of a box plot, and the points, log scale
 * and zoom filtering of a scatter model. Every model is attached to its matrix before it is
 * queried.
 */
package com.ixbenia.void_.histogram;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlotModelsTest {

	/**
	 * Builds a two-column matrix with columns X and Y and rows named g0, g1 and so on.
	 */
	private static LabeledMatrix pair(float[] x, float[] y) {
		String[] rows = new String[x.length];
		for (int i = 0; i < rows.length; i++)
			rows[i] = "g" + i;
		return new LabeledMatrix(new float[][] {x, y}, rows, new String[] {"X", "Y"});
	}

	@Test
	void histogramCountsValuesPerBin() {
		LabeledMatrix m = new LabeledMatrix(new float[][] {{1, 2, 2, 3, 3, 3, 10, Float.NaN}},
				new String[] {"a", "b", "c", "d", "e", "f", "g", "missing"}, new String[] {"Ch1"});
		HistogramModel3 values = new HistogramModel3(m);
		values.attach(m, null);
		HistogramModel2 bins = new HistogramModel2();
		bins.binCount = 3;
		bins.setSource(values);

		// Values run from 1 to 10, so three bins of width 3 have edges 1, 4, 7 and 10, and NaN
		// does not shift them.
		assertArrayEquals(new double[] {1, 4, 7, 10}, bins.binEdges, 1e-9);
		// 1, 2, 2, 3, 3 and 3 fall in the first bin, none in the second, and 10, the maximum, is
		// counted in the last.
		assertArrayEquals(new int[] {6, 0, 1}, bins.binCounts);
		// Seven of eight rows count, as the NaN row is left out.
		assertEquals(7, values.countIncluded());
	}

	@Test
	void boxPlotMedianAndQuartilesPerGroup() {
		float[] v = {5, 1, 8, 10, 3, 40, 2, 7, 20, 4, 6, 30};
		String[] groups = {"A", "A", "A", "B", "A", "B", "A", "A", "B", "A", "A", "B"};
		String[] rows = new String[v.length];
		for (int i = 0; i < rows.length; i++)
			rows[i] = "g" + i;
		LabeledMatrix m = new LabeledMatrix(v, rows, groups);
		HistogramModel box = new HistogramModel(m);
		box.attach(m, null);

		BoxStats a = box.getSeries()[0];
		BoxStats b = box.getSeries()[1];
		// 1..8: the lower middle value, the 25th and the 75th percentile
		assertEquals(4, a.median);
		assertArrayEquals(new double[] {2, 6}, a.percentiles);
		// Group B sorts to 10, 20, 30, 40: the lower middle value is 20 and the quartiles are 10
		// and 30.
		assertEquals(20, b.median);
		assertArrayEquals(new double[] {10, 30}, b.percentiles);
		// a box plot made with a y label starts without group names
		assertEquals(0, new BoxPlotPanel(box, "Box plot", "Condition Names", "Value").names.length);
	}

	@Test
	void scatterPointsAreTheRowValues() {
		LabeledMatrix m = pair(new float[] {1, 2, 3}, new float[] {2, 4, 6});
		PieZoomModel model = new PieZoomModel(m);
		model.attach(m, null);

		assertEquals(3, model.getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(i + 1, model.getValue(i, 0));
			assertEquals(2 * (i + 1), model.getValue(i, 1));
			assertTrue(model.isInBounds(i));
		}
	}

	@Test
	void logScaleDropsRowsWithoutALogarithm() {
		LabeledMatrix m = pair(new float[] {10, 0, 1000}, new float[] {100, 5, 10});
		PieZoomModel model = new PieZoomModel(m);
		model.attach(m, null);
		model.setLogScale(true);

		// Values become base-10 logarithms: 10 gives 1, 100 gives 2 and 1000 gives 3, while row 1
		// has x 0, which has none, so it is invalid and out of bounds.
		assertEquals(1, model.getValue(0, 0), 1e-9);
		assertEquals(2, model.getValue(0, 1), 1e-9);
		assertFalse(model.isValid(1));
		assertFalse(model.isInBounds(1));
		assertEquals(3, model.getValue(2, 0), 1e-9);
	}

	@Test
	void zoomKeepsOnlyPointsInsideTheArea() {
		LabeledMatrix m = pair(new float[] {1, 5, 9}, new float[] {1, 5, 9});
		PieZoomModel model = new PieZoomModel(m);
		model.attach(m, null);
		// Only the point at 5, 5 lies within 4 to 6 on both axes.
		model.zoomTo(4, 6, 6, 4);

		assertFalse(model.isInBounds(0));
		assertTrue(model.isInBounds(1));
		assertFalse(model.isInBounds(2));
	}
}
