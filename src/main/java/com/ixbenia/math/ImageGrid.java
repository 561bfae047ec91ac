/*
 * Holds a grid of doubles stored row by row in one flat array, with cell (column, row) at
 * row*width + column. Most methods return new grids derived from this one: crops, summed-area
 * tables of values and of squares, capped copies, gradient votes and a row-then-column median
 * filter. Among the methods, only set writes to this grid.
 */
package com.ixbenia.math;

import java.awt.Rectangle;

public class ImageGrid
{
    public final double[] data;
    public final int width;
    public final int height;

    /**
     * Keeps the given array itself, so writes through either reference are seen by both; its
     * length should be width*height.
     */
    public ImageGrid(double[] data, int width, int height)
    {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public ImageGrid(int width, int height)
    {
        this.data = new double[width*height];
        this.width = width;
        this.height = height;
    }

    /**
     * Sums the rows element by element, so {{1,2},{3,4}} becomes {4,6}; each row must be at least
     * as long as the first, and width and height are taken as given.
     */
    public ImageGrid(double[][] data, int width, int height)
    {
        this.data = new double[data[0].length];

        for (int column = 0; column < this.data.length; column++)
        {
            for (int row = 0; row < data.length; row++)
            {
                this.data[column] += data[row][column];
            }
        }

        this.width = width;
        this.height = height;
    }

    public final double get(int column, int row)
    {
        return data[row*width + column];
    }

    public final void set(int column, int row, double value)
    {
        data[row*width + column] = value;
    }

    /**
     * Inverse of the flat index: with width 5, index 12 gives column 2 and row 2.
     */
    public final int columnIndex(int index)
    {
        return (index % width);
    }

    public final int rowIndex(int index)
    {
        return (index / width);
    }

    /**
     * The rectangle must lie within the grid; with x=2 and y=1, new cell 0 comes from data[width +
     * 2].
     */
    public ImageGrid crop(Rectangle rect)
    {
        double[] newData = new double[rect.width*rect.height];

        for (int row = 0; row < rect.height; row++)
        {
            for (int column = 0; column < rect.width; column++)
            {
                newData[row*rect.width + column] =
                    data[(row + rect.y)*width + column + rect.x];
            }
        }

        return new ImageGrid(newData, rect.width, rect.height);
    }

    /**
     * Builds a table one cell larger each way, with a zero first row and column, so the sum over
     * columns c0..c1-1 and rows r0..r1-1 is I(r1,c1) - I(r0,c1) - I(r1,c0) + I(r0,c0).
     */
    public ImageGrid integralImage()
    {
        ImageGrid result = new ImageGrid(width + 1, height + 1);

        for (int row = 0; row < height; row++)
        {
            for (int column = 0; column < width; column++)
            {
                // Left plus above minus the doubly counted above-left, plus the pixel; for
                // [1,2;3,4] the last cell is 4 + 3 - 1 + 4 = 10.
                result.data[(row + 1)*result.width + column + 1] =
                    result.data[(row + 1)*result.width + column] + 
                    result.data[row*result.width + column + 1] -
                    result.data[row*result.width + column] +
                    data[row*width + column];
            }
        }

        return result;
    }

    /**
     * Each interior pixel casts one vote at the point radius pixels away along its Sobel gradient;
     * border rows and columns cast none, and votes outside the grid are dropped.
     */
    public ImageGrid gradientVoting(double radius)
    {
        ImageGrid votes = new ImageGrid(width, height);
        double[] destArray = votes.data;
        
        for (int row = 1; row < height - 1; row++)
        {
            int rowIndex1 = (row - 1)*width, rowIndex2 = row*width, rowIndex3 = (row + 1)*width;
            for (int column = 1; column < width - 1; column++)
            {
                int index1 = rowIndex1 + column, index2 = rowIndex2 + column, index3 = rowIndex3 + column;

                double gradientX = data[index1 + 1] - data[index1 - 1] + 2*(data[index2 + 1] - data[index2 - 1]) 
                    + (data[index3 + 1] - data[index3 - 1]);
                double gradientY = data[index3 - 1] - data[index1 - 1] + 2*(data[index3] - data[index1]) 
                    + (data[index3 + 1] - data[index1 + 1]);

                double gradient = Math.sqrt(gradientX*gradientX + gradientY*gradientY);

                // With gradient (3,4), magnitude 5 and radius 10, the vote lands 6 columns and 8
                // rows away; a zero gradient gives 0/0, which Math.round turns into 0, so a flat
                // pixel votes for itself.
                int voteCol = column + (int)Math.round(gradientX*radius/gradient);
                int voteRow = row + (int)Math.round(gradientY*radius/gradient);

                if ((0 <= voteCol)&&(voteCol < width)&&
                    (0 <= voteRow)&&(voteRow < height))
                {
                    destArray[voteRow*width + voteCol]++;
                }
            }
        }

        return votes;
    }

    /**
     * Same table as integralImage but over squared values, so rectangle sums of squares use the
     * same four-corner formula.
     */
    public ImageGrid squaredIntegralImage()
    {
        ImageGrid result = new ImageGrid(width + 1, height + 1);

        for (int row = 0; row < height; row++)
        {
            for (int column = 0; column < width; column++)
            {
                result.data[(row + 1)*result.width + column + 1] =
                    result.data[(row + 1)*result.width + column] + 
                    result.data[row*result.width + column + 1] -
                    result.data[row*result.width + column] +
                    data[row*width + column]*data[row*width + column];
            }
        }

        return result;
    }

    public ImageGrid clampMax(double maxValue)
    {
        ImageGrid result = new ImageGrid(width, height);

        for (int row = 0; row < height; row++)
        {
            for (int column = 0; column < width; column++)
            {
                result.data[row*result.width + column] =
                    Math.min(data[row*result.width + column], maxValue);
            }
        }

        return result;
    }

    /**
     * Filters every row, then every column of that result, with the same window size; the two
     * indices are ranks in the sorted window, and width and height must each be at least
     * filterSize.
     */
    public ImageGrid medianFilter2D(int filterSize, int rowMedianIndex, int columnMedianIndex)
    {
        ImageGrid result = new ImageGrid(width, height);
        final double[] resultData = result.data;

        {
            final double[] sorter = new double[width];

            for (int row = 0; row < height; row++)
            {
                // The row is copied out because the filter overwrites its input.
                System.arraycopy(data, row*width, sorter, 0, width);
                MedianFilter.insertionFilterInPlace(sorter, filterSize, rowMedianIndex);
                System.arraycopy(sorter, 0, resultData, row*width, width);
            }
        }

        {
            final double[] sorter = new double[height];

            for (int column = 0; column < width; column++)
            {
                for (int row = 0; row < height; row++)
                {
                    sorter[row] = resultData[row*width + column];
                }
                MedianFilter.insertionFilterInPlace(sorter, filterSize, columnMedianIndex);
                for (int row = 0; row < height; row++)
                {
                    resultData[row*width + column] = sorter[row];
                }
            }
        }

        return result;
    }
}
