/*
 * Checks background subtraction and percentile normalization on small AuxiliaryValueStore
 * instances built from a value array, a background array and a subgrid number per spot. Each store
 * gets a stub Metadata whose getStart returns the spot's group, with a GroupIndex over that layout
 * as its event sink. The expected arrays in each test follow by hand from those inputs.
 */
package com.dorvotia.lowess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garlaTix.new_.grid.Cursor2;
import com.garlaTix.new_.grid.FieldInfo;
import com.garlaTix.new_.grid.Grouping;
import com.garlaTix.new_.grid.Index;
import com.garlaTix.new_.grid.Metadata;
import com.garlaTix.new_.grid.Sheet;
import com.garlaTix.new_.grid.Text;
import com.garlaTix.new_.grid.impl.BasicFieldInfo;
import com.ixbenia.data.AuxiliaryValueStore;

import java.util.List;

import org.junit.jupiter.api.Test;

class NormalizationTest {

	private static final double EPS = 1e-9;

	/** Spots in subgrids given by group[i], laid out in one row. */
	private static Metadata layout(final int[] group) {
		// The stub puts every spot at position 0 in segment "A", so only getStart, read from the
		// group array, tells spots apart; the sink and handler are only held for the store.
		return new Metadata() {
			Index index;
			Grouping handler;
			public int getLocalValue(int i) { return 0; }
			public int toLocalIndex(int i) { return i; }
			public int getStart(int i) { return group[i]; }
			public int getPosition(int i) { return 0; }
			public String getSegmentName(int i) { return "A"; }
			public FieldInfo getFeature(int i) { return new BasicFieldInfo(getStart(i), getPosition(i), getSegmentName(i)); }
			public int size() { return group.length; }
			public void setEventSink(Index i) { index = i; }
			public Index getEventSink() { return index; }
			public void setHandler(Grouping g) { handler = g; }
			public Grouping getHandler() { return handler; }
		};
	}

	private static AuxiliaryValueStore store(double[] values, double[] background, int[] group) {
		Metadata md = layout(group);
		// The GroupIndex is built over the same Metadata it is then registered on.
		md.setEventSink(new GroupIndex(md));
		return new AuxiliaryValueStore(values, null, null, background, md);
	}

	private static double[] values(Cursor2 c) {
		double[] v = new double[c.size()];
		for (int i = 0; i < v.length; i++) v[i] = c.getValue(i);
		return v;
	}

	@Test
	void backgroundBaselinesSubtractOwnMedianAndSubgridMedian() {
		int[] group = {0, 0, 0, 1, 1, 1};
		double[] bg = {1, 2, 9, 10, 20, 30};
		AuxiliaryValueStore s = store(new double[] {100, 100, 100, 100, 100, 100}, bg, group);
		// Baseline subtracts each spot's own background: 100 - 1 = 99 and 100 - 30 = 70.
		BackgroundSubtractor.subtractBackground(s, new Baseline(s));
		assertArrayEquals(new double[] {99, 98, 91, 90, 80, 70}, values(s), EPS);

		s = store(new double[] {100, 100, 100, 100, 100, 100}, bg, group);
		// The three indices pick backgrounds 1, 2 and 9, whose median, 2, is taken from every
		// spot.
		BackgroundSubtractor.subtractBackground(s, new MedianBaseline(s, new int[] {0, 1, 2}));
		assertArrayEquals(new double[] {98, 98, 98, 98, 98, 98}, values(s), EPS);

		s = store(new double[] {100, 100, 100, 100, 100, 100}, bg, group);
		// Each subgrid uses its own median: 2 for group 0, and 20 from 10, 20 and 30 for group 1.
		BackgroundSubtractor.subtractBackground(s, new SubgridBaseline(s));
		assertArrayEquals(new double[] {98, 98, 98, 80, 80, 80}, values(s), EPS);
	}

	@Test
	void neighbourhoodBaselineIsTheMedianOfTheNeighboursBackgrounds() {
		AuxiliaryValueStore s = store(new double[] {100, 200, 300}, new double[] {1, 5, 9}, new int[] {0, 0, 0});
		// The handler answers every query with the list 0, 1, 2, -1; the expected 5 is the median
		// of backgrounds 1, 5 and 9 of spots 0 to 2.
		s.setHandler((index, size) -> List.of(0, 1, 2, -1));
		assertEquals(5, new NeighborhoodMedianBackground(s, 1).valueAt(0), EPS);
	}

	@Test
	void aStringUnderANewKeyIsWrittenToAStoreWithoutFlags() {
		AuxiliaryValueStore s = store(new double[] {1, 2}, new double[] {0, 0}, new int[] {0, 0});
		Text gene = new Text("Gene ID");
		// Only spot 1 gets a value under the new key, so spot 0 reads back null.
		s.writeString(1, gene, "g2");
		assertEquals("g2", s.readString(1, gene));
		assertNull(s.readString(0, gene));
	}

	@Test
	void baselineNeedsBackground() {
		AuxiliaryValueStore s = store(new double[] {1}, new double[] {Double.NaN}, new int[] {0});
		// Spot 0's only background is NaN, and the constructor is expected to throw instead of
		// building a baseline.
		assertThrows(IllegalArgumentException.class, () -> new Baseline(s));
	}

	@Test
	void percentileNormalizationGlobalPerGroupAndEmpty() throws NormalizationException {
		AuxiliaryValueStore s = store(new double[] {1, 2, 3, 4, 5, Double.NaN}, null, new int[] {0, 0, 0, 0, 0, 0});
		// The 0.5 quantile of the finite values 1 to 5 is 3, and subtracting it gives -2 to 2,
		// while the NaN value stays NaN.
		Normalizer.normalize(s, 0.5, null, Normalizer.SUBTRACT);
		assertArrayEquals(new double[] {-2, -1, 0, 1, 2, Double.NaN}, values(s), EPS);

		s = store(new double[] {2, 4, 6, 10, 20, 30}, null, new int[] {0, 0, 0, 1, 1, 1});
		// The group medians are 4 and 20, and dividing by them gives 0.5, 1 and 1.5 in both
		// groups.
		Normalizer.normalizePerGroup(s, 0.5, null, Normalizer.DIVIDE);
		assertArrayEquals(new double[] {0.5, 1, 1.5, 0.5, 1, 1.5}, values(s), EPS);

		AuxiliaryValueStore empty = store(new double[] {Double.NaN, 7}, null, new int[] {0, 0});
		// The only index given, 0, selects the NaN value, so a NormalizationException is expected.
		assertThrows(NormalizationException.class, () -> Normalizer.normalize(empty, 0.5, new int[] {0}, Normalizer.SUBTRACT));
	}
}
