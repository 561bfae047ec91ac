/*
 * Holds the pixels of one grid location's region and derives per-pixel data from them on first
 * request: gathered values and bytes, flags from a FlagRule, scores from a Scorer, and an order
 * sorted by value. Each lazy getter fills its field once and returns that same array afterwards,
 * so a change to the inputs is not picked up by a value already computed. computeIndices combines
 * the sort order with the flags to split pixels into on, off and negative groups, and the value
 * getters then gather from those groups. The image methods turn the gray bytes and the flags into
 * a grayscale picture, a red and green mask, and a blend of the two.
 */
package com.ixbenia.imagene.spot;

import com.ixbenia.grid.GridLocation;
import com.ixbenia.util.ArrayOps;
import com.ixbenia.util.Sorting;
import com.ixbenia.util.ArrayUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

public class FlagContext
{
    private FlagRule context;
    private Scorer scorer;
    private GridLocation location;
    /**
     * Positions into sourceValues and sourceBytes for this region's pixels; their count sets size
     * and the length of the gathered value and byte arrays.
     */
    private int[] indices;
    private float[] sourceValues;
    private float[] pixelValues;
    private double[] doubleValues;
    private byte[] sourceBytes;
    private byte[] byteValues;
    private int[] flags;
    private float[] scores;
    private int[] sortOrder;
    private int[] offIndices;
    private int[] onIndices;
    private int[] negativeIndices;
    private int[] extraIndices;
    private int[] regionPixels;
    private float[] selectedValues;
    private float[] offValues;
    private float[] negativeValues;
    protected Rectangle bounds;
    private AffineTransform transform;

    /**
     * Set only inside getFlags, from the rule's enabled state at that moment.
     */
    private boolean flagsValid;

    private static IndexColorModel maskColorModel;
     
    // mask palette: index 0 is green, index 1 is red, the rest black
    static
    {
        byte[] red = new byte[256];
        byte[] green = new byte[256];
        byte[] blue = new byte[256];       

        red[1] = (byte)0xff;
        green[0] = (byte)0xff;
                
        maskColorModel = new IndexColorModel(8, 256, red, green, blue);
    }
    
    protected FlagContext()
    {
    }
 
    protected FlagContext
    (
        GridLocation location,
        int[] indices,
        Rectangle bounds,
        float[] sourceValues,
        byte[] sourceBytes,
        FlagRule context,
        Scorer scorer,
        AffineTransform transform
    )
    {
        // References are stored as given, not copied, so the caller's arrays are shared with this
        // context.
        this.location = location;
        this.indices = indices;
        this.sourceValues =  sourceValues;
        this.sourceBytes = sourceBytes;
        this.context = context;
        this.scorer = scorer;
        this.bounds = bounds;
        this.transform = transform; 
    }

    public GridLocation getLocation()
    {
        return location;
    }
    
    public AffineTransform getTransform()
    {
        return transform;
    }
    
    public Rectangle getBounds()
    {
        return bounds;
    }

    public int getWidth()
    {
        return bounds.width;
    }

    public int getHeight()
    {
        return bounds.height;
    }

    public float[] getPixelValues()
    {
        if(pixelValues == null)
        {
            // Gathered once; later edits to sourceValues are not seen here, unlike toFloatArray,
            // which gathers again on each call.
            pixelValues = ArrayUtils.gather(sourceValues, indices);
        }

        return pixelValues;
    }

    public double[] toDoubleArray()
    {
        // Builds a fresh array on every call and leaves the doubleValues field untouched.
        double[] out = new double[indices.length];

        for(int i = 0; i < indices.length; i++)
        {
            out[i] = sourceValues[indices[i]];
        }

        return out;
    }

    public float[] toFloatArray()
    {
        float[] out = new float[indices.length];
        
        for(int i = 0; i < indices.length; i++)
        {
            out[i] = sourceValues[indices[i]];
        }
        
        return out;
    }
    
    public int[] getIndices()
    {
        return indices;
    }

    public byte[] getByteValues()
    {
        if(byteValues == null)
        {
            byteValues = ArrayUtils.gather(sourceBytes, indices);
        }

        return byteValues;
    }

    public int[] getFlags()
    {
        if(flags == null)
        {
            flags = context.computeFlags(this);
            // Whether the provider is enabled is read right after it computes. isFlagsValid reports
            // false until getFlags has been called once.
            flagsValid = context.isEnabled();
        }

        return flags;
    }

    public boolean isFlagsValid()
    {
        return flagsValid;
    }

    public float[] getScores()
    {
        if(scores == null)
        {
            // The scorer receives this context, so it can call the other getters while computing.
            scores = scorer.computeScores(this);
        }

        return scores;
    }
    
    public int[] getSortOrder()
    {
        if(sortOrder == null)
        {
            // Indices into the pixel values, ordered by value; the sort is stable, so equal values
            // keep their position order.
            sortOrder = Sorting.stableArgsortFloat(getPixelValues());
        }
        
        return sortOrder;
    }

    public int[] getOnIndices()
    {
        if(onIndices == null)
        {
            // One call fills all three index arrays, so whichever of these getters runs first does
            // the split for the others.
            computeIndices();
        }
            
        return onIndices;
    }

    public int[] getOffIndices()
    {
        if(offIndices == null)
        {
            computeIndices();
        }
            
        return offIndices;
    }

