/*
 * Builds Grid spot layouts from a GridSettings model, picking by the model's type code either a
 * rectangular grid or one of four staggered variants that shift alternate rows or columns by half
 * a pitch. Spots go at a default pitch of twice the mean diameter, at a given pitch and origin, or
 * at explicit coordinates spanning several subgrids. Each builder fills x, y and radius arrays row
 * by row and passes them to Grid.addMetaGrid with a layout code. It observes the model, keeping
 * the row and column counts current and clearing the cached corner indices when those counts
 * change.
 */
package com.ixbenia.grid;

import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class SubgridLayout implements GridDataSource, Observer
{
  private GridSettings model;
  
  /**
   * Kept in step with the model by update.
   */
  private int rows;
  private int columns;
  /**
   * Corner spot indices, computed lazily by getIndices and reset to null by update when the grid
   * size changes.
   */
  private int[] indices;

  public SubgridLayout(GridSettings model)
  {
    this.model = model;
    // Registering here sends later model notifications to update, which refreshes rows and
    // columns.
    this.model.addObserver(this);
    this.rows = this.model.getRows();
    this.columns = this.model.getCols();
  }

  public Grid getGrid()
  {
    // Uses the default pitch of twice the mean diameter, starting at (0, 0).
    return buildPoints();
  }

  public Grid createPoints(double dx, double dy, double x0, double y0)
  {
    // Same type dispatch, but with the caller's pitch and first-spot position.
    return buildPoints(dx, dy, x0, y0);
  }

  public Grid createPointsFrom(double[] xPoints, double[] yPoints)
  {
    return buildFromCoordinates(xPoints, yPoints);
  }

  public int[] getIndices()
  {
      if (this.indices == null)
      {
          this.updateIndices();
      }
    // The cached array itself is returned, so a caller that changes it alters later results.
    return this.indices;
  }
  public void setIndices(int[] indices) {
      // Cloning keeps later changes to the caller's array out of this layout; a null argument
      // throws NullPointerException.
      this.indices = indices.clone();
  }

  private Grid buildPoints()
  {
    Grid localGrid = new Grid();

    // Codes 0 to 4 pick rectangular, odd rows at +dx/2, odd rows at -dx/2, odd columns at +dy/2
    // and odd columns at -dy/2; any other code returns the empty Grid made above.
    int layoutType = this.model.getType();
    if (layoutType == 0) {
      localGrid = buildRectangularPoints();
    }
    if (layoutType == 2) {
      localGrid = buildStaggeredDefault();
    }
    if (layoutType == 1) {
      localGrid = buildStaggeredColumnsDefault();
    }
    if (layoutType == 3) {
      localGrid = buildStaggeredRowsDefault();
    }
    if (layoutType == 4) {
      localGrid = buildStaggeredRowsAltDefault();
    }
    return localGrid;
  }

  private Grid buildPoints(double dx, double dy, double x0, double y0)
  {
    Grid localGrid = new Grid();

    int layoutType = this.model.getType();
    if (layoutType == 0) {
      localGrid = buildOffsetGrid(dx, dy, x0, y0);
    }
    if (layoutType == 2) {
      localGrid = buildStaggeredGrid(dx, dy, x0, y0);
    }
    if (layoutType == 1) {
      localGrid = buildStaggeredColumns(dx, dy, x0, y0);
    }if (layoutType == 3) {
      localGrid = buildStaggeredRows(dx, dy, x0, y0);
    }if (layoutType == 4) {
      localGrid = buildStaggeredRowsAlt(dx, dy, x0, y0);
    }
    return localGrid;
  }

  private Grid buildFromCoordinates(double[] xPoints, double[] yPoints)
  {
    Grid localGrid = new Grid();

    int layoutType = this.model.getType();

    // Explicit coordinates ignore the type code and are always tagged with layout code 0.
    localGrid = buildCoordinateGrid(xPoints, yPoints);
    return localGrid;
  }

  private Grid buildRectangularPoints()
  {
    Grid localGrid = new Grid();
    double[] x = new double[this.rows * this.columns];
    double[] y = new double[x.length];
    double[] r = new double[x.length];
    int[] spotIndices = new int[x.length];

    int idx = 0;
    // For diameters 10 and 20, s = 15, spots sit 2s = 30 apart and each radius is 7.5.
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    double distance = 2.0D * s;

    for (int i = 0; i < this.rows; i++)
      for (int j = 0; j < this.columns; j++)
      {
        // idx = i * columns + j, so in a 2 by 3 grid idx 4 is row 1, column 1, at (30, 30).
        x[idx] = (distance * j);
        y[idx] = (distance * i);

        spotIndices[idx] = idx;
        idx++;
      }
    Arrays.fill(r, s / 2.0D);

    localGrid.addMetaGrid(this.model.getName(), 1, 1, 
      this.rows, this.columns, 
      this.model.getMinDiameter(), this.model.getMaxDiameter(), 
      x, y, r, 0);

    return localGrid;
  }

  private Grid buildOffsetGrid(double dx, double dy, double x0, double y0)
  {
    Grid localGrid = new Grid();
    double[] x = new double[this.rows * this.columns];
    double[] y = new double[x.length];
    double[] r = new double[x.length];
    int[] spotIndices = new int[x.length];
    int idx = 0;
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;

    for (int i = 0; i < this.rows; i++)
      for (int j = 0; j < this.columns; j++) {
        // With dx 25, dy 40 and origin (5, 10), row 1, column 2 lands at (55, 50).
        x[idx] = (x0 + dx * j);
        y[idx] = (y0 + dy * i);

        spotIndices[idx] = idx;
        idx++;
      }
    Arrays.fill(r, s / 2.0D);

    localGrid.addMetaGrid(this.model.getName(), 1, 1, 
      this.rows, this.columns, 
      this.model.getMinDiameter(), this.model.getMaxDiameter(), 
      x, y, r, 0);

    return localGrid;
  }

  /**
   * The arrays must hold at least getMetaRows()*getMetaCols()*rows*columns points, or the loop
   * runs past their end.
   */
  private Grid buildCoordinateGrid(double[] xPoints, double[] yPoints)
  {
    Grid localGrid = new Grid();
    double[] r = new double[xPoints.length];
    double[] x = new double[xPoints.length];
    double[] y = new double[xPoints.length];
    int[] spotIndices = new int[xPoints.length];
    double xoffset = 0.0D;
    double yoffset = 0.0D;
    int idx = 0;
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;

    // Coordinates are made relative to the first spot of each subgrid
    for (int metarow = 0; metarow < this.model.getMetaRows(); metarow++)
      for (int metacol = 0; metacol < this.model.getMetaCols(); metacol++) {
        // Each subgrid's first spot is read before idx advances, so it maps to (0, 0); a subgrid
        // starting at (100, 50) turns its spot at (130, 50) into (30, 0).
        xoffset = xPoints[idx];
        yoffset = yPoints[idx];
        // Points must come subgrid by subgrid, then row-major inside each, the order idx walks.
        for (int j = 0; j < this.rows; j++)
          for (int i = 0; i < this.columns; i++) {
            spotIndices[idx] = idx;
            x[idx] = (xPoints[idx] - xoffset);
            y[idx] = (yPoints[idx] - yoffset);
            idx++;
          }
      }
    Arrays.fill(r, s / 2.0D);

    localGrid.addMetaGrid(this.model.getName(), 
      this.model.getMetaRows(), 
      this.model.getMetaCols(), 
      this.rows, this.columns, 
      this.model.getMinDiameter(), this.model.getMaxDiameter(), 
      x, y, r, 0);

    return localGrid;
  }

  private Grid buildStaggeredGrid(double dx, double dy, double x0, double y0)
  {
    double[] x = new double[this.rows * this.columns];
    double[] y = new double[x.length];
    double[] r = new double[x.length];
    int[] spotIndices = new int[x.length];
    int idx = 0;
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    // With dx 30 and x0 0, row 0 holds x 0, 30, 60 and row 1 holds -15, 15, 45.
    double xoffset = -dx / 2.0D;
    int add = 0;
    for (int i = 0; i < this.rows; i++) {
      // add flips at each row start, so even rows are unshifted and odd rows shifted.
      add = add == 0 ? 1 : 0;
      for (int j = 0; j < this.columns; j++) {
        if (add != 0) {
          x[idx] = (x0 + dx * j);
          y[idx] = (y0 + dy * i);
          spotIndices[idx] = idx;
        }
        if (add == 0) {
          x[idx] = (x0 + xoffset + dx * j);
          y[idx] = (y0 + dy * i);
          spotIndices[idx] = idx;
        }
        idx++;
      }
    }
    Arrays.fill(r, s / 2.0D);
    Grid localGrid = new Grid();
    localGrid.addMetaGrid(this.model.getName(), 1, 1, 
      this.rows, this.columns, 
      this.model.getMinDiameter(), this.model.getMaxDiameter(), 
      x, y, r, 2);

    return localGrid;
  }

  private Grid buildStaggeredDefault() {
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    // Default staggered grid: pitch 2s in both directions, starting at (0, 0).
    return buildStaggeredGrid(2.0D * s, 2.0D * s, 0.0D, 0.0D);
  }

  private Grid buildStaggeredColumns(double dx, double dy, double x0, double y0)
  {
    double[] x = new double[this.rows * this.columns];
    double[] y = new double[x.length];
    double[] r = new double[x.length];
    int[] spotIndices = new int[x.length];
    int idx = 0;
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    // Odd rows shift right instead: with dx 30, row 1 holds x 15, 45, 75.
    double xoffset = dx / 2.0D;
    int add = 0;
    for (int i = 0; i < this.rows; i++) {
      add = add == 0 ? 1 : 0;
      for (int j = 0; j < this.columns; j++) {
        if (add != 0) {
          x[idx] = (x0 + dx * j);
          y[idx] = (y0 + dy * i);
          spotIndices[idx] = idx;
        }
        if (add == 0) {
          x[idx] = (x0 + xoffset + dx * j);
          y[idx] = (y0 + dy * i);
          spotIndices[idx] = idx;
        }
        idx++;
      }
    }
    Arrays.fill(r, s / 2.0D);
    Grid localGrid = new Grid();
    localGrid.addMetaGrid(this.model.getName(), 1, 1, 
      this.rows, this.columns, 
      this.model.getMinDiameter(), this.model.getMaxDiameter(), 
      x, y, r, 1);

    return localGrid;
  }

  private Grid buildStaggeredColumnsDefault() {
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    return buildStaggeredColumns(s * 2.0D, s * 2.0D, 0.0D, 0.0D);
  }

  private Grid buildStaggeredRows(double dx, double dy, double x0, double y0)
  {
    double[] x = new double[this.rows * this.columns];
    double[] y = new double[x.length];
    double[] r = new double[x.length];
    int[] spotIndices = new int[x.length];
    int idx = 0;
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    // Alternation runs across columns instead: with dy 30 and y0 0, row 0 holds y 0, 15, 0, 15.
    double yoffset = dy / 2.0D;

    for (int j = 0; j < this.rows; j++) {
      // add restarts on every row, so column 0 is never shifted.
      int add = 0;
      for (int i = 0; i < this.columns; i++) {
        add = add == 0 ? 1 : 0;
        if (add != 0) {
          x[idx] = (x0 + dx * i);
          y[idx] = (y0 + dy * j);
          spotIndices[idx] = idx;
        }
        if (add == 0) {
          x[idx] = (x0 + dx * i);
          y[idx] = (y0 + yoffset + dy * j);
          spotIndices[idx] = idx;
        }
        idx++;
      }
    }

    Arrays.fill(r, s / 2.0D);
    Grid localGrid = new Grid();
    localGrid.addMetaGrid(this.model.getName(), 1, 1, 
      this.rows, this.columns, 
      this.model.getMinDiameter(), this.model.getMaxDiameter(), 
      x, y, r, 3);

    return localGrid;
  }

  private Grid buildStaggeredRowsDefault() {
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    return buildStaggeredRows(2.0D * s, 2.0D * s, 0.0D, 0.0D);
  }

  private Grid buildStaggeredRowsAlt(double dx, double dy, double x0, double y0)
  {
    double[] x = new double[this.rows * this.columns];
    double[] y = new double[x.length];
    double[] r = new double[x.length];
    int[] spotIndices = new int[x.length];
    int idx = 0;
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    // Odd columns move by -dy/2, so row 0 holds y 0, -15, 0, -15 for dy 30.
    double yoffset = -dy / 2.0D;

    for (int j = 0; j < this.rows; j++) {
      int add = 0;
      for (int i = 0; i < this.columns; i++) {
        add = add == 0 ? 1 : 0;
        if (add != 0) {
          x[idx] = (x0 + dx * i);
          y[idx] = (y0 + dy * j);
          spotIndices[idx] = idx;
        }
        if (add == 0) {
          x[idx] = (x0 + dx * i);
          y[idx] = (y0 + yoffset + dy * j);
          spotIndices[idx] = idx;
        }
        idx++;
      }
    }

    Arrays.fill(r, s / 2.0D);
    Grid localGrid = new Grid();
    localGrid.addMetaGrid(this.model.getName(), 1, 1, 
      this.rows, this.columns, 
      this.model.getMinDiameter(), this.model.getMaxDiameter(), 
      x, y, r, 4);

    return localGrid;
  }

  private Grid buildStaggeredRowsAltDefault() {
    double s = (this.model.getMinDiameter() + this.model.getMaxDiameter()) / 2.0D;
    return buildStaggeredRowsAlt(2.0D * s, 2.0D * s, 0.0D, 0.0D);
  }

  private static double[][] buildCoordinateTable(int rowCount, int colCount)
  {
    // Row-major table of column numbers, then row numbers; for 2 by 3 they are 0, 1, 2, 0, 1, 2
    // and 0, 0, 0, 1, 1, 1.
    double[][] table = new double[2][rowCount * colCount];

    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < colCount; col++) {
        table[0][(row * colCount + col)] = col;
        table[1][(row * colCount + col)] = row;
      }
    }

    return table;
  }

  // Picks the corner spots of the grid
  private void updateIndices()
  {
    // A single spot yields index 0 from array initialisation.
    if ((this.rows == 1) && (this.columns == 1)) {
      this.indices = new int[1];
    }
    else if ((this.rows == 1) || (this.columns == 1)) {
      // A single row or column gives its two ends, 0 and rows * columns - 1.
      this.indices = new int[2];

      this.indices[0] = 0;
      this.indices[1] = (this.rows * this.columns - 1);
    } else {
      // Otherwise four corners: first row start, first row end, last spot, last row start; 3 by 4
      // gives 0, 3, 11, 8.
      this.indices = new int[4];

      this.indices[0] = 0;
      this.indices[1] = (this.columns - 1);
      this.indices[2] = (this.rows * this.columns - 1);
      this.indices[3] = ((this.rows - 1) * this.columns);
    }
  }

  @Override
  public String toString()
  {
    return "Hexagonal";
  }

  public void update(Observable o, Object agr)
  {
    int idx = 0;
    // Only a change in row or column count refreshes the copies and drops the cached indices,
    // including any set by setIndices.
    if ((this.model.getRows() != this.rows) || (this.model.getCols() != this.columns))
    {
      this.rows = this.model.getRows();
      this.columns = this.model.getCols();

      this.indices = null;
    }
  }
}
