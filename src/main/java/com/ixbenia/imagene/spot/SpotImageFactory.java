/*
 * Builds FlagContext objects for grid cells by reading pixels from a copied region of a warped
 * image. The instance methods copy the grid region once in the constructor and then serve each
 * cell from that copy. The static create methods copy a separate region for every call. Cell
 * bounds come either from the cell rectangle grown by margins, or, in fixed-size mode, from a
 * padded box around the spot's centre, clipped to the cell and then grown by margins. Every
 * FlagContext also gets the warp's float values, statistics bytes, format, scorer and inverse
 * transform.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.GridLocation;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.image.BaseRasterWarp;
import com.ixbenia.image.ImageSet;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts per-spot pixel blocks out of a warped image and wraps them as FlagContext, also when the
 * owning grid is in float mode.
 */
public class SpotImageFactory {

    /**
     * Pixel copy of the grid's region, taken once when the object is built; getSpotColumns reads
     * every cell from it.
     */
    private WritableRaster raster;
    private SubGrid grid;
    private byte[] channelMap;
    private float[] floatValues;
    private boolean floatMode;
    private FlagRule spotFormat;
    private Scorer scorer;

    /**
     * Margins added around each cell's bounds; on the left and top both use marginLeft, and the
     * width and height add marginLeft plus marginRight.
     */
    private int      marginLeft  = 0;
    private int      marginRight = 0;
    /**
     * Set only by the margin-taking constructors; when true, cell bounds come from computeBounds
     * instead of the cell rectangle.
     */
    private boolean  fixedSize = false;
    private double   radius;
    private double   padding;


    /**
     * Inverse of the warp transform; it stays null if the transform cannot be inverted, because
     * the exception is only printed.
     */
    private AffineTransform inverseTransform;

    public SpotImageFactory(BaseRasterWarp warp, SubGrid grid) {

        this(warp, grid, null, null);
    }

    public SpotImageFactory(BaseRasterWarp warp, SubGrid grid, FlagRule spotFormat, Scorer scorer) {

        this.grid = grid;
        // Copies the whole grid bounding box with no margins, since the margin fields are still 0
        // here.
        this.raster = warp.getRegionCopy( this.grid.getBoundingBox() );

        try {
            inverseTransform = warp.getTransform().createInverse();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }

        this.channelMap = warp.getStatisticsBytes();
        this.floatValues = warp.getFloatValues();
        this.floatMode = warp.isFloatMode();

        this.spotFormat = spotFormat;
        this.scorer = scorer;
    }

    public SpotImageFactory(BaseRasterWarp warp,
                            SubGrid grid,
                            int marginLeft, int marginRight,
                            double radius, double padding) {

        this.grid = grid;

        this.marginLeft  = marginLeft;
        this.marginRight = marginRight;
        this.fixedSize   = true;
        this.radius      = radius;
        this.padding     = padding;


        // Margins are set before this call, so the copied region already includes them, unlike the
        // region in the first constructors.
        this.raster = warp.getRegionCopy( this.getBounds(this.grid.getBoundingBox()) );

        try {
            inverseTransform = warp.getTransform().createInverse();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }

        this.channelMap = warp.getStatisticsBytes();
        this.floatValues = warp.getFloatValues();
        this.floatMode = warp.isFloatMode();
    }

    /**
     * Sets only the grid and bounds settings; no raster, transform or warp data are loaded.
     */
    public SpotImageFactory(SubGrid grid,
                            int marginLeft, int marginRight,
                            double radius, double padding) {

        this.grid = grid;

        this.marginLeft  = marginLeft;
        this.marginRight = marginRight;
        this.fixedSize   = true;
        this.radius      = radius;
        this.padding     = padding;
    }


    /**
     * Turns a linear cell offset into a row and column through the grid, then delegates to the row
     * and column form.
     */
    public FlagContext getSpotColumns(int voffset) {
        GridLocation loc = this.grid.getCell(voffset);
        return getSpotColumns( loc.getRow(), loc.getCol() );
    }

    public FlagContext getSpotColumns(int row, int col) {

        GridLocation loc = this.grid.getCellAt(row, col);
        Rectangle spotBounds = null;

        // Fixed-size mode uses a box around the spot centre; otherwise the cell rectangle is grown
        // by the margins.
        if (fixedSize) {
            spotBounds  = computeBounds(loc);
        } else {
            spotBounds  = this.getBounds(loc.getRectangle());
        }
        
        // Passing null makes getPixels allocate the array, with the samples of every pixel in the
        // bounds interleaved row by row.
        int[] columns =
            this.raster.getPixels(spotBounds.x, spotBounds.y,
                spotBounds.width, spotBounds.height,
                (int[])null);

        // returns an object depending on the type, int vs float
        if(this.floatMode){
            return new FlagContext(loc, columns, spotBounds,
                                     this.floatValues,
                                     this.channelMap,
                                     this.spotFormat,
                                     this.scorer,
                                     this.inverseTransform );
        }
        else {
            return new FlagContext(loc, columns, spotBounds,
                                   this.floatValues,
                                   this.channelMap,
                                   this.spotFormat,
                                   this.scorer,
                                   this.inverseTransform );

        }
    }

