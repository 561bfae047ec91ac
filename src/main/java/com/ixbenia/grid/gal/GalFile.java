/*
 * Reads a GAL spot-layout file into a GridSignature and writes one back out. load checks the file
 * name, then parseGal scans for the BlockCount and BlockType keys and reads one Block declaration
 * per block. If commas yield a single field it rereads the file with tab and then space
 * separators. It then reopens the file tab-delimited to read the spot table under the Block
 * header. buildGrid turns the per-block geometry into a Grid, merging identical, regularly placed
 * blocks into one meta grid when detectLattice finds a lattice. The result is kept in cached,
 * which getContents returns and save writes, so load or setContents must run before save can write
 * anything.
 */
package com.ixbenia.grid.gal;

import com.syrevan.common.io.DelimitedReader;
import com.syrevan.common.io.DelimitedWriter;
import com.ixbenia.grid.GridDataSet;
import com.ixbenia.grid.Grid;
import com.ixbenia.grid.SubgridLayout;
import com.ixbenia.grid.SubGrid;
import com.ixbenia.grid.GridSettings;
import com.ixbenia.grid.GridSignature;
import com.ixbenia.imagene.ResourceRef;
import com.ixbenia.imagene.io.XmlWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reader and writer for GAL files
 **/
public class GalFile {

    /**
     * Block type codes as they appear in the file. parseGal maps them to grid orientation numbers
     * and orientationCode maps them back: file code 1 becomes orientation 4, and orientation 4 is
     * written as 1.
     */
    private static final int BLOCK_TYPE_0 = 0;
    private static final int BLOCK_TYPE_1 = 1;
    private static final int BLOCK_TYPE_2 = 2;
    private static final int BLOCK_TYPE_3 = 3;
    private static final int BLOCK_TYPE_4 = 4;

    /**
     * The scene loaded or set on this instance; getContents and save use it for this file only.
     */
    private GridSignature cached = null;

    File file;
    /**
     * Every block position, size and spacing is multiplied by this on read and divided by it on
     * save. With scale 2, a file X of 100 becomes 200 and saves back as 100.
     */
    double scale;

    /**
     * No I/O happens here; the file is only opened by load, getContents or save.
     */
    public GalFile(File f,double scale) {
        file = f;
        this.scale = scale;
    }

    /** Parse the file and load it */
    public GridSignature load() throws Exception {
        // Passes simplify as true, so equal, regularly placed blocks may be merged into one meta
        // grid.
        return load( true );
    }

    public GridSignature load( boolean simplify ) throws Exception {
        // Each suffix is matched exactly, so "array.gAl" is rejected. No dot is required, so
        // "mygal" passes.
        if ( !file.getName().endsWith( "gal" ) 
                && !file.getName().endsWith( "GAL" ) 
                && !file.getName().endsWith( "Gal" ) ) {
            throw new IOException( "Wrong file type" );
        }
        cached = parseGal( simplify );
        return cached;
    }

    private GridSignature parseGal() throws Exception {
        return parseGal( true );
    }

