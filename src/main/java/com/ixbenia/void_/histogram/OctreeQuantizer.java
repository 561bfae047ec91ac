/*
 * Reduces an image to at most maxColors colours using an octree over RGB space. quantize runs
 * three steps in fixed order. insertPixels builds the tree and accumulates per-node error and
 * colour sums. reduceTree merges low-error nodes until the leaf count fits. mapPixels builds the
 * palette of averaged ARGB colours, which is returned, and overwrites each pixel in the passed
 * array with its palette index.
 */
package com.ixbenia.void_.histogram;

/**
 * Octree colour quantizer
 */

public class OctreeQuantizer
{
	static final boolean PRUNING_ENABLED = true;
	static final int MAX_COLOR = 255;
	static final int PRUNE_THRESHOLD = 266817;
	static final int MAX_DEPTH = 8;

	/**
	 * pixels is indexed [row][col], holds packed 0xRRGGBB values, needs at least one row, and is
	 * modified in place.
	 */
	public static int[] quantize( int[][] pixels, int maxColors )
	{
		Octree octree = new Octree( pixels, maxColors );
		octree.insertPixels();
		octree.reduceTree();
		octree.mapPixels();
		return octree.palette;
	}

	static class Octree
	{
		int[][] pixels;
		int maxColors;
		int[] palette;
		OctreeNode root;
		int depth, leafCount, nodeCount;

		Octree( int[][] pixels, int maxColors )
		{
			this.pixels = pixels;
			this.maxColors = maxColors;
			int cols = maxColors;
			// Depth grows by one per division by 4: for 256 colours cols goes 256, 64, 16, 4, 1,
			// 0, leaving depth 6, which the next line lowers to 5; the result is then kept between
			// 2 and MAX_DEPTH.
			for( depth = 1; cols != 0; depth++ ) cols /= 4;
			if( depth > 1 ) depth--;
			if( depth > MAX_DEPTH ) depth = MAX_DEPTH;
			else if( depth < 2 ) depth = 2;
			root = new OctreeNode( this );
		}

		void insertPixels()
		{
			int[][] pix = pixels;
			int rows = pix.length;
			int cols = pix[0].length;
			int row = rows;
			while( row-- > 0 )
			{
				int col = cols;
				while( col-- > 0 )
				{
					int rgb = pix[row][col];
					int red = rgb >> 16 & 0xff;
					int green = rgb >> 8 & 0xff;
					int blue = rgb >> 0 & 0xff;

					// Once nodeCount exceeds PRUNE_THRESHOLD, every node at the current depth
					// merges into its parent and depth drops by one, so later pixels stop a level
					// higher.
					if( PRUNING_ENABLED && nodeCount > PRUNE_THRESHOLD )
					{
						System.out.println( "pruning" );
						root.prune();
						depth--;
					}

					OctreeNode node = root;
					int level = 1;
					while( level <= depth )
					{
						// Bit 0 is set when red is above the node's centre, bit 1 for green, bit 2
						// for blue; red 200, green 50, blue 130 against the root centre 128 gives
						// index 1|0|4 = 5.
						int index =
						    ( ( red > node.red ? 1 : 0 ) << 0 )	| ( ( green > node.green ? 1 : 0 ) << 1 )
						| ( ( blue > node.blue ? 1 : 0 ) << 2 );

						if( node.children[index] == null )
							new OctreeNode( node, index, level );

						node = node.children[index];
						// Each node on the path gains 1 << (15 - level), from 16384 at level 1
						// down to 128 at level 8; the cap one below Integer.MAX_VALUE keeps every
						// child's error under the root's.
						node.error = (int) Math.min( Integer.MAX_VALUE - 1L,
						    (long) node.error + bitWeights[level++] );
					}

					// Only the last node on the path receives the pixel's count and colour sums.
					node.pixelCount++;
					node.redSum += red;
					node.greenSum += green;
					node.blueSum += blue;
				}
			}
		}

		void reduceTree()
		{
			int threshold = 1;
			// Each pass merges every node whose error is at or below the threshold and recounts
			// the unmerged nodes holding pixels; the smallest surviving error becomes the next
			// threshold.
			while( leafCount > maxColors )
			{
				leafCount = 0;
				threshold = root.findMinError( threshold, Integer.MAX_VALUE );
			}
		}

		void mapPixels()
		{
			// The palette is sized from the reduced leafCount, which is then reset and reused as
			// the next free slot while assignPalette fills it.
			palette = new int[leafCount];
			leafCount = 0;
			root.assignPalette();

			int pix[][] = pixels;
			int rows = pix.length;
			int cols = pix[0].length;
			NearestColor nc = new NearestColor();
			int row = rows;
			while( row-- > 0 )
			{
				int col = cols;
				while( col-- > 0 )
				{
					int rgb = pix[row][col];
					int red = rgb >> 16 & 0xff;
					int green = rgb >> 8 & 0xff;
					int blue = rgb >> 0 & 0xff;

					OctreeNode node = root;
					// Follows the same child indices as insertion until the next child is missing,
					// then writes that node's paletteIndex into the pixel.
					while( true )
					{
						int index =
						  ( ( red > node.red ? 1 : 0 ) << 0 )
						| ( ( green > node.green ? 1 : 0 ) << 1 )
						| ( ( blue > node.blue ? 1 : 0 ) << 2 );

						if( node.children[index] == null )
						{
							pix[row][col] = node.paletteIndex;
							break;
						}
						else node = node.children[index];
					}
				}

			}
		}

		static class OctreeNode
		{
			Octree owner;
			OctreeNode parent;
			OctreeNode[] children;
			int childCount, index, level, red, green, blue, error,
			    pixelCount, redSum, greenSum, blueSum, paletteIndex;