    public Rectangle getBounds(GridLocation loc) {

        return this.computeBounds(loc);
    }

    /**
     * Builds one FlagContext per image in the set, in set order, all for the same grid location.
     */
    public static List createAll(ImageSet images, GridLocation loc,
                                 FlagRule spotFormat,
                                 Scorer scorer) {
       
        List flagContexts = new ArrayList( images.size() );

        for( int i=0; i<images.size(); i++ ) {
            flagContexts.add( create(images.getImage(i), loc, spotFormat, scorer) );
        }

        return flagContexts;
    }

    public static FlagContext create(BaseRasterWarp image, GridLocation loc,
                                     FlagRule spotFormat,
                                     Scorer scorer) {

        // Uses the plain cell rectangle, with no margins or padding, because this method has no
        // instance settings.
        Rectangle spotBounds = loc.getRectangle() ;
        WritableRaster raster = image.getRegionCopy( spotBounds );
        AffineTransform inverseTransform = null;

        try {
            // A new inverse is computed for each image; on failure it stays null and the context
            // is still built.
            inverseTransform = image.getTransform().createInverse();
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }

        int[] columns =
            raster.getPixels(spotBounds.x, spotBounds.y,
                spotBounds.width, spotBounds.height,
                (int[])null);
        
        if(image.isFloatMode()){
            return new FlagContext(loc, columns, spotBounds,
                                     image.getFloatValues(),
                                     image.getStatisticsBytes(),
                                     spotFormat,
                                     scorer,
                                     inverseTransform );
        }
        else {
                return new FlagContext(loc, columns, spotBounds,
                                   image.getFloatValues(),
                                   image.getStatisticsBytes(),
                                   spotFormat,
                                   scorer,
                                   inverseTransform );
        }
    }

    /**
     * Example: rectangle (10,20,5,5) with marginLeft 2 and marginRight 3 gives (8,18,10,10).
     */
    private Rectangle getBounds(Rectangle rec) {

        return new Rectangle(rec.x - this.marginLeft,
                             rec.y - this.marginLeft,
                             rec.width  + this.marginLeft + this.marginRight,
                             rec.height + this.marginLeft + this.marginRight);
    }

    /**
     * The radius here is the spot's own size from the location; padding is the field set by the
     * fixed-size constructors.
     */
    private Rectangle computeBounds(GridLocation loc) {
        Rectangle2D recBounds = loc.getRectangle2D() ;  // Bounding rect of the grid

        double cx     = loc.getX();        // Center x of spot
        double cy     = loc.getY();        // Center y of spot
        double radius = loc.getSize();     // Radius of spot


        Rectangle2D circBounds = new Rectangle2D.Double() ;
        // Example: centre x 10, radius 3, padding 1 gives a frame from x 6 with width 8.
        circBounds.setFrame( (cx - radius - padding), (cy - radius - padding),
                             2*(radius + padding),    2*(radius + padding) );

        // Clips the padded circle box to the cell rectangle, so padding never reaches past the
        // cell.
        Rectangle2D spotBounds = circBounds.createIntersection(recBounds);

        // Convert to integer values, rounding down/up
        Rectangle rect = toRectangle(spotBounds);

        // Grows the clipped box by the same margins as getBounds.
        return new Rectangle(rect.x - this.marginLeft,
                             rect.y - this.marginLeft,
                             rect.width  + this.marginLeft + this.marginRight,
                             rect.height + this.marginLeft + this.marginRight);
    }

    /**
     * Widens to whole pixels by rounding the minimum down and the maximum up. Example: x from 2.3
     * to 7.6 gives x 2 and width 6.
     */
    private Rectangle toRectangle(Rectangle2D rect2D) {

        int x  = (int) Math.floor( rect2D.getMinX() );
        int y  = (int) Math.floor( rect2D.getMinY() );
        int rx = (int) Math.ceil(  rect2D.getMaxX() );
        int ry = (int) Math.ceil(  rect2D.getMaxY() );

        return new Rectangle(x, y, rx-x, ry-y);
    }


}