    private GridSignature parseGal( boolean simplify ) throws Exception {
        // First pass is comma-delimited; a different separator is tried only when the Block1
        // record comes back as a single field.
        DelimitedReader reader = new DelimitedReader( new BufferedReader( new FileReader( file ) ) , ',' );

        String varName = "";
        String[] entries = null;
        // Records are read until the key before '=' in the first field is BlockCount. Fields
        // without '=' give the sentinel "???" and are skipped. When the loop ends, entries holds
        // the BlockCount record.
        while ( !cleanTrimmed( varName ).equalsIgnoreCase( "BlockCount" ) ) {
            entries = reader.readRecord();                        

            if ( entries == null ){
            	throw new IOException("Bad GAL file: Unexpected end of file");
            }
            System.out.println("BlockCount String: " + entries[0] + "!");
            varName = keyBeforeEquals( entries[0] );
            System.out.println("BlockCount Variable String: " + varName);
        }
		int blockCount = 0;
    	System.out.println("BlockCount String: " + varName);
    	//blockcount
        try {
            // Any parse failure leaves the count at 0, so a missing number, a non-number and an
            // explicit 0 all end in the same error below.
            blockCount = parseInt( afterEquals( entries[0] ) );
        } catch ( Exception e ) { blockCount = 0; }
        System.out.println("BlockCount= " + blockCount);

        if ( blockCount == 0 ) {
            throw new IOException( "Bad GAL file: BlockCount missing or specified incorrectly" );
        }
        
        varName = "";
        // If BlockType is never found, the reader is reopened at the start so the Block1 search
        // can still run. entries is then null, the parse below throws, and the catch sets the type
        // to 0.
        while ( !cleanTrimmed( varName ).equalsIgnoreCase( "BlockType" ) ) {
            entries = reader.readRecord();    
            if ( entries == null ) {
                reader.close();
                reader = new DelimitedReader( new BufferedReader( new FileReader( file ) ) , ',' );
                break;
            }
            varName = keyBeforeEquals( entries[0] );
        }
        
        //block type
        int blockType = 0;
        try {
            blockType = parseInt( afterEquals( entries[0] ) );
        } catch ( Exception e ) { blockType = 0; }

        //map the GAL block type to the grid orientation
        switch ( blockType ) {
        case BLOCK_TYPE_0:
            blockType = 0;
            break;
        case BLOCK_TYPE_1:
            blockType = 4;
            break;
        case BLOCK_TYPE_2:
            blockType = 3;
            break;
        case BLOCK_TYPE_3:
            blockType = 1;
            break;
        case BLOCK_TYPE_4:
            blockType = 2;
            break;
        default:
            blockType = 0;
        }
        
        //read block information
        double[] blockXCoord = new double[blockCount];
        double[] blockYCoord = new double[blockCount];
        double[] blockWidth = new double[blockCount];
        double[] blockHeight = new double[blockCount];
        double[] blockSpacing = new double[blockCount];
        int[] blockCols = new int[blockCount];
        int[] blockRows = new int[blockCount];

        //read block declarations
        varName = "";
        // Continues from wherever the reader stands, either just after BlockType or back at the
        // start of the file.
        while ( !cleanTrimmed( varName ).equalsIgnoreCase( "Block1" ) ) {
            entries = reader.readRecord();                        
            if ( entries == null ){
            	throw new IOException("Bad GAL file: Couldn't find declaration for Block1");
            }
            System.out.println("Block1 String= " + entries[0]);
            varName = keyBeforeEquals( entries[0] );
            System.out.println("Block1= " + varName);
        }
        try {
            // A single field means the line held no comma, so the file is reread with tab and then
            // space separators. A tab reader reaching the end of the file makes the whole method
            // return null, while a space reader reaching the end throws.
            if ( entries.length == 1 ) {
                //oops, maybe it's a tab delim
                reader.close();
                reader = new DelimitedReader( new BufferedReader( new FileReader( file ) ) , '\t' );
                varName = "";
                while ( !cleanTrimmed( varName ).equalsIgnoreCase( "Block1" ) ) {
                    entries = reader.readRecord();
                    if ( entries == null )
                        return null;
                    varName = keyBeforeEquals( entries[0] );
                }
            }
            if ( entries.length == 1 ) {
                //oops, maybe it's a sp delim
                reader.close();
                reader = new DelimitedReader( new BufferedReader( new FileReader( file ) ) , ' ' );
                varName = "";
                while ( !cleanTrimmed( varName ).equalsIgnoreCase( "Block1" ) ) {
                    entries = reader.readRecord();                        
                    if ( entries == null ){
                    	throw new IOException("Bad GAL file: missing Block declarations");
                    }
                    varName = keyBeforeEquals( entries[0] );
                }
            }
            
            if ( entries.length == 1 ){
            	throw new IOException("Bad GAL file: Expected BLOCK declaration but found something else");
            }
            
            // Two layouts are accepted. In "Block1=", x, y, … the X is in entries[1]. In "Block1=
            // x", y, … the X follows the '=' inside entries[0], so every index shifts down by one.
            // The field order is X, Y, spot spacing, columns, width, rows, height. For example,
            // "Block1= 100", 200, 50, 12, 150, 8, 150 at scale 1 gives X 100, Y 200, spacing 50,
            // 12 columns, width 150, 8 rows and height 150.
            if( entries[0].endsWith("=") ) {
            	//the values start in the entry after the "="
                for ( int i = 0; i<blockCount; i++ ) {
                    blockXCoord[i] = parseDouble( entries[1] )*scale;
                    blockYCoord[i] = parseDouble( entries[2] )*scale;
                    blockSpacing[i] = parseDouble( entries[3] )*scale;
                    blockWidth[i] = parseDouble( entries[5] )*scale;
                    blockHeight[i] = parseDouble( entries[7] )*scale;
                    blockCols[i] = parseInt( entries[4] );
                    blockRows[i] = parseInt( entries[6] );
                    // The records after Block1 are taken as Block2…BlockN in file order, and their
                    // keys are not checked. No record is read after the last block, so the reader
                    // stays on the final declaration.
                    if ( i < blockCount - 1 ) {
                        entries = reader.readRecord();
                    }
                }
            } else {
                for ( int i = 0; i<blockCount; i++ ) {
                    blockXCoord[i] = parseDouble( afterEquals( entries[0] ) )*scale;
                    blockYCoord[i] = parseDouble( entries[1] )*scale;
                    blockSpacing[i] = parseDouble( entries[2] )*scale;
                    blockWidth[i] = parseDouble( entries[4] )*scale;
                    blockHeight[i] = parseDouble( entries[6] )*scale;
                    blockCols[i] = parseInt( entries[3] );
                    blockRows[i] = parseInt( entries[5] );
                    if ( i < blockCount - 1 ) {
                        entries = reader.readRecord();
                    }
                }
            }
        } catch ( IOException ioe ) { 
            ioe.printStackTrace();
            throw ioe;
        } catch ( Exception e ) { 
            e.printStackTrace();
            throw new IOException( "Bad GAL File :" + e.getMessage() ); }

        reader.close();
        // continue reading until block
        reader = new DelimitedReader( new BufferedReader( new FileReader( file ) ), '\t', true );

        varName = "";
        // Unlike the key searches above, this compares the whole first field, so it stops at the
        // table header line whose first column reads Block.
        while ( !cleanTrimmed( varName ).equalsIgnoreCase( "Block" ) ) {
        	entries = reader.readRecord();                        
            if ( entries == null ) {
            	throw new IOException("Bad GAL file:End of file encountered without encountering spot specifications");
            }
            varName = entries[0];
        }

        //readheader
        int blockColumn = 0, colColumn = 0, rowColumn = 0, idColumn = 0;
        //extra columns
        ArrayList extraIndices = new ArrayList();
        ArrayList extraColumns = new ArrayList();

        System.out.println("Header");
        // Records the positions of the Row, Column and ID headers. blockColumn stays 0, so block
        // numbers always come from the first column. Any other header past index 0 and past the
        // Column position seen so far becomes an extra column. With "Block Column Row ID Name",
        // only Name at index 4 is extra.
        for ( int i = 0; i<entries.length; i++ ) {
            if ( cleanTrimmed( entries[i] ).equalsIgnoreCase( "Row" ) ) {
                rowColumn = i;                
            } else if ( cleanTrimmed( entries[i] ).equalsIgnoreCase( "Column" ) ) {
                colColumn = i;
            } else if ( cleanTrimmed( entries[i] ).equalsIgnoreCase( "ID" ) ) {
                idColumn = i;
            } else if ( i > 0 && i > colColumn ) {
                extraIndices.add( new Integer( i ) );
                extraColumns.add( cleanTrimmed( entries[i] ) );
            }
        }

        //determine size of dataset
        System.out.println("Body");
        // Total spot slots is the sum of rows times columns per block; two 12×8 blocks give 192.
        int valueCount = 0;
        for ( int i = 0; i<blockCount; i++ ) {
            valueCount += (blockRows[i]*blockCols[i]);
        }
        System.out.println("After spotCount: " + valueCount);
        String[] ids = new String[valueCount];
        String[][] extraString = null;
        if ( extraIndices.size() > 0 ) {
            extraString = new String[extraIndices.size()][];
        }

        if ( extraString != null ){
            for ( int i = 0; i<extraString.length; i++ ) {
                extraString[i] = new String[valueCount];                    
            }
        }

        //now read the body of the file (everything under the block header)
        int block = 0;
        int row = 0, col = 0, spotIndex = 0;
        // Each body record's 1-based block, row and column numbers become a flat index. That index
        // is the spot count of all earlier blocks plus (row-1) times this block's columns plus
        // (col-1). For block 2, row 3, col 5 with 12×8 blocks, this gives 96+24+4=124. Slots not
        // listed in the file stay null, and out-of-range numbers throw out of load unwrapped.
        while ( entries != null ) {

            entries = reader.readRecord();
            if ( entries == null ){
            	break;
            }

            // Blank lines produce no fields and are skipped.
            if ( entries.length == 0 )
                continue;
            block = parseInt( entries[blockColumn] );
            row = parseInt( entries[rowColumn] );
            col = parseInt( entries[colColumn] );
            int subTotal = 0;
            for ( int i = 0; i < block - 1; i++ ) {
                subTotal += (blockCols[i]*blockRows[i]);
            }
            spotIndex = subTotal + (row-1)*blockCols[block-1] + col-1;
            // A record too short to reach the ID column gets an empty ID. IDs and extra values
            // have quotes stripped, are trimmed and are XML-escaped before storage.
            if ( idColumn < entries.length ) {
                ids[spotIndex] = XmlWriter.escape( cleanTrimmed( entries[idColumn] ) );
            } else {
                ids[spotIndex] = "";
            }
            //this is the string array for each extra string column
            if ( extraString != null ) {
                for ( int i = 0; i<extraString.length; i++ ) {                        
                    int index = ((Integer)extraIndices.get( i )).intValue();
                    String value = "";
                    if ( index < entries.length ) {
                        value = entries[index];
                    } 
                    extraString[i][spotIndex] = XmlWriter.escape( cleanTrimmed ( value ) );
                }
            }
        }

        Grid grid = buildGrid(simplify, blockType, blockCols, blockRows, blockXCoord, blockYCoord, blockWidth, blockHeight, blockSpacing);

        System.out.println("Before GeneIDList: ");

		// Without extra columns only the IDs are loaded. Otherwise the extra column names and
		// their per-spot values go in header order.
		Grid.SpotIndex index = new Grid.SpotIndex( grid );
        GridDataSet trackInfo;
        if ( extraString == null ) {
            trackInfo = GridDataSet.load( index, ids, new ResourceRef(file) );
        } else {
            String[] allExtraCols = new String[extraColumns.size()];
            extraColumns.toArray( allExtraCols );
            trackInfo = GridDataSet.of( index, ids, allExtraCols, extraString, new ResourceRef(file) );
        }

        System.out.println("Before setGeneIDs: ");
        // The grid is given its dataset before the signature is built from both.
        grid.setInfo( trackInfo );

        System.out.println("Before Template(): " + trackInfo.getStrings(grid)[0] + " " + grid.getGeneIDs()[0] );

        // cached is set here as well as in load, so getContents sees the result however parseGal
        // is reached.
        cached = new GridSignature( grid, trackInfo );
        return cached;
    }

