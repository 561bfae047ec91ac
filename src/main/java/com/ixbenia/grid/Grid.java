/*
 * Keeps a spot layout made of one shared CircleSet plus an ordered list of StaggeredGrid
 * metagrids, each owning a contiguous block of spot indexes that starts at its base offset. Every
 * structural edit changes the CircleSet and the metagrid offsets together, invalidates the edit
 * guard and then calls fireChanged, which reaches the grid listeners unless events are suspended.
 * Undo works by taking a GridSnapshot copy of spots and metagrids and later turning it into a
 * GridUndo with takeUndo. Gene IDs and annotations are cached from a GridDataSet and can be
 * round-tripped, with the layout, through plain maps.
 */
package com.ixbenia.grid;

import com.syrevan.observable.ObservableBoolean;
import com.ixbenia.grid.events.GridEvent;
import com.ixbenia.grid.events.GridEventListener;
import com.ixbenia.grid.events.SelectionListener;
import com.ixbenia.imaging.config.ImageConfig;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.spot.Normalizer;
import com.ixbenia.imagene.spot.SpotFeatures;
import com.ixbenia.imagene.spot.SpotQualityFlags;
import com.ixbenia.math.CurveException;
import com.ixbenia.math.PolygonArea;
import com.ixbenia.math.Transform;
import app.intlist.ArrayOps;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class Grid {

	public static final int ORIENTATION_0 = 0;
	public static final int ORIENTATION_1 = 1;
	public static final int ORIENTATION_2 = 2;
	public static final int ORIENTATION_3 = 3;
	public static final int ORIENTATION_4 = 4;
	public static final int ORIENTATION_6 = 6;
	public static final int ORIENTATION_5 = 5;
	public static final int ORIENTATION_7 = 7;
	/**
	 * Lists the same four orientations that isRectangular accepts.
	 */
	public final static int[] ROTATED_ORIENTATIONS = {1, 5, 6, 7};
	/**
	 * A permutation of 0 to 7 that keeps the constants in order except that 2 and 3 swap, and 5
	 * and 6 swap.
	 */
	public final static int[] ORIENTATION_ORDER = {0, 1, 3, 2, 4, 6, 5, 7};
	
	/**
	 * Cache of info.getStrings(this); null or empty means getGeneIDs refetches it on the next
	 * call.
	 */
	private String[] geneIDs = null;
	/**
	 * Cache of info.getLists(this), read by getAnnotations; it is refetched whenever it is null or
	 * empty.
	 */
	private List[] annotations = null;
	
	private GridDataSet info = GridDataSet.create();
	/**
	 * Invalidated by every metagrid or spot-layout change and by undo and redo.
	 */
	private GridSelection editGuard;
	private ArrayList<StaggeredGrid> metaGrids;
	/**
	 * Holds GridEventListener objects, notified by fireChanged.
	 */
	private ArrayList gridListeners;
	/**
	 * Holds SelectionListener objects, notified only by setSelectionActive and regardless of
	 * eventsEnabled.
	 */
	private ArrayList changeListeners;
	private ObservableBoolean.SettableBoolean selection = ObservableBoolean.settable(true);
	private boolean eventsEnabled = true;
	/**
	 * Rebuilt by the constructors and by reset, so a new or reset grid starts with a fresh
	 * history.
	 */
	private GridEditHistory savedState;
	/**
	 * Baseline that the next takeUndo compares against; undo and redo replace it with a copy of
	 * the new state.
	 */
	private GridSnapshot snapshot;
	private boolean flag;
	private boolean editable = true;
	/**
	 * Counts outermost suspensions; the value returned to the caller is the token that
	 * resumeEvents must match.
	 */
	private int suspendCount = 0;

	/**
	 * Cache used by findMetaGrid; it can point past the end after metagrids are removed, so it is
	 * bounds-checked before use.
	 */
	private transient int lastMetaGridIndex;
	/**
	 * @semantics Defines position of all spots in grid.
	 */
	private CircleSet circles;

	/**
	 * Packs spots, metagrid maps, gene IDs, annotation names, the annotation table and the
	 * description under fixed keys, which the private map constructor reads back; GridException
	 * from the data lookups is rethrown unchecked.
	 */
	public Object toMap() {
		try {
			HashMap map = new HashMap();
			map.put("spots",this.circles.toMap());
			ArrayList metaGrids = new ArrayList();
			for (int i = 0; i < this.metaGrids.size(); i++)
				metaGrids.add(getMetaGrid(i).toMap());
			map.put("metaGrids",metaGrids);
			map.put("geneIDs",this.getGeneIDs());
			map.put("annotationNames",this.getAnnotationNames());
			map.put("annotations",this.getAnnotations());
			map.put("description",this.info.getName());
			return map;
		} catch (GridException o) {
			throw new RuntimeException(o);
		}

	}

	public static Grid fromMap(Object b) {
		return new Grid((Map)b);
	}

	/**
	 * Rebuilds spots and metagrids first, because getSpotIndex, used to build the GridDataSet,
	 * reads the spot count and the metagrid list. The snapshot is taken last so it captures the
	 * restored layout.
	 */
	private Grid(Map b) {
		this.circles = CircleSet.fromMap(this,b.get("spots"));
		List metaGridList = (List)b.get("metaGrids");
		this.metaGrids = new ArrayList();
		for (int i = 0; i < metaGridList.size(); i++)
			this.metaGrids.add(StaggeredGrid.fromMap(this,metaGridList.get(i)));
		String[] geneIds = (String[])b.get("geneIDs");
		String[] annotationNames = (String[])b.get("annotationNames");
		String[][] annotations = (String[][])b.get("annotations");
		this.info = new GridDataSet(getSpotIndex(),geneIds,annotationNames,annotations,new ResourceRef((String)b.get("description")));
		this.gridListeners = new ArrayList();
		this.changeListeners = new ArrayList();
		this.editGuard = new GridSelection(this);
		this.eventsEnabled = true;
		this.savedState = new GridEditHistory(this);
		this.snapshot = createSnapshot();
	}

	/**
	 * The snapshot must be created after circles and metaGrids exist, because GridSnapshot's
	 * no-argument constructor copies both.
	 */
	public Grid() {
		circles = new CircleSet(this);
		metaGrids = new ArrayList();
		this.gridListeners = new ArrayList();
		this.changeListeners = new ArrayList();
		this.editGuard = new GridSelection(this);
		this.eventsEnabled = true;
		savedState = new GridEditHistory(this);
		this.snapshot = createSnapshot();
	}

	/**
	* Returns a copy of the original state using current spot layout
	*/
	public Grid(Grid orig) throws GridException {
		// Starts from an empty two-argument snapshot, since the copying snapshot constructor would
		// read circles and metaGrids before they are set. So, unlike the no-argument constructor,
		// an undo taken right after this copy compares against an empty state.
		this.snapshot = new GridSnapshot(new CircleSet(this), new ArrayList(0));
		circles = new CircleSet(this, orig.circles);
		metaGrids = new ArrayList(orig.metaGrids.size());
		this.gridListeners = new ArrayList();
		this.changeListeners = new ArrayList();
		this.editGuard = new GridSelection(this);
		this.eventsEnabled = true;
		for (int i = 0; i < orig.metaGrids.size(); i++ ) {
			StaggeredGrid oldGrid = orig.getMetaGrid(i);
			// Each metagrid is rebuilt with this grid as owner at its old base offset, which stays
			// valid because the spots are copied one-to-one in the same order.
			metaGrids.add(new StaggeredGrid(this, oldGrid.getBaseOffset(), oldGrid));
		}
		// Builds a new data set from the source's spot index, IDs and annotations, so this grid
		// does not share the source's GridDataSet object.
		this.info = GridDataSet.of(orig.getSpotIndex(),
				orig.getGeneIDs(),
				orig.getAnnotationNames(),
				orig.getAnnotations(),
				new ResourceRef(orig.getInfo().getName()));
		this.savedState = new GridEditHistory(this);
	}
	
	/**
	* Returns a copy of the original state using a new info
	*/
	public Grid(Grid orig, GridDataSet info) {
		this.snapshot = new GridSnapshot(new CircleSet(this), new ArrayList(0));
		circles = new CircleSet(this, orig.circles);
		metaGrids = new ArrayList(orig.metaGrids.size());
		this.gridListeners = new ArrayList();
		this.changeListeners = new ArrayList();
		this.editGuard = new GridSelection(this);
		this.eventsEnabled = true;
		for (int i = 0; i < orig.metaGrids.size(); i++ ) {
			StaggeredGrid oldGrid = orig.getMetaGrid(i);
			metaGrids.add(new StaggeredGrid(this, oldGrid.getBaseOffset(), oldGrid));
		}
		// Unlike the previous constructor, the given data set object is stored as is, and the
		// caches are refilled from it through setInfo.
		setInfo(info);
		this.savedState = new GridEditHistory(this);
	}

	/**
	 * Events are suspended so that clearSpots and setInfo raise no separate notifications;
	 * resumeEvents fires once at the end, but only if this call did the suspending. clearSpots
	 * installs a fresh metagrid list before the source's metagrids are appended at their original
	 * offsets.
	 */
	public void assignFrom(Grid orig) {		
		int tok = suspendEvents();
		clearSpots();
		circles.copyFrom(orig.circles);
		for (int i = 0; i < orig.metaGrids.size(); i++ ) {
			StaggeredGrid oldGrid = orig.getMetaGrid(i);
			metaGrids.add(new StaggeredGrid(this, oldGrid.getBaseOffset(), oldGrid));
		}
		setInfo(orig.info);
		resumeEvents(tok);		
	}
	
	/**
	* @param inverse transform applied to the spot positions
	* @param preserveSpacing if set, radii are rescaled by the area scale of the transform
	*/
	public Grid(Grid orig, Transform inverse, boolean preserveSpacing) throws GridException {
		this(orig);
		try {
			// Moves every spot through the transform before any radius is rescaled.
			circles.render(inverse);
			if (preserveSpacing) {
				// The unit square is mapped through the transform, and the square root of its area
				// is the linear scale factor. For example, a uniform scale by 2 gives area 4 and
				// scale 2, so a radius of 3.3 becomes 0.5 * round(13.2) = 6.5.
				double[] x = {0,1,1,0};
				double[] y = {0,0,1,1};
				inverse.transform(x,y,x,y);
				double scale = Math.sqrt(PolygonArea.area(x,y));
				double[] rad = circles.getRadii();
				// round to half units
				for (int i = 0; i < rad.length; i++)
					rad[i] = 0.5 * Math.round(2 * scale * rad[i]);
				circles.setRadii(0,rad);
				// After the radii change, each metagrid's diameter limits are recomputed from its
				// weights.
				doubleSpacing();
			}
		} catch (CurveException o) {
			throw new IllegalArgumentException("Bad transform");
		}
		// History is rebuilt here because the delegated constructor created it before the spots
		// were transformed.
		savedState = new GridEditHistory(this);
	}

	/**
	 * Take a snapshot of the current state
	 */
	public GridSnapshot createSnapshot() {
		return new GridSnapshot();
	}

	public GridSnapshot getSnapshot() {
		return snapshot;
	}

	/**
	* Returns an undo object for the last snapshot and
	* takes a new snapshot
	*/
	public GridUndo takeUndo() {
		// The returned undo covers the changes since the previous snapshot; the new snapshot then
		// becomes the baseline for the next call.
		GridUndo undo = new GridUndo(this.getSnapshot());
		snapshot = this.createSnapshot();
		return undo;
	}

	/**
	 * Create an undo object for the given snapshot of another state
	 */
	public GridUndo createUndoFrom(GridSnapshot snapshot) {
		return new GridUndo(snapshot);
	}

	public GridEditHistory getSavedState() {
		return savedState;
	}

	/**
	 * Makes a copy of each metagrid with the StaggeredGrid copy constructor, so the returned list
	 * does not hold the same metagrid objects as src.
	 */
	private ArrayList copyMetaGrids(List src) {
		ArrayList copy = new ArrayList(src.size());
		for (int i = 0; i < src.size(); i++)
			copy.add(new StaggeredGrid((StaggeredGrid)src.get(i)));
		return copy;
	}

	/**
	 * Sets the diameters of each metagrid to twice its smallest and largest weight.
	 */
	private void doubleSpacing() {
		// Example: weights {1.5, 4, 2} set the minimum diameter to 3.0 and the maximum to 8.0.
		for (int i = 0; i < metaGrids.size(); i++) {
			StaggeredGrid mg = getMetaGrid(i);
			double[] weights = mg.getWeights();
			double minWeight = weights[ArrayOps.argmin(weights)];
			double maxWeight = weights[ArrayOps.argmax(weights)];
			mg.setMinDiam(2.0 * minWeight);
			mg.setMaxDiam(2.0 * maxWeight);
		}
	}

	/**
	 * With ignoreEmpty false the metagrid's own stagger flag decides; otherwise it tests for skew
	 * between the first two rows or the first two columns.
	 */
	private static boolean hasSignal(StaggeredGrid mg, boolean ignoreEmpty) {
		if (!ignoreEmpty)
			return mg.isStaggered();
		else
			return isSkewed(mg) || isSkewedAlt(mg);
	}

	/**
	* Compares the mean left-data difference between the first two rows
	* with two thirds of the mean value.
	*/
	private static boolean isSkewed(StaggeredGrid mg) {
		// Needs at least two rows, because the loop reads leftData at i + cols, which is the same
		// column in the second row.
		if (mg.getRows() <= 1 || mg.getMetaRows() == 0 || mg.getMetaCols() == 0)
			return false;
		double totalLeft = 0, totalValue = 0;
		for (int i = 0; i < mg.getCols(); i++) {
			totalLeft += mg.getLeftData()[i] - mg.getLeftData()[i + mg.getCols()];
			totalValue += mg.getValueAt(i);
		}
		double avgLeft = totalLeft / mg.getCols();
		double avgValue = totalValue / mg.getCols();
		// Example: a mean value of 9 gives a threshold of 6, so a mean first-to-second-row
		// difference of -7 counts as skewed (|-7| > 6). The sign of the difference is ignored.
		if (Math.abs(avgLeft) > avgValue * 2/3)
			return true;
		else
			return false;
	}

	/**
	* Compares the mean right-data difference between the first two columns
	* with two thirds of the mean value.
	*/
	private static boolean isSkewedAlt(StaggeredGrid mg) {
		// Needs at least two columns, because each row reads right[c + 1] beside its first entry
		// at c = row * cols.
		if (mg.getCols() <= 1 || mg.getMetaRows() == 0 || mg.getMetaCols() == 0)
			return false;
		double totalLeft = 0, totalValue = 0;
		double[] right = mg.getRightData();
		for (int i = 0; i < mg.getRows(); i++) {
			int c = i * mg.getCols();
			totalLeft += right[c] - right[c + 1];
			totalValue += mg.getValueAt(c);
		}
		double avgLeft = totalLeft / mg.getRows();
		double avgValue = totalValue / mg.getRows();
		if (Math.abs(avgLeft) > avgValue * 2/3)
			return true;
		else
			return false;
	}


	/**
	* Appends the spots and metagrids of the given grid.
	*/
	public void addGrid(Grid grid) {
		// extend grows the CircleSet by the other grid's spot count and returns the index of the
		// first new spot; the copied spots and metagrids are placed from there.
		System.out.println("Grid.addGrid");
		int offset = circles.extend(grid.getSpotCount());
		// copy lots of spots
		circles.setPoints(offset,grid.getXs(),grid.getYs(),grid.getWidths());
		for (int i = 0; i < grid.metaGrids.size(); i++) {
			StaggeredGrid oldGrid = grid.getMetaGrid(i);
			// make sure it's unique
			oldGrid.setName(askUniqueFieldName(oldGrid.getName()));
			// Base offsets are shifted by the append position. For example, with 100 existing
			// spots, a metagrid that started at 40 in the source now starts at 140.
			metaGrids.add(new StaggeredGrid(this, offset + oldGrid.getBaseOffset(), oldGrid));
		}
		editGuard.invalidate();
		fireChanged();
	}

	/**
	 * Replace grid contents with the content of the given grid
	 */
	public void replaceWith(Grid grid) {
		// Clears spots, metagrids and the cached IDs before appending, so offset is 0 here and the
		// copied metagrid offsets stay unchanged.
		editGuard.invalidate();
		circles.clear();
		metaGrids.clear();
		geneIDs = null;
		annotations = null;		
		int offset = circles.extend(grid.getSpotCount());
		// copy lots of spots
		circles.setPoints(offset,grid.getXs(),grid.getYs(),grid.getWidths());
		for (int i = 0; i < grid.metaGrids.size(); i++) {
			StaggeredGrid oldGrid = grid.getMetaGrid(i);
			// make sure it's unique
			oldGrid.setName(askUniqueFieldName(oldGrid.getName()));
			StaggeredGrid mg = new StaggeredGrid(this, offset + oldGrid.getBaseOffset(), oldGrid);
			metaGrids.add(mg);
		}
		setInfo(grid.getInfo());
		fireChanged();
	}

	/**
	 * Add a metagrid at the end of the grid
	 *
	 */
	public StaggeredGrid addMetaGrid(String name, int metaCols, int metaRows, int cols, int rows,
			double x, double y, double[] leftWeights, double[] rightWeights, double[] data,
			int staggerType) {
		editGuard.invalidate();
		// The spot count of the new block is taken from the length of leftWeights.
		int offset = circles.extend(leftWeights.length);
		StaggeredGrid mg = new StaggeredGrid(this, name, offset, metaCols, metaRows, cols, rows, x, y, staggerType);
		metaGrids.add(mg);
		mg.setData(leftWeights, rightWeights, data);
		fireChanged();
		return mg;
	}

	/**
	 * Add a metagrid at the end of the grid
	 *
	 */
	public StaggeredGrid addMetaGridWithArrays(String name, int metaCols, int metaRows, int cols, int rows,
			double x, double y, double[] x0, double[] y0, double[] w) {
		editGuard.invalidate();
		// The new block holds one spot per entry of x0.
		int offset = circles.extend(x0.length);
		StaggeredGrid mg = new StaggeredGrid(this, name, offset, metaCols, metaRows, cols, rows, x, y, x0, y0, w);
		metaGrids.add(mg);
		fireChanged();
		return mg;
	}

	/**
	* Add a metagrid at the end of the grid
	*
	*/
	public StaggeredGrid cloneMetaGrid(StaggeredGrid oldGrid, String name) {
		editGuard.invalidate();
		// A null name is replaced by the next numbered variant of the source name.
		if (name == null)
			name = uniqueName(oldGrid.getName());
		int offset = circles.extend(oldGrid.getWellCount());
		StaggeredGrid mg = new StaggeredGrid(this, name, offset, oldGrid.getMetaRows(), oldGrid.getMetaCols(),
				oldGrid.getRows(), oldGrid.getCols(), oldGrid.getMinDiam(), oldGrid.getMaxDiam(),
				oldGrid.getStaggerType());
		metaGrids.add(mg);
		// The new metagrid receives the source's left data, right data and weights.
		mg.setData(oldGrid.getLeftData(), oldGrid.getRightData(), oldGrid.getWeights());
		fireChanged();
		return mg;
	}

	/**
	 * Splits off the trailing digits and counts up from their value until no metagrid uses the
	 * name. For example, "Field12" tries "Field13", and a name with no digits, such as "A", tries
	 * "A1". A digit run too long for int makes parseInt throw.
	 */
	private String uniqueName(String name) {
		int end = name.length();
		for (int i = end - 1; i >= 0; i--) {
			if (!Character.isDigit(name.charAt(i)))
				break;
			else
				end--;
		}
		String base = name.substring(0, end);
		String suffix = name.substring(end, name.length());
		int number = 0;
		if (suffix.length() > 0)
			number = Integer.parseInt(suffix);
		boolean conflict;
		String newName;
		do {
			number++;
			conflict = false;
			newName = base + number;
			for (int i = 0; !conflict && i < metaGrids.size(); i++) {
				if (newName.equals(metaGrids.get(i).getName()))
					conflict = true;
			}
		} while (conflict);
		return newName;
	}

	public final GridSelection getEditGuard() {
		return editGuard;
	}

	/**
	 * Caches are cleared first, so if either lookup throws they stay null and getGeneIDs or
	 * getAnnotations fetch again later. The exception is only printed, and listeners are still
	 * notified.
	 */
	public void setInfo(GridDataSet info) {
		this.info = info;
		try {
			geneIDs = null;
			annotations = null;
			geneIDs = this.info.getStrings(this);
			annotations = this.info.getLists(this);
		} catch (Exception o) {
			o.printStackTrace();
		}
		fireChanged();
	}

	public GridDataSet getInfo() {
		return info;
	}

	public final StaggeredGrid getMetaGridForSpot(int index) {
		return getMetaGrid(findMetaGridIndex(index));
	}

	/**
	 * Linear search for the metagrid whose spot block contains the index; throws if none does.
	 */
	public final int findMetaGridIndex(int index) {
		for (int i = 0; i < metaGrids.size(); i++)
			if (getMetaGrid(i).containsOffset(index))
				return i;
		throw new IllegalArgumentException("index "+index+" out of bounds");
	}

	public final SubGrid getSpotCell(int index) {
		return getMetaGridForSpot(index).cellAt(index);
	}


	/**
	 * Returns the spots of the grid.
	 */
	public final CircleSet getCircles() {
		return circles;
	}

	/**
	 * If the metagrid is single element, allocate more space to it and shift the positions of other spots.
	 */
	public StaggeredGrid resizeMetaGrid(StaggeredGrid mg, int metaCols, int metaRows) {
		// Only a 1x1 metagrid that is in this grid can be resized; anything else throws, though
		// the edit guard has already been invalidated.
		editGuard.invalidate();
		int index = metaGrids.indexOf(mg);
		if (mg.getMetaRows() == 1 && mg.getMetaCols() == 1 && index >= 0) {
			// Example: a metagrid with 24 wells resized to 2x3 gains 24 * (6 - 1) = 120 spots, and
			// every later metagrid's offset moves up by 120.
			int n = mg.getWellCount() * (metaCols * metaRows - 1);
			circles.insertRange(mg.getBaseOffset(), n);
			for (int i = index + 1; i < metaGrids.size(); i++)
				getMetaGrid(i).shiftOffset(n);
			// The old metagrid object is replaced, so callers must use the returned one.
			StaggeredGrid newGrid = new StaggeredGrid(this, mg.getName(), mg.getBaseOffset(), metaCols, metaRows,
				mg.getRows(), mg.getCols(), mg.getMinDiam(), mg.getMaxDiam(), mg.getStaggerType());
			metaGrids.set(index, newGrid);
			return newGrid;
		}
		throw new IllegalArgumentException();
	}

	public void removeMetaGrid(StaggeredGrid mg) {
		editGuard.invalidate();
		int index = metaGrids.indexOf(mg);
		if (index >= 0)
			removeMetaGridAt(index);
	}

	/**
	 * Keeps the info and the undo history; reset below also clears those.
	 */
	public void clearSpots() {
		geneIDs = null;
		annotations = null;
		editGuard.invalidate();
		metaGrids = new ArrayList();
		circles.clear();
		fireChanged();
	}

	public void reset() {
		geneIDs = null;
		annotations = null;
		info = GridDataSet.create();
		editGuard.invalidate();
		metaGrids = new ArrayList();
		circles.clear();
		// Uses the empty two-argument snapshot, matching the now empty layout.
		snapshot = new GridSnapshot(new CircleSet(this), new ArrayList(0));
		savedState = new GridEditHistory(this);
		fireChanged();
	}

	public void removeMetaGridAt(int i) {
		editGuard.invalidate();
		int n = getMetaGrid(i).getWellCount();
		// The metagrid's spots are removed before it is dropped from the list, because its offset
		// and well count are read from it.
		circles.removeRange(getMetaGrid(i).getBaseOffset(), n);
		metaGrids.remove(i);
		// Starts at i because the following metagrids have moved down into that position, and each
		// moves back by the removed spot count.
		for (int j = i; j < metaGrids.size(); j++)
			getMetaGrid(j).shiftOffset(-n);
		fireChanged();
	}

	public GridRenderer getOutline() {
		return new GridRenderer(this);
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
		fireChanged();
	}

	public boolean isFlag() {
		return flag;
	}

	/**
	 * Returns the first metagrid in list order whose bounds contain the point, or null.
	 */
	public StaggeredGrid findMetaGridAt(double x, double y) {
		for (int i = 0; i < metaGrids.size(); i++)
			if (getMetaGrid(i).getBounds().contains(x,y))
				return getMetaGrid(i);
		return null;
	}


	public String getAnnotationName(int col) {
		try {
			return getGeneIDs()[col];
		} catch (GridException o) {
			throw new RuntimeException(o);
		}

	}

	public String[] getGeneIDs() throws GridException {
		// Lazily refetches when the cache is null or empty, so an empty result is fetched again on
		// every call.
		if (geneIDs == null || geneIDs.length == 0)
			geneIDs = info.getStrings(this);
		return geneIDs;
	}

	/**
	 * @semantics Returns the annotation lists as a table with one row per entry
	 * of the first list and one column per list.
	 */
	public String[][] getAnnotations() throws GridException {
		String[][] data = null;
		List[] lists = this.annotations;
		// Falls back to the data set when the cache is empty; the cache itself is not updated
		// here.
		if (this.annotations == null || this.annotations.length == 0)
			lists = info.getLists(this);
		// Returns null unless there is at least one list whose first entry is non-null.
		if (lists != null && lists.length != 0 && lists[0] != null
				&& lists[0].size() != 0 && lists[0].get(0) != null) {
			// Transposes the lists into rows. For example, two lists of three entries each give a
			// 3x2 table. Every list must have at least as many entries as the first one.
			data = new String[lists[0].size()][lists.length];
			for (int i = 0; i < data.length; i++) {
				for (int k = 0; k < data[i].length; k++)
					data[i][k] = (String)lists[k].get(i);
			}
		}
		return data;
	}

	/**
	 * Returns the live list, so changes made through it bypass the edit guard and event handling.
	 */
	public List getMetaGrids() {
		return metaGrids;
	}

	public StaggeredGrid getMetaGrid(int i) {
		return metaGrids.get(i);
	}

	public void addListener(GridEventListener listener) {
		gridListeners.add(listener);
	}

	public void removeListener(GridEventListener listener) {
		gridListeners.remove(listener);
	}

	public void clearListeners() {
		gridListeners.clear();
	}

	public void addChangeListener(SelectionListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(SelectionListener listener) {
		changeListeners.remove(listener);
	}

	public void clearChangeListeners() {
		changeListeners.clear();
	}

	public void setSelectionActive(boolean b) {
		selection.set(b);
		for (int i = 0; i < changeListeners.size(); i++)
			((SelectionListener)changeListeners.get(i)).onSelectionChanged(this, b);
	}

	public boolean isSelectionActive() {
		return selection.getValue();
	}

	/**
	 * Notifies the grid listeners unless events are suspended.
	 */
	public void fireChanged() {
		// A new event object is created for each notification, and listeners are called in the
		// order they were added.
		if (eventsEnabled) {
			Iterator i = gridListeners.iterator();
			GridEvent event = new GridEvent(this);
			while (i.hasNext())
				((GridEventListener)i.next()).onGridEvent(event);
		}
	}

	/**
	 * @return token to re-enable events
	 */
	public int suspendEvents() {
		// Nested calls get -1, which can never match a token, so only the outermost caller's
		// resumeEvents turns events back on. For example, outer gets 3, inner gets -1;
		// resumeEvents(-1) does nothing, and resumeEvents(3) re-enables events and fires once.
		if (!eventsEnabled)
			return -1;
		else {
			eventsEnabled = false;
			return ++suspendCount;
		}
	}

	public void resumeEvents(int token) {
		if (eventsEnabled)
			throw new IllegalStateException("events are already enabled");
		// A stale or nested token leaves events suspended without any error.
		if (token == suspendCount) {
			eventsEnabled = true;
			fireChanged();
		}
	}

	/**
	* @return total bounds of all member geometries
	*/
	public Rectangle2D.Double getBounds() {
		// Covers every spot from index 0 up to the spot count.
		return circles.getBounds(0, circles.size2());
	}

	public double getX(int index) {
		return circles.getX(index);
	}

	public double getY(int index) {
		return circles.getY(index);
	}

	public double getWidthAt(int index) {
		// Returns the stored radius of the spot.
		return circles.getRadius(index);
	}

	public double[] toCoordinates(int[] index) {
		return circles.getXs(index);
	}

	public double[] toCoordinatesAlt(int[] index) {
		return circles.getYs(index);
	}

	public double[] toCoordinatesBoth(int[] index) {
		return circles.getRadii(index);
	}

	public double[] getXs() {
		return circles.getXs(0, getSpotCount());
	}

	public double[] getYs() {
		return circles.getYs(0, getSpotCount());
	}

	public double[] getWidths() {
		return circles.getRadii(0, getSpotCount());
	}

	public int[] shapeToPixels(Shape bounds) {
		return circles.indicesInside(bounds);
	}

	public int[] rectToPixels(Rectangle2D bounds) {
		return circles.indicesIntersecting(bounds);
	}

	public int indexAt(double x, double y) {
		return circles.nearestIndex(x,y);		
	}

	public int snapIndex(double x, double y) {
		return circles.indexAt(x,y);
	}

	public int findSpotsAt(double x, double y, int[] indexes) {
		return circles.indexAt(x,y, indexes);		
	}

	public int getSpotCount() {
		return circles.size2();
	}

	public void setPositions(int[] indexes, double[] x, double[] y) {
		circles.setPositions(indexes, x, y);
	}

	public void setPositionsAll(double[] x, double[] y) {
		circles.setPositions(0,x,y);
	}

	public void setRanges(double[] xRange, double[] yRange, double[] widthRange) {
		circles.setPoints(0,xRange, yRange, widthRange);
	}

	public int getCellCount(int index) {
		return circles.getMark(index);
	}

	public int[] getValues(int[] indexes) {
		return circles.getMarks(indexes);
	}

	public int[] getSpotIndexes() {
		return circles.getMarks();
	}

	public void setIndexes(int[] indexes, int[] spotOrder) {
		circles.setMarks(indexes, spotOrder);
	}

	public void setSpotOrder(int[] ordering) {
		circles.setMarks(ordering);
	}

	public void moveSpot(int src, int dest) {
		circles.moveSpot(src, dest);
	}
	public SpotFeatures getRenderer() {
		return circles.getFill();
	}
	public Normalizer getColorMap() {
		return circles.getStroke();
	}
	public void setRenderer(SpotFeatures renderer) {
		circles.setFill(renderer);
	}
	public void setColorMap(Normalizer colorMap) {
		circles.setStroke(colorMap);
		// Only the color map setter fires a change here; the other setters nearby only update the
		// CircleSet.
		fireChanged();
	}
	public void setSpotValues(int[] indexes, double[] values, double[] backs, double[] ratios) {
		circles.setPoints(indexes, values, backs, ratios);
	}
	/**
	 * Read by the three apply methods below, which do nothing while this is false.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Create a spot index with field, metarow, metacolumn, row and column of each spot.
	 */
	public SpotIndex getSpotIndex() {
		return new SpotIndex(this);
	}

	public void refreshAll() {
		for (int i = 0; i < metaGrids.size(); i++)
			getMetaGrid(i).resetCells();
	}

	public void applyAdd(ImageConfig measurement) {
		// Only acts when the renderer is a SpotQualityFlags; otherwise no event is fired. Flags
		// are evaluated before scores are updated.
		if (this.editable && this.getRenderer() != null && this.getRenderer() instanceof SpotQualityFlags) {
			((SpotQualityFlags)this.getRenderer()).evaluateFlags(measurement);
			((SpotQualityFlags)this.getRenderer()).updateScores(measurement);
			fireChanged();
		}
	}

	public void applyChange(ImageConfig measurement) {
		if (this.editable && this.getRenderer() != null && this.getRenderer() instanceof SpotQualityFlags) {
			((SpotQualityFlags)this.getRenderer()).classifyFlags(measurement);
			fireChanged();
		}
	}

	public void applyRemove(ImageConfig measurement) throws GridException {
		if (this.editable && this.getRenderer() != null && this.getRenderer() instanceof SpotQualityFlags) {
			((SpotQualityFlags)this.getRenderer()).updateFlagSummary(measurement);
			fireChanged();
		}
	}

	/**
	 * Finds the first single-letter field name, starting at 'A', that no metagrid uses yet.
	 */
	public String nextFieldName() {
		boolean isNameValid = false;
		int ch = 65;
		char c[] = new char[1];
		c[0] = (char)ch;		
		List ll = getMetaGrids();
		// Rescans every metagrid for each candidate letter until one is unused. The chosen name is
		// not assigned to any metagrid.
		while (!isNameValid) {
			isNameValid = true;
			for (int ii=0; ii<ll.size(); ii++) {
				StaggeredGrid sg = (StaggeredGrid)ll.get(ii);
				String gridName = sg.getName();
				String fieldName = new String(c);
				if (gridName.equals(fieldName)) 
					isNameValid = false;
			}
			if (!isNameValid) {
				ch++;
				c[0] = (char)ch;
			}
		}
		return new String(c);
	}

	/**
	* Checks if no metagrid uses the given field name yet.
	*/
	public boolean isFieldNameUnique(String name) {
		boolean unique = true;
		List ll = getMetaGrids();
		for (int ii=0; ii<ll.size(); ii++) {
			StaggeredGrid sg = (StaggeredGrid)ll.get(ii);
			String gridName = sg.getName();
			if (gridName.equals(name)) 
				unique = false;
		}
		return unique;
	}

	/**
	 * Repeats the dialog until a unique name is given; cancelling falls back to the next
	 * free numbered name.
	 */
	public String askUniqueFieldName(String fieldName) {
		boolean isUnique = isFieldNameUnique(fieldName);
		String askString = "Field names have to be unique.\nPlease input new name of a field <";
		// showInputDialog blocks on a modal dialog and returns null when the user cancels, in
		// which case uniqueName supplies the next numbered name. Each answer is checked again, so
		// a duplicate answer asks once more.
		while (!isUnique) {
			String answer = JOptionPane.showInputDialog(askString+fieldName+">");
			fieldName = answer != null ? answer : uniqueName(fieldName);
			isUnique = isFieldNameUnique(fieldName);
		}
		
		return fieldName;
	}

	public String getFieldName(int index) {
		StaggeredGrid mg = findMetaGrid(index);
		return mg.getName();
	}

	public int getRowIndex(int index) {
		StaggeredGrid mg = findMetaGrid(index);
		return mg.metaColOf(index);
	}

	public int getMetaRowIndex(int index) {
		StaggeredGrid mg = findMetaGrid(index);
		return mg.metaRowOf(index);
	}

	public int getRowOf(int index) {
		StaggeredGrid mg = findMetaGrid(index);
		return mg.rowOf(index);
	}

	public int getColOf(int index) {
		StaggeredGrid mg = findMetaGrid(index);
		return mg.colOf(index);
	}

	// tries the metagrid found last time before searching all of them
	private StaggeredGrid findMetaGrid(int index) {
		// Checking the cached metagrid first makes consecutive lookups within one block cost one
		// containsOffset call instead of a full scan.
		int i = this.lastMetaGridIndex;
		if (i < metaGrids.size()) {
			StaggeredGrid mg = metaGrids.get(i);
			if (mg.containsOffset(index))
				return mg;
		}
		for (i = 0; i < metaGrids.size(); i++) {
			if (metaGrids.get(i).containsOffset(index)) {
				this.lastMetaGridIndex = i;
				return metaGrids.get(i);
			}
		} 
		// Spot indexes that no metagrid covers are rejected rather than mapped.
		throw new IllegalArgumentException("" + index + " is outside of range of grid");
	}

	public Map exportCells(String field, int rowIndex, int colIndex, int metaRowIndex, int metaColIndex) {
		return info.getValueMap(field,rowIndex, colIndex, metaRowIndex, metaColIndex);
	}

	public String[] getAnnotationNames() {
		return info.getIds();
	}

	public static boolean isRectangular(int orientation) {
		// True for the same four values listed in ROTATED_ORIENTATIONS.
		return orientation == 1 || orientation == 5 || orientation == 7 || orientation == 6;
	}

	/**
	 * Undo and redo of the metagrid and spot changes since a snapshot.
	 */
	public class GridUndo {
		/**
		 * Both stay null when the metagrid list matched the snapshot, and undo and redo then leave
		 * the metagrids alone.
		 */
		private ArrayList oldMetaGrids, newMetaGrids;
		private CircleSet.Edit oldSpots;

		/**
		 * Copies the metagrids only if they differ from the snapshot.
		 */
		private GridUndo(GridSnapshot snapshot) {
			// List equality depends on StaggeredGrid.equals, which decides whether a metagrid
			// change is detected.
			if (!snapshot.metaGridsSnapshot.equals(metaGrids)) {
				oldMetaGrids = copyMetaGrids(metaGrids);
				newMetaGrids = copyMetaGrids(snapshot.metaGridsSnapshot);
			}
			// The spot change is recorded as an edit between the snapshot's CircleSet and the
			// current one.
			oldSpots = circles.createEdit(snapshot.spotsSnapshot);
		}

		public ObservableBoolean getSelection() {
			return selection;
		}
		
		public void undo(Grid grid) {
			// Installs a fresh copy each time, so the stored list stays unchanged across repeated
			// undo and redo.
			if (oldMetaGrids != null)
				grid.metaGrids = copyMetaGrids(oldMetaGrids);
			oldSpots.undo(grid.circles);
			// After the state is applied, the outer grid takes a new snapshot, invalidates its
			// edit guard and notifies listeners, in that order.
			snapshot = createSnapshot();
			editGuard.invalidate();
			fireChanged();
		}

		public void redo(Grid target) {
			if (newMetaGrids != null)
				target.metaGrids = copyMetaGrids(newMetaGrids);
			oldSpots.redo(target.circles);
			snapshot = createSnapshot();
			editGuard.invalidate();
			fireChanged();
		}
	}

	public class GridSnapshot {
		private CircleSet spotsSnapshot;
		private ArrayList metaGridsSnapshot;

		private GridSnapshot(CircleSet spotsSnap, ArrayList metaGridsSnap) {
			this.spotsSnapshot = spotsSnap;
			this.metaGridsSnapshot = metaGridsSnap;
		}

		private GridSnapshot() {
			// Copies the current spots and metagrids, so this must only run after both fields of
			// the outer grid are set.
			this.spotsSnapshot = new CircleSet(circles);
			this.metaGridsSnapshot = copyMetaGrids(metaGrids);
		}
	}

	public static class SpotIndex {

		public final String[] fieldNames;

		/**
		 * @semantics Starts at 1
		 */
		public final int[] metaRows;
		/**
		 * @semantics Starts at 1
		 */
		public final int[] metaCols;
		/**
		 * @semantics Starts at 1
		 */
		public final int[] rows;
		/**
		 * @semantics Starts at 1
		 */
		public final int[] cols;

		public Object toMap() {
			Map map = new HashMap();
			map.put("field",fieldNames);
			map.put("metarow",metaRows);
			map.put("metacol",metaCols);
			map.put("row",rows);
			map.put("col",cols);
			return map;
		}

		/**
		 * Expects "field" as a List of names and the other four keys as int arrays.
		 */
		public static SpotIndex fromMap(Object o) {
			Map map = (Map)o;
			String[] names = (String[])((List)map.get("field")).toArray(new String[]{});
			int[] metaRow = (int[])map.get("metarow");
			int[] metaCol = (int[])map.get("metacol");
			int[] row = (int[])map.get("row");
			int[] col = (int[])map.get("col");
			return new SpotIndex(names,metaRow,metaCol,row,col);
		}

		public SpotIndex(String[] names, int[] metaRows, int[] metaCols, int[] rows, int[] cols) {
			int offset = 0;
			// The first pass sizes the arrays as the sum of metaRows * metaCols * rows * cols over
			// the fields. The second pass fills them in the order field, meta row, meta column,
			// row, column.
			for (int i = 0; i < metaRows.length; i++)
				offset += metaRows[i] * metaCols[i] * rows[i] * cols[i];
			fieldNames = new String[offset];
			this.metaRows = new int[offset];
			this.metaCols = new int[offset];
			this.rows = new int[offset];
			this.cols = new int[offset];
			offset = 0;
			for (int i = 0; i < names.length; i++)
				for (int m = 0; m < metaRows[i]; m++)
					for (int n = 0; n < metaCols[i]; n++)
						for (int j = 0; j < rows[i]; j++)
							for (int k = 0; k < cols[i]; k++) {
								// Example: one field with a 1x2 metagrid of 2 rows and 1 column
								// gives four entries with (metarow, metacol, row, col) of
								// (1,1,1,1), (1,1,2,1), (1,2,1,1) and (1,2,2,1).
								fieldNames[offset] = names[i];
								this.metaRows[offset] = m + 1;
								this.metaCols[offset] = n + 1;
								this.rows[offset] = j + 1;
								this.cols[offset++] = k + 1;
							}
		}

		public SpotIndex(Grid grid) {
			// Arrays are sized by the spot count, so the cells' rows times columns must add up to
			// exactly that count.
			fieldNames = new String[grid.getSpotCount()];
			metaRows = new int[grid.getSpotCount()];
			metaCols = new int[grid.getSpotCount()];
			rows = new int[grid.getSpotCount()];
			cols = new int[grid.getSpotCount()];
			int offset = 0;
			for (int i = 0; i < grid.metaGrids.size(); i++) {
				StaggeredGrid mg = grid.getMetaGrid(i);
				String name = mg.getName();
				// Each empty name is replaced by nextFieldName's result, which does not rename the
				// metagrid, so several unnamed metagrids get the same letter.
				if (name.length() < 1) 
					name = grid.nextFieldName();

				for (int mr = 0; mr < mg.getMetaRows(); mr++)
					for (int mc = 0; mc < mg.getMetaCols(); mc++) {
						// Row and column counts come from each cell, so cells of one metagrid may
						// differ in size.
						SubGrid cell = mg.getCell(mr, mc);
						for (int j = 0; j < cell.getRowCount(); j++)
							for (int k = 0; k < cell.getColCount(); k++) {
								fieldNames[offset] = name;
								metaRows[offset] = mr + 1;
								metaCols[offset] = mc + 1;
								rows[offset] = j + 1;
								cols[offset++] = k + 1;
							}
					}
			}
		}
	}
}
