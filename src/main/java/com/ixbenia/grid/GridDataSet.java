/*
 * Holds per-spot metadata built by MetadataTable, either from a file or from arrays, and spreads
 * it over a Grid's flat spot indices. There are two parallel stores, each keyed by field name and
 * nested as meta row, meta column, row, column. valuesByKey holds one string per spot and feeds
 * getStrings and getString. groupedValues holds a list of values per spot, lined up with ids, and
 * feeds getLists and getValueMap. getLists and getStrings first pad their store in place to the
 * grid's shape, so calling them changes the data set, and then copy the data out by position.
 */
package com.ixbenia.grid;

import com.ixbenia.grid.gal.MetadataTable;
import com.ixbenia.imagene.ResourceRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridDataSet {

	
	/**
	 * Thrown for every mismatch between the stored data and the grid, whether field names or list
	 * sizes.
	 */
	protected static final String INCOMPATIBLE_IDS_MESSAGE = "Gene IDs are not compatible with the Grid";
	protected Map valuesByKey; // key: field name, value: nested lists of strings
	/**
	 * Used as the name of an empty data set built by the no-argument constructor.
	 */
	protected static final String NOT_SELECTED = "< Not Selected >";
	protected String name;
	/**
	 * Field name to nested lists whose leaves are per-spot value lists; position i in a leaf
	 * belongs to ids.get(i).
	 */
	private Map groupedValues;
	/**
	 * Names of the id columns, used as keys in getValueMap.
	 */
	private List ids;
	/**
	 * Longest per-spot value list seen so far; padValues raises it and pads shorter lists up to
	 * it.
	 */
	private int maxSize = 0;

	public GridDataSet() {
		this.valuesByKey = new HashMap();
		this.name = NOT_SELECTED;
		this.groupedValues = new HashMap();
		this.ids = new ArrayList();
	}
	
	/**
	 * Passes null names and metadata to the full constructor.
	 */
	public GridDataSet(Grid.SpotIndex spotIndex, String[] data, ResourceRef ref) throws IOException {
		this(spotIndex, data, null, null, ref);
	}

	public GridDataSet(File file) throws IOException {
		System.out.println("LOADING IDs 3");
		MetadataTable table = new MetadataTable(file);
		valuesByKey = table.getFieldRows();
		groupedValues = table.getIdMap();
		// maxSize starts as the number of id columns, as in the other loading constructor.
		ids = table.getColumnNames();
		maxSize = ids.size();
		name = file.getName();
	}
	
	/**
	 * The data set's name is the reference's string form.
	 */
	public GridDataSet(Grid.SpotIndex spotIndex, String[] data, String[] names, String[][] metaData, ResourceRef ref) {
		MetadataTable table = new MetadataTable(spotIndex, data, names, metaData);
		valuesByKey = table.getFieldRows();
		groupedValues = table.getIdMap();
		ids = table.getColumnNames();
		maxSize = ids.size();
		name = ref.getReference().toString();
	}
	
	/**
	 * Returns one entry per spot index, with null wherever no values were given.
	 */
	public List[] getLists(Grid grid) throws GridException {
		List[] lists = new ArrayList[grid.getSpotCount()];
		Arrays.fill(lists, null);
		if (groupedValues != null) {
			// Padding adds an empty entry for every metagrid missing from the map when the grid
			// has several, so the checks below see those names.
			padValues(groupedValues, grid);
		}
		
		if (groupedValues == null || groupedValues.size() == 0) {
			return lists;
		}

		// A single field with a single metagrid is used whatever its name; a GridException is
		// thrown unless every field name is a metagrid name.
		if (grid.getMetaGrids().size() == 1 && groupedValues.size() == 1) {
			List allValues = (List)groupedValues.values().iterator().next();
			fillLists(lists, grid.getMetaGrid(0), allValues);
		} else {
			Set metaNames = new HashSet();
			for (int i = 0; i < grid.getMetaGrids().size(); i ++) {
				metaNames.add(grid.getMetaGrid(i).getName());
			}
			// This test uses exact names, while padValues matches names without regard to case.
			if (!metaNames.containsAll(groupedValues.keySet())) {
				throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
			}
			
			for (int i = 0; i < grid.getMetaGrids().size(); i ++) {
				StaggeredGrid metaGrid = grid.getMetaGrid(i);
				if (groupedValues.containsKey(metaGrid.getName())) {
					fillLists(lists, metaGrid, (List)groupedValues.get(metaGrid.getName()));
				}
			}			
		}
		return lists;
	}
	
    /**
     * Writes each leaf into lists by position. For example, with 2 meta columns, 3 rows and 4
     * columns the strides are 24, 12, 4 and 1, so meta row 1, meta column 0, row 2, column 3 lands
     * at base + 35. A list longer than its level's size throws GridException; a shorter one leaves
     * the remaining spots untouched.
     */
    private void fillLists(List[] lists, StaggeredGrid metaGrid, List valuesList) throws GridException {
        int base = metaGrid.getBaseOffset();
        int xmrinc = metaGrid.getMetaCols() * metaGrid.getRows() * metaGrid.getCols();
        int ymrinc = metaGrid.getRows() * metaGrid.getCols();
        int yinc = metaGrid.getCols();
        int xinc = 1;
        int mcol, mrow, col, row;
        
        if (valuesList.size() > metaGrid.getMetaRows()) {
        	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
        }
        
        for (mrow = 0; mrow < metaGrid.getMetaRows(); mrow++) {
            // When fewer meta rows are given than the metagrid has, filling ends here for this
            // metagrid.
            if (valuesList.size() <= mrow) return;
            List metaRowList = (List)valuesList.get(mrow);
            if (metaRowList.size() > metaGrid.getMetaCols()) {
            	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
            }
            for (mcol = 0; mcol < metaGrid.getMetaCols() && metaRowList.size() > mcol; mcol++) {
                List metaColList = (List)metaRowList.get(mcol);
                if (metaColList.size() > metaGrid.getRows()) {
                	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
                }
                for (row = 0; row < metaGrid.getRows() && metaColList.size() > row; row++) {
                    List rowList = (List)metaColList.get(row);
                    if (rowList.size() > metaGrid.getCols()) {
                    	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
                    }
                    for (col = 0; col < metaGrid.getCols() && rowList.size() > col; col++) {
                        // Stores the leaf list itself, so the array shares its lists with
                        // groupedValues.
                        lists[base + (mrow * xmrinc) + (mcol * ymrinc) + (row * yinc) + (col * xinc)] = (List)rowList.get(col);
                    }
                }
            }
        }        
	}

	/*
	 * Pads the nested lists of every field to the dimensions of its meta grid
	 * and pads each spot's value list to the largest value count.
	 */
	protected void padValues(Map toProcess, Grid grid) {
		// Only grids with more than one metagrid get an empty entry for each missing metagrid
		// name.
		if (grid.getMetaGrids().size() != 1) {
			for (int i = 0; i < grid.getMetaGrids().size(); i ++) {
				if (!toProcess.containsKey(grid.getMetaGrid(i).getName())) {
					toProcess.put(grid.getMetaGrid(i).getName(), new ArrayList());
				}
			}
		}
		Object[] mapKeys = toProcess.keySet().toArray();
		for (int i=0; i<mapKeys.length; i++) {
			List value = (List)toProcess.get(mapKeys[i]);
			StaggeredGrid metaGrid = null;
			if (grid.getMetaGrids().size() != 1) {
				for (int blah = 0; blah < grid.getMetaGrids().size(); blah ++) {
					// Keys match metagrid names without regard to case, and the last match wins.
					if (((String)mapKeys[i]).toLowerCase().equals(grid.getMetaGrid(blah).getName().toLowerCase())) {
						metaGrid = grid.getMetaGrid(blah);
					}
				}
			} else {
				metaGrid = grid.getMetaGrid(0);
			}
			
			
			// A key that names no metagrid ends padding for every key left in this pass, not just
			// for this one.
			if (metaGrid == null) return;
			
			if (value.size() < metaGrid.getMetaRows()) {
				// The helper is given the last needed index, here meta rows minus one.
				MetadataTable.ensureSize(value, metaGrid.getMetaRows()-1);
			}
			for (int mr=0; mr<value.size(); mr++) {
				List metaRow = MetadataTable.getChild(value, mr);
				if (metaRow.size() < metaGrid.getMetaCols()) {
					MetadataTable.ensureSize(metaRow, metaGrid.getMetaCols()-1);
				}
				for (int mc=0; mc<metaRow.size(); mc++) {
					// Rows and columns are padded to the sizes of each cell's own SubGrid.
					SubGrid subGrid = metaGrid.getCell(mr,mc);
					List multiFieldRow = MetadataTable.getChild(metaRow, mc);
					if (multiFieldRow.size() < subGrid.getRowCount()) {
						MetadataTable.ensureSize(multiFieldRow, subGrid.getRowCount()-1);
					}
					for (int r=0; r<multiFieldRow.size(); r++) {
						List row = MetadataTable.getChild(multiFieldRow, r);
						if (row.size() < subGrid.getColCount()) {
							MetadataTable.ensureSize(row, subGrid.getColCount()-1);
						}
						for (int cc=0; cc<row.size(); cc++) {
							// maxSize is raised before the size check, so each spot is padded to
							// the longest length seen up to that spot, counting earlier calls too.
							if (((List)row.get(cc)).size() > maxSize) {
								maxSize = ((List)row.get(cc)).size();
							}
							if (maxSize > 0 && ((List)row.get(cc)).size() < maxSize) {
								MetadataTable.padWithBlanks((List)row.get(cc), maxSize-1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * With no ids this returns an empty array, never null.
	 */
	public String[] getIds() {
		if (ids == null)
			return new String[0];
		String[] idArray = new String[ids.size()];
		ids.toArray(idArray);
		return idArray;
	}

	/**
	 * Maps id to value for one spot, skipping null ids and values. A missing level, a null list,
	 * or a value list longer than ids ends in an empty map.
	 */
	public Map getValueMap(String fieldName, int mRow, int mCol, int row, int col) {
		try {
			List outerList = null;
			// The choice tests the field count in groupedValues, which it reads from.
			if (groupedValues.size() == 1) {
				outerList = (List) groupedValues.values().iterator().next();
			} else {
				outerList = (List) groupedValues.get(fieldName);
			}
			List metaRow = (List) outerList.get(mRow);
			List metaCol = (List) metaRow.get(mCol);
			List gridRow = (List) metaCol.get(row);
			List values = (List) gridRow.get(col);

			Map map = new HashMap();
			for (int i = 0; i<values.size(); i++) {
				Object nextId = ids.get(i);
				Object value = values.get(i);
				if (nextId != null && value != null) {
					map.put(nextId, value);
				}
			}

			return map;
		} catch (IndexOutOfBoundsException e) {
			return new HashMap();
		} catch (NullPointerException npe) {
			return new HashMap();
		}
	}

	/**
	 * Static factories that only forward to the matching constructors.
	 */
	public static GridDataSet create() {
		return new GridDataSet();
	}

	public static GridDataSet load(Grid.SpotIndex spotIndex, String[] data, ResourceRef ref) throws IOException {
		return new GridDataSet(spotIndex, data, ref);
	}

	public static GridDataSet loadFile(File f) throws IOException {
		return new GridDataSet(f);
	}

	public static GridDataSet of(Grid.SpotIndex spotIndex, String[] data, String[] names, String[][] metaData, ResourceRef ref) {
		return new GridDataSet(spotIndex, data, names, metaData, ref);
	}

	/**
	 * Returns one string per spot index, with "" wherever no value was given.
	 */
	public String[] getStrings(Grid grid) throws GridException {
		String[] result = new String[grid.getSpotCount()];
		Arrays.fill(result, "");
		if (valuesByKey != null) {
			padStrings(valuesByKey, grid);
		}
		
		if (valuesByKey.size() == 0) {
			return result;
		} else if (valuesByKey.size() == 1) {
			List allValues = (List)valuesByKey.values().iterator().next();
			// With a single field its values go to metagrid 0, whatever the field's name.
			fillStrings(result, grid.getMetaGrid(0), allValues);
			return result;
		} else {
			int i;
			Set metaNames = new HashSet();
			for (i = 0; i < grid.getMetaGrids().size(); i ++) {
				metaNames.add(grid.getMetaGrid(i).getName());
			}

			// Every field name must exactly match a metagrid name, or a GridException is thrown.
			if (!metaNames.containsAll(valuesByKey.keySet())) {
				throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
			}

			for (i = 0; i < grid.getMetaGrids().size(); i ++) {
				StaggeredGrid metaGrid = grid.getMetaGrid(i);
				if (valuesByKey.containsKey(metaGrid.getName())) {
					fillStrings(result, metaGrid, (List)valuesByKey.get(metaGrid.getName()));
				}
			}

			return result;
		}
		
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns "" when any level is missing or null; a single stored field is used whatever
	 * currentField says.
	 */
	public String getString(String currentField, int mRow, int mCol, int row, int col) {
		try {
			List outerList = null;
			if (valuesByKey.size() == 1) {
				outerList = (List) valuesByKey.values().iterator().next();
			} else {
				outerList = (List) valuesByKey.get(currentField);
			}
			List metaRow = (List) outerList.get(mRow);
			List metaCol = (List) metaRow.get(mCol);
			List gridRow = (List) metaCol.get(row);
			return (String) gridRow.get(col);
		} catch (IndexOutOfBoundsException e) {
			return "";
		} catch (NullPointerException npe) {
			return "";
		}
	}

	/**
	 * Works like padValues for the string store, except that the leaves are whole rows padded with
	 * blanks to the cell's column count, and maxSize is not used.
	 */
	protected void padStrings(Map toProcess, Grid grid) {
		if (grid.getMetaGrids().size() != 1) {
			for (int i = 0; i < grid.getMetaGrids().size(); i ++) {
				if (!toProcess.containsKey(grid.getMetaGrid(i).getName())) {
					toProcess.put(grid.getMetaGrid(i).getName(), new ArrayList());
				}
			}
		}
		Object[] mapKeys = toProcess.keySet().toArray();
		for (int i=0; i<mapKeys.length; i++) {
			List value = (List)toProcess.get(mapKeys[i]);
			StaggeredGrid metaGrid = null;
			if (grid.getMetaGrids().size() != 1) {
				for (int blah = 0; blah < grid.getMetaGrids().size(); blah ++) {
					if (((String)mapKeys[i]).toLowerCase().equals(grid.getMetaGrid(blah).getName().toLowerCase())) {
						metaGrid = grid.getMetaGrid(blah);
					}
				}
			} else {
				metaGrid = grid.getMetaGrid(0);
			}
			if (metaGrid == null) return;
			
			if (value.size() < metaGrid.getMetaRows()) {
				MetadataTable.ensureSize(value, metaGrid.getMetaRows()-1);
			}
			for (int mr=0; mr<value.size(); mr++) {
				List metaRow = MetadataTable.getChild(value, mr);
				if (metaRow.size() < metaGrid.getMetaCols()) {
					MetadataTable.ensureSize(metaRow, metaGrid.getMetaCols()-1);
				}
				for (int mc=0; mc<metaRow.size(); mc++) {
					SubGrid subGrid = metaGrid.getCell(mr,mc);
					List multiFieldRow = MetadataTable.getChild(metaRow, mc);
					if (multiFieldRow.size() < subGrid.getRowCount()) {
						MetadataTable.ensureSize(multiFieldRow, subGrid.getRowCount()-1);
					}
					for (int r=0; r<multiFieldRow.size(); r++) {
						List row = MetadataTable.getChild(multiFieldRow, r);
						if (row.size() < subGrid.getColCount()) {
							MetadataTable.padWithBlanks(row, subGrid.getColCount()-1);
						}
					}
				}
			}
		}
	}
    
    /**
     * Uses the same position formula as fillLists and writes "" in place of null strings.
     */
    protected void fillStrings(String[] result, StaggeredGrid metaGrid, List valuesList) throws GridException {
        int base = metaGrid.getBaseOffset();
        int xmrinc = metaGrid.getMetaCols() * metaGrid.getRows() * metaGrid.getCols();
        int ymrinc = metaGrid.getRows() * metaGrid.getCols();
        int yinc = metaGrid.getCols();
        int xinc = 1;
        int mcol, mrow, col, row;
        
        if (valuesList.size() > metaGrid.getMetaRows()) {
        	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
        }
        
        for (mrow = 0; mrow < metaGrid.getMetaRows(); mrow++) {
            if (valuesList.size() <= mrow) return;
            List metaRowList = (List)valuesList.get(mrow);
            if (metaRowList.size() > metaGrid.getMetaCols()) {
            	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
            }
            for (mcol = 0; mcol < metaGrid.getMetaCols() && metaRowList.size() > mcol; mcol++) {
                List metaColList = (List)metaRowList.get(mcol);
                if (metaColList.size() > metaGrid.getRows()) {
                	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
                }
                for (row = 0; row < metaGrid.getRows() && metaColList.size() > row; row++) {
                    List rowList = (List)metaColList.get(row);
                    if (rowList.size() > metaGrid.getCols()) {
                    	throw new GridException(INCOMPATIBLE_IDS_MESSAGE);
                    }
                    for (col = 0; col < metaGrid.getCols() && rowList.size() > col; col++) {
                        int offset = (mrow * xmrinc) + (mcol * ymrinc) + (row * yinc) + (col * xinc);
						String value = (String) rowList.get(col);
						result[base + offset] = value == null ? "" : value;
                    }
                }
            }
        }        
	}
}