	/**
	 * Builds one single-cell sub grid per block. Each has spot diameter limits of 0.9 and 1.1
	 * times the block spacing and is laid out by SubgridLayout from the block's width, height and
	 * origin. The blocks are then either merged into one meta grid or added one by one.
	 */
	private static Grid buildGrid(boolean simplify, int blockType, int[] blockCols, int[] blockRows, double[] blockXCoord, double[] blockYCoord, double[] blockWidth, double[] blockHeight, double[] blockSpacing) {
		//construct the grid components
        Grid[] segments = new Grid[blockCols.length];
        for ( int i = 0; i<blockCols.length; i++ ) {
            GridSettings builder = new GridSettings();

            //set up the grid
            builder.setMetaRows( 1 );
            builder.setMetaCols( 1 );
            //subgrid rows
            builder.setRows( blockRows[i] );
            //subgrid cols
            builder.setCols( blockCols[i] );
            builder.setMinDiameter( 0.9*blockSpacing[i] );
            builder.setMaxDiameter( 1.1*blockSpacing[i] );
            //name
            builder.setName( "Block" + (i+1) );
            //orientation
            builder.setType( blockType );

            segments[i] = new SubgridLayout( builder ).createPoints( blockWidth[i], blockHeight[i], blockXCoord[i], blockYCoord[i] );
        }
      
          
        // Merging happens only when simplify is set, every block has identical dimensions and
        // spacing, and detectLattice finds a regular arrangement.
        if ( simplify && allEqual(blockCols) && allEqual(blockRows) && allEqual(blockWidth) && allEqual(blockHeight) && allEqual(blockSpacing) ) {
            Lattice lattice = detectLattice(blockXCoord, blockYCoord, blockSpacing);
            if ( lattice != null) {                    
                int segCapacity = blockCols[0]*blockRows[0];
                // detectLattice only returns rows and cols whose product equals the block count,
                // so the flat arrays hold exactly one slot per spot of every block.
                int vecLength = lattice.rows*lattice.cols*segCapacity;
                double[] x = new double[vecLength];
                double[] y = new double[vecLength];
                double[] r = new double[vecLength];
                // Every spot gets radius half the spacing; a spacing of 50 gives 25.
                Arrays.fill( r, blockSpacing[0]/2 );
                for ( int i = 0; i<segments.length; i++ ) {
                    // Block i occupies slots i*segCapacity onward, keeping the file's block order.
                    System.arraycopy( segments[i].getXs(), 0, x, i*segCapacity, segCapacity );
                    System.arraycopy( segments[i].getYs(), 0, y, i*segCapacity, segCapacity );            
                }
                Grid combined = new Grid();
                // The single merged meta grid is named "A" and uses the same diameter limits as
                // the per-block grids.
                combined.addMetaGrid( "A", lattice.rows, lattice.cols, blockRows[0], blockCols[0], 0.9*blockSpacing[0], 1.1*blockSpacing[0], x, y, r, blockType );                    
                return combined;
            }
        }            
        

        // Fallback when the blocks differ or are not regularly placed: each block stays a separate
        // grid.
        Grid grid = new Grid();
        for ( int i = 0; i<segments.length; i++ ) {
            grid.addGrid( segments[i] );
        }

		return grid;
	}