			OctreeNode( Octree owner )

			{
				this.owner = owner;
				// The root is its own parent, which toString uses to label it, and its
				// Integer.MAX_VALUE error keeps it from merging at any lower threshold.
				parent = this;
				children = new OctreeNode[8];
				index = 0;
				level = 0;
				error = Integer.MAX_VALUE;
				red = 128;
				green = 128;
				blue = 128;
			}

			OctreeNode( OctreeNode parent, int index, int level )

			{
				this.owner = parent.owner;
				this.parent = parent;
				this.children = new OctreeNode[8];
				this.index = index;
				this.level = level;

				owner.nodeCount++;
				if( level == owner.depth ) owner.leafCount++;

				parent.childCount++;
				parent.children[index] = this;

				// The offset from the parent centre halves at each level: level 1 gives 1 << 7 >>
				// 1 = 64, so the root centre 128 yields child centres of 64 or 192 per component.
				int half_interval = 1 << ( MAX_DEPTH - level ) >> 1;
				red = parent.red + ( ( index & 1 ) > 0 ? half_interval : -half_interval );
				green = parent.green + ( ( index & 2 ) > 0 ? half_interval : -half_interval );
				blue = parent.blue + ( ( index & 4 ) > 0 ? half_interval : -half_interval );
			}

			/**
			 * The node must not be used afterwards, since its owner and parent are cleared.
			 */
			void mergeIntoParent()
			{
				parent.childCount--;
				parent.pixelCount += pixelCount;
				parent.redSum += redSum;
				parent.greenSum += greenSum;
				parent.blueSum += blueSum;
				parent.children[index] = null;
				owner.nodeCount--;
				owner = null;
				parent = null;
			}

			void prune()
			{
				if( childCount != 0 )
				{
					for( int index = 0; index < 8; index++ )
					{
						if( children[index] != null )
							children[index].prune();
					}
				}
				// Children are pruned first, then only nodes at the tree's current depth merge
				// upward.
				if( level == owner.depth )
					mergeIntoParent();
			}

			int findMinError( int threshold, int minError )

			{
				if( childCount != 0 )
				{
					for( int index = 0; index < 8; index++ )
					{
						if( children[index] != null )
							minError =
							    children[index].findMinError( threshold, minError );
					}
				}

				// Children are visited first, so their sums reach this node before it is tested
				// and possibly merged.
				if( error <= threshold )
					mergeIntoParent();

				else
				{
					if( pixelCount != 0 ) owner.leafCount++;
					if( error < minError ) minError = error;
				}

				return minError;
			}

			void assignPalette()

			{
				if( childCount != 0 )
				{
					for( int index = 0; index < 8; index++ )
					{
						if( children[index] != null )
							children[index].assignPalette();
					}
				}

				if( pixelCount != 0 )
				{
					// Adding half the count rounds to nearest: redSum 10 over 4 pixels gives (10 +
					// 2) / 4 = 3.
					int r = ( redSum + ( pixelCount >> 1 ) ) / pixelCount;
					int g = ( greenSum + ( pixelCount >> 1 ) ) / pixelCount;
					int b = ( blueSum + ( pixelCount >> 1 ) ) / pixelCount;
					owner.palette[owner.leafCount] =
					    0xff000000
					  | ( ( r & 0xff ) << 16 )
					  | ( ( g & 0xff ) << 8 )
					  | ( ( b & 0xff ) << 0 );

					paletteIndex = owner.leafCount++;
				}
			}

			/**
			 * Searches the whole subtree for the palette colour at least squared distance;
			 * minDistance must start high, since only strictly smaller distances replace it.
			 */
			void findNearest( int r, int g, int b, NearestColor nearest )

			{
				if( childCount != 0 )
				{
					for( int i = 0; i < 8; i++ )
					{
						if( children[i] != null )
							children[i].findNearest( r, g, b, nearest );
					}
				}

				if( pixelCount != 0 )
				{
					int distance = distanceSquared
					               ( owner.palette[paletteIndex], r, g, b );

					if( distance < nearest.minDistance )
					{
						nearest.minDistance = distance;
						nearest.bestIndex = paletteIndex;
					}
				}
			}

			static final int distanceSquared( int color, int r, int g, int b )

			{
				// Component differences run from -255 to 255, so adding MAX_COLOR maps them onto
				// squareTable indices 0 to 510.
				return squareTable[( ( color >> 16 ) & 0xff ) - r + MAX_COLOR]

				       + squareTable[( ( color >> 8 ) & 0xff ) - g + MAX_COLOR]
				       +
				       squareTable[( ( color >> 0 ) & 0xff ) - b + MAX_COLOR];
			}

			@Override
			public java.lang.String toString()

			{
				StringBuffer info = new StringBuffer();
				if( parent == this )
					info.append( "root" );
				else info.append( "node" );
				info.append( ' ' );
				info.append( level );
				info.append( " [" );
				info.append( red );
				info.append( ',' );
				info.append( green );
				info.append( ',' );
				info.append( blue );
				info.append( ']' );
				return new java.lang.String( info );
			}
		}

		static class NearestColor

		{
			int minDistance;
			int bestIndex;
		}
	}

	static int[] squareTable = new int[2 * MAX_COLOR + 1];

	static

	{
		for( int i = -MAX_COLOR; i <= MAX_COLOR; i++ )
		{
			squareTable[i + MAX_COLOR] = i * i;
		}
	}

	static int[] bitWeights = new int[9];

	static

	{
		for( int i = 0; i < 9; i++ )
		{
			bitWeights[i] = 1 << ( 15 - i );
		}
	}
}