    public int[] getNegativeIndices()
    {
        if(negativeIndices == null)
        {
            computeIndices();
        }

        return negativeIndices;
    }
    
    public int[] getExtraIndices()
    {
        // Holds only what setExtraIndices stored, and is null until then.
        return extraIndices;
    }

    public void setExtraIndices(int[] extraIndices)
    {
        this.extraIndices = extraIndices;
    }
    
    /**
     * The number of pixels in the bounds.
     */
    public int size()
    {
        return indices.length;
    }

    /**
     * Pixel positions in the bounds, row-major, that line up with getPixelValues: all of them
     * until setRegionPixels replaces the list.
     */
    public int[] getRegionPixels()
    {
        if(regionPixels == null)
        {
            // Defaults to 0..n-1 over all n pixels; for example, n=4 gives [0,1,2,3].
            regionPixels = new int[indices.length];
            for(int i = 0; i < regionPixels.length; i++)
            {
                regionPixels[i] = i;
            }
        }

        return regionPixels;
    }

    public void setRegionPixels(int[] regionPixels)
    {
        this.regionPixels = regionPixels;
    }

    /**
     * Positions of the ring between signal and background (flag -1), in ascending position order.
     */
    public int[] getRingPixels()
    {
        // Builds a new array on each call from the cached flags.
        return ArrayOps.trueIndices(ArrayOps.equalIntScalar(getFlags(), -1));
    }

    /**
     * Positions of the spot itself (flag 1), inside the ring, in ascending position order.
     */
    public int[] getOuterPixels()
    {
        return ArrayOps.trueIndices(ArrayOps.equalIntScalar(getFlags(), 1));
    }

    public double[] getDoubleValues()
    {
        return doubleValues;
    }
    
    public void setDoubleValues(double[] doubleValues)
    {
        this.doubleValues = doubleValues;
    }

    public float[] getSelectedValues()
    {
        if(selectedValues == null)
        {
            // On-pixel values come out in the order of getOnIndices, which is by pixel value
            // rather than by position.
            selectedValues = ArrayUtils.gather(getPixelValues(), getOnIndices());
        }

        return selectedValues;
    }

    public float[] getOffValues()
    {
        if(offValues == null)
        {
            offValues = ArrayUtils.gather(getPixelValues(), getOffIndices());
        }

        return offValues;
    }

    public float[] getNegativeValues()
    {
        if(negativeValues == null)
        {
            negativeValues = ArrayUtils.gather(getPixelValues(), getNegativeIndices());
        }

        return this.negativeValues;
    }
        
    public Point2D transformedLocation()
    {
        // Passing null makes the transform allocate the result point, so the grid location's own
        // coordinates are not written to.
        return transform.transform(new Point2D.Double(location.getX(), location.getY()), null);
    }

    // splits the sort order into positions flagged 1 (on), 0 (off) and negative
    private void computeIndices()
    {
        // Both caches must be filled first, because the lines below read the flags and sortOrder
        // fields directly.
        getSortOrder();
        getFlags();

        // For example, sortOrder [1,2,0] and flags [1,0,1] give sortedFlags [0,1,1]; matching 1
        // picks sorted positions [1,2], which map back through sortOrder to onIndices [2,0], and
        // offIndices becomes [1].
        int[] sortedFlags = ArrayUtils.gather(flags, sortOrder);

        this.onIndices = ArrayUtils.gather(sortOrder, ArrayOps.trueIndices(ArrayOps.equalIntScalar(sortedFlags, 1)));
        this.offIndices = ArrayUtils.gather(sortOrder, ArrayOps.trueIndices(ArrayOps.equalIntScalar(sortedFlags, 0)));
        // Any flag below zero, not just -1, lands in the negative group, while flags above 1 fall
        // into no group.
        this.negativeIndices = ArrayUtils.gather(sortOrder, ArrayOps.trueIndices(ArrayOps.lessThanIntScalar(sortedFlags, 0)));
    }

    public BufferedImage toIndexedImage()
    {
        BufferedImage intermediate = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_GRAY);
        // The byte array must hold at least width*height bytes, one per pixel, to fill the whole
        // raster.
        intermediate.getRaster().setDataElements(0, 0, bounds.width, bounds.height, getByteValues());

        BufferedImage image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
        // Drawing the gray image into an RGB one turns each gray level into equal red, green and
        // blue.
        image.createGraphics().drawRenderedImage(intermediate, new AffineTransform());

        return image;
    }

    public BufferedImage toMaskImage()
    {
        BufferedImage target = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_INDEXED, maskColorModel);
        // Each flag becomes a palette index, so flag 0 shows green and flag 1 shows red.
        target.getRaster().setDataElements(0, 0, bounds.width, bounds.height, ArrayUtils.toBytes(getFlags()));
    
        return target;
    }

    public BufferedImage toCompositeImage()
    {
        BufferedImage target = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);

        Graphics2D gc = target.createGraphics();
        
        gc.drawRenderedImage(toIndexedImage(), new AffineTransform());

        // The mask is drawn at half opacity over the gray image so that both stay visible.
        gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        gc.drawRenderedImage(toMaskImage(), new AffineTransform());

        return target;        
    }

    
    public boolean contains(int x, int y)
    {
        return false;
    }
}