    /**
     * Returns null if neighbouring spacings differ by more than 10% of the first block's spacing.
     * If the first two blocks differ more in X than in Y, segmentSize counts how many leading
     * blocks have rising X. For X = 100, 600, 1100, 100, 600, 1100, that gives 3 per row and 2
     * rows. Otherwise segmentSize stays 1, meaning a single column of blocks.
     */
    private static GalFile.Lattice detectLattice(double[] blockXCoord, double[] blockYCoord, double[] blockSpacing) {
        for ( int i = 1; i < blockSpacing.length; i++ ) {
            if ( Math.abs( blockSpacing[i] - blockSpacing[i-1] ) > 0.1*blockSpacing[0] ) {
                return null;
            }
        }

        int segmentSize = 1;
        int majorAxis = 0;

        if ( blockXCoord.length > 1 && Math.abs(blockXCoord[0] - blockXCoord[1]) > Math.abs(blockYCoord[0] - blockYCoord[1]) ){
            majorAxis = 1;;
        }
        //count the blocks laid out along x
        if ( majorAxis == 1 ) {
            while( segmentSize < blockYCoord.length ) {
                if ( blockXCoord[segmentSize-1] < blockXCoord[segmentSize] ) {
                    segmentSize++;
                } else {
                    break;
                }
            }
        }

        // The block count must split evenly into rows of segmentSize.
        if ( blockXCoord.length % segmentSize != 0 ) {
            return null;
        }
        int majorIterations = blockXCoord.length /segmentSize;

        double segmentDistance = 0;
        double initialSpacing = 0;

        // Within each row, every step between neighbours must be within one third of the distance
        // between blocks 0 and 1. With a distance of 500, the tolerance is about 166.7, so a step
        // of 650 rejects the lattice.
        if ( segmentSize > 1 ) {
            segmentDistance = distance( blockXCoord, blockYCoord, 1, 0 );
            initialSpacing = segmentDistance / 3;
        }
        for ( int i = 1; i < segmentSize; i++ ) {
            for ( int j = 0; j < majorIterations; j++ ) {
                if ( Math.abs( segmentDistance - distance( blockXCoord, blockYCoord, j*segmentSize + i, j*segmentSize+i-1 ) ) > initialSpacing ) {
                    return null;
                }
            }                
        }
        // Between rows, each block is compared with the block in the same position one row up. The
        // reference distance is from block 0 to block segmentSize, with the same one-third
        // tolerance.
        if ( majorIterations > 1 ) {
            segmentDistance = distance( blockXCoord, blockYCoord, segmentSize, 0 );
            initialSpacing = segmentDistance / 3;
        }
        for ( int i = 1; i < majorIterations; i++ ) {
            for ( int j = 0; j < segmentSize; j++ ) {
                if ( Math.abs( segmentDistance - distance( blockXCoord, blockYCoord, i*segmentSize + j, (i-1)*segmentSize + j ) ) > initialSpacing ) {
                    return null;
                }
            }
        }

        // Only rows and cols are filled in; buildGrid uses just these two.
        Lattice lattice = new Lattice();
        lattice.rows = majorIterations;
        lattice.cols = segmentSize;
        return lattice;
    }

    private static double distance(double[] blockXCoord, double[] blockYCoord, int first, int second ) {
        double distX = (blockXCoord[first] - blockXCoord[second]);
        double distY = (blockYCoord[first] - blockYCoord[second]);
        return Math.sqrt(distX*distX + distY*distY);
    }

    /**
     * Exact neighbour comparison; empty or single-element arrays count as equal.
     */
    private static boolean allEqual(int[] blockCols) {
        for ( int k = 1; k<blockCols.length; k++) {
            if ( blockCols[k] != blockCols[k-1] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses exact equality, so 50.0 and 50.0000001 count as different and block merging is skipped.
     */
    private static boolean allEqual(double[] blockCols) {
        for ( int k = 1; k<blockCols.length; k++) {
            if ( blockCols[k] != blockCols[k-1] ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Strips at most one leading and one trailing quote, apostrophe, space or tab, then trims. For
     * example, "\"Block1\"" becomes Block1.
     */
    private String clean( String value ) {
        value = new String(value);
        if ( value.startsWith( "\"" ) || value.startsWith( "'" ) || value.startsWith( " " ) || value.startsWith( "\t" ) ) {
            value = value.substring( 1, value.length() );
        }
        if ( value.endsWith( "\"" ) || value.endsWith( "'" ) || value.endsWith( " " ) || value.endsWith( "\t" ) ) {
            value = value.substring( 0, value.length() - 1 );
        } 
        return value.trim();
    }

    /**
     * Returns the text after the first '=' with one trailing quote removed; "BlockCount=\"4\""
     * gives "\"4", which parseInt's clean then turns into 4. Without '=' it returns "???", which
     * fails to parse, so callers' catch blocks fall back to 0.
     */
    private String afterEquals( String s ) {
        if ( s.indexOf("=") >= 0 ) {
            s = s.substring(s.indexOf("=")+1);
            if ( s.endsWith( "\"" ) || s.endsWith( "'" ) ) {
                s = s.substring( 0,s.length()-1);
            }
            return s;
        } else {
            return "???";
        }
    }

    /**
     * The "???" sentinel never equals any key searched for, so lines without '=' are passed over.
     */
    private String keyBeforeEquals( String s ) {
        if ( s.indexOf("=") >= 0 ) {
            return cleanTrimmed( s.substring(0,s.indexOf("=")));
        } else {
            return "???";
        }
    }

    /**
     * Throws NumberFormatException for non-numeric text; parseGal's callers either default to 0 or
     * wrap the error in an IOException.
     */
    private int parseInt( String s ) {
        return Integer.parseInt( clean( s.trim() ) );
    }

    private double parseDouble( String s ) {
        return Double.parseDouble( clean( s.trim() ) );
    }

    private String cleanTrimmed( String s ) {
        return clean( s.trim() );
    }

    /**
     * The given scene is what save writes and what getContents returns, without reading the file.
     */
    public void setContents( GridSignature scene ) {
        this.cached = scene;
    }

    /**
     * Reads the file only on the first call when nothing has been loaded or set.
     */
    public GridSignature getContents() throws Exception {
        if ( cached != null ) {
            return cached;
        } else {
            return load();
        }
    }

    /**
     * Inverse of the mapping in parseGal, read from the first meta grid's stagger type; a grid
     * with no meta grids gives 0. An unknown stagger type throws IllegalStateException, which save
     * catches and reports as false.
     */
    private int orientationCode( Grid grid ) {
        if ( grid.getMetaGrids().size() == 0 ){
            return BLOCK_TYPE_0;
        }
        switch ( grid.getMetaGrid( 0 ).getStaggerType() ) {
        case 0: return BLOCK_TYPE_0;
        case 1: return BLOCK_TYPE_3;
        case 2: return BLOCK_TYPE_4;
        case 3: return BLOCK_TYPE_2;                
        case 4: return BLOCK_TYPE_1;
        default: throw new IllegalStateException();
        }        
    }

    /**
     * Returns false when nothing is cached or when any step throws; otherwise the whole file is
     * rewritten.
     */
    public boolean save() {
        if ( cached == null ) {
            return false;
        }
        try {
            DelimitedWriter galWriter = new DelimitedWriter( new BufferedWriter( new FileWriter( file ) ), '\t' );

            // Each cell of every meta grid becomes one Block declaration, so the count is the sum
            // of metaRows × metaCols.
            int totalBlocks = 0;
            for (int i = 0; i<cached.grid.getMetaGrids().size(); i++ ) {
                totalBlocks += (cached.grid.getMetaGrid( i ).getMetaRows()*cached.grid.getMetaGrid( i ).getMetaCols());
            }
            // The record count written in the second line is these three header lines plus one per
            // block; four blocks give 7.
            int threeHeaderLines = 2 + 1;
            int recordCount = threeHeaderLines + totalBlocks;
            
            galWriter.writeRecord(new String[] {"ATF", "1.0"});
            galWriter.writeRecord(new String[] {""+recordCount, "5"});
            galWriter.writeRecord(new String[] {"Type=GenePix ArrayList v1.0"});
            galWriter.writeRecord(new String[] {"BlockCount=" + totalBlocks });
            galWriter.writeRecord(new String[] {"BlockType=" + orientationCode( cached.grid ) });

            //block declarations are comma separated
            galWriter.setSeparator( ',' );
            int blockNum = 1;
            for (int k = 0; k<cached.grid.getMetaGrids().size(); k++ ) {
                // Spot spacing is averaged from the first cell of each meta grid. Horizontal steps
                // are divided by rows × (columns-1), so 2 rows × 3 columns with 150 steps gives 4
                // steps averaging 150. A single row or column divides 0 by 0, giving NaN, which
                // the int cast below turns into 0.
                SubGrid subgrid = cached.grid.getMetaGrid(k).getCell(0, 0);
                double totalSpotSpacingX = 0;
                double totalSpotSpacingY = 0;
                for ( int col = 0; col<subgrid.getRowCount(); col++ ) {
                    for ( int row = 0; row<subgrid.getColCount(); row++ ) {                                                                    
                        int index = row + col*subgrid.getColCount();
                        if ( row != 0 ) {
                            totalSpotSpacingX += subgrid.getXAt( index ) - subgrid.getXAt( index - 1 );
                        }
                        if ( col != 0 ) {
                            totalSpotSpacingY += (subgrid.getYAt( index ) - subgrid.getYAt( index - subgrid.getColCount() ));
                        }
                    }
                }
                totalSpotSpacingX /= (subgrid.getRowCount()*(subgrid.getColCount()-1));
                totalSpotSpacingY /= ((subgrid.getRowCount()-1)*subgrid.getColCount());
                                                    
                for ( int col = 0; col < cached.grid.getMetaGrid(k).getMetaRows(); col++ ) {
                    for ( int row = 0; row < cached.grid.getMetaGrid(k).getMetaCols(); row++ ) {
                        // Values are divided by scale and truncated to int. Width is twice the
                        // first spot's Z value. The fields follow the read order: X, Y, spot size,
                        // the meta grid's getCols as column count, horizontal spacing, getRows as
                        // row count, vertical spacing. parseGal reads each back into the same
                        // slot.
                        int x = (int)(cached.grid.getMetaGrid(k).getCell( col, row ).getXAt(0)/this.scale);
                        int y = (int)(cached.grid.getMetaGrid(k).getCell( col, row ).getYAt(0)/this.scale);
                        int width = (int)(cached.grid.getMetaGrid(k).getCell( col, row ).getZAt(0)*2.0/this.scale);
                        int rows = cached.grid.getMetaGrid(k).getCols();
                        int spotX = (int)((totalSpotSpacingX)/this.scale);
                        int cols = cached.grid.getMetaGrid(k).getRows();
                        int spotY = (int)((totalSpotSpacingY)/this.scale);
                        
                                                
                        // The record is wrapped in one pair of quotes split across its first and
                        // last fields; clean strips them again on read.
                        galWriter.writeRecord(new String[] { "\"Block"+blockNum+"= " + x, " " + y, " " + width, " " + rows, " " + spotX, " " + cols, " " + spotY + "\"" });
                        blockNum++;
                    }
                }
            }
                                                            
            // The spot table goes back to tabs, matching the tab reader parseGal uses for it.
            galWriter.setSeparator( '\t' );
            //- Save column titles
            galWriter.writeRecord( new String[] {"Block", "Column", "Row", "ID", "Name"} );
          
            int block = 1;
            int spotIndex = 0;
            // The Name column takes the first annotation column when there is one, and otherwise
            // repeats the ID.
            String[] geneIds = cached.grid.getGeneIDs();
            String[] geneIdList = null;
            String[][] values = cached.grid.getAnnotations();
            if ( values == null || values.length == 0) {
                geneIdList = geneIds;
            } else {
                geneIdList = values[0];
            }
            
            // Spots are written block by block and row by row within each block, with 1-based
            // column and row numbers. This is the same order as parseGal's flat index, so
            // spotIndex lines up with the ID arrays.
            for ( int k = 0; k<cached.grid.getMetaGrids().size(); k++ ) {
                for ( int col = 0; col < cached.grid.getMetaGrid(k).getMetaRows(); col++ ) {
                    for ( int row = 0; row < cached.grid.getMetaGrid(k).getMetaCols(); row++ ) {
                        for ( int y = 0; y < cached.grid.getMetaGrid(k).getRows(); y++ ) {
                            for ( int x = 0; x < cached.grid.getMetaGrid(k).getCols(); x++ ) {
                                galWriter.writeRecord( new String[] {  ""+block, ""+(x+1), ""+(y+1), ""+geneIds[spotIndex],""+geneIdList[spotIndex] });
                                spotIndex++;
                            }
                        }
                        block++;
                    }
                }
            }
            
            // Any exception before or during close makes save return false instead of propagating.
            galWriter.close();                        
        } catch ( Exception e ) {
            return false;
        }        
        return true;
    }

    //for MetaGrids
    private static class Lattice {
        /**
         * rows is the number of block rows and cols the number of blocks per row, as set by
         * detectLattice.
         */
        int rows;
        int cols;
        double spacingX;
        double spacingY;
    }

}
