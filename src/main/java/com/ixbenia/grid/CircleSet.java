/*
 * Stores circles as four parallel lists (x, y, radius, mark) that share one index, so circle i is
 * entry i of each list. Callers add slots with extend or insertRange, fill them through the bulk
 * or single setters, and query them by hit testing, rectangle tests, nearest centre or bounds.
 * Most mutators end by calling fireChanged on the owning grid. Fill and stroke are kept alongside
 * the lists but are not written by toMap. createEdit compares this set with another and builds an
 * undoable edit: a per-index delta when both have the same length, otherwise two full snapshots.
 */
package com.ixbenia.grid;

import app.intlist.ByteArrayList;
import app.intlist.DoubleArrayList;
import app.intlist.DoubleListStats;
import app.intlist.IntArraySet;
import app.intlist.IntArrayList;
import app.intlist.IntArrays;

import com.ixbenia.imagene.spot.Normalizer;
import com.ixbenia.imagene.spot.SpotFeatures;
import com.ixbenia.math.CurveException;
import com.ixbenia.math.Transform;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
this has the parallel array data representation equivalent to:
class Circle{
	double x,y,radius;
	int mark;
}

every change notifies the containing grid.
*/

public class CircleSet{
	/**
	 * Parallel lists: each structural change (extend, insertRange, removeRange, moveSpot, clear)
	 * touches all four together, so index i stays aligned across them.
	 */
	private DoubleArrayList xs,ys,radii;
	private IntArrayList marks;
	/**
	 * Display settings kept only in memory: toMap and fromMap skip them, and clear resets both to
	 * null.
	 */
	private transient SpotFeatures fill;
	private transient Normalizer stroke;
	private Grid grid;
	
	/**
	 * Writes each list as a plain array under the keys "x", "y", "radii" and "mark". fromMap reads
	 * the same keys back, so renaming one breaks the round trip.
	 */
	public Object toMap(){
		HashMap map = new HashMap();
		map.put("x",xs.toArray());
		map.put("y",ys.toArray());
		map.put("radii",radii.toArray());
		map.put("mark",marks.toArray());
		return map;
	}
	public static CircleSet fromMap(Grid grid,Object map){
		return new CircleSet(grid,(Map)map);
	}
	/**
	 * Expects double[] under "x", "y" and "radii" and int[] under "mark". Any other type fails the
	 * cast with a ClassCastException.
	 */
	private CircleSet(Grid grid,Map map){
		this.grid = grid;
		xs = new DoubleArrayList((double[])map.get("x"));
		ys = new DoubleArrayList((double[])map.get("y"));
		radii = new DoubleArrayList((double[])map.get("radii"));
		marks = new IntArrayList((int[])map.get("mark"));
	}
	public CircleSet(Grid grid){
		xs = new DoubleArrayList();
		ys = new DoubleArrayList();
		radii = new DoubleArrayList();
		marks = new IntArrayList();
		this.grid = grid;
	}
	public CircleSet(Grid grid,int size){
		xs = new DoubleArrayList(size);
		ys = new DoubleArrayList(size);
		radii = new DoubleArrayList(size);
		marks = new IntArrayList();
		this.grid = grid;
	}
	/**
	 * Builds its lists from src's lists but attaches them to the given grid. Fill and stroke are
	 * not carried over and start as null.
	 */
	public CircleSet(Grid grid,CircleSet src){
		xs = new DoubleArrayList(src.xs);
		ys = new DoubleArrayList(src.ys);
		radii = new DoubleArrayList(src.radii);
		marks = new IntArrayList(src.marks);
		this.grid = grid;
	}
	public CircleSet(CircleSet src){
		this(src.grid,src);
	}
	
	/**
	 * Number of circles, read from the x list. All four lists are kept the same length.
	 */
	public int size2(){
		return xs.size();
	}
	/* returns index of start of new points */
	public int extend(int numBlobs){
		int location = xs.size();
		int endIdx = location + numBlobs;
		xs.addRepeatedExact(numBlobs,Double.NaN);
		ys.addRepeatedExact(numBlobs,Double.NaN);
		radii.addRepeatedExact(numBlobs,Double.NaN);
		marks.addRepeatedExact(numBlobs,0);
		return location;
	}
	
	/**
	 * Tests only the centre of each circle, so a circle whose edge crosses the shape but whose
	 * centre lies outside is not returned.
	 */
	public int[] indicesInside(Shape shape){
		IntArrayList list = new IntArrayList();
		for(int i=0;i<xs.size();++i){
			if (shape.contains(xs.get(i),ys.get(i))) list.add(i);
		}
		return list.toArray();
	}
	public int[] indicesIntersecting(Rectangle2D shape){
		IntArrayList list = new IntArrayList();
		Rectangle2D r = new Rectangle2D.Double();
		for(int i=0;i<xs.size();++i){
			// Centre plus radius on both axes gives a corner, so the frame is the square of side
			// 2r around the circle. Centre (10,10) with radius 3 gives 7 to 13 on each axis.
			r.setFrameFromCenter(xs.get(i),ys.get(i),xs.get(i)+radii.get(i),ys.get(i)+radii.get(i));
			if (r.intersects(shape)) list.add(i);
		}
		return list.toArray();
	}
	/**
	 * Compares squared distances, so no square root is needed. The strict less-than keeps the
	 * lowest index on ties, NaN positions never win, and an empty set returns -1.
	 */
	public int nearestIndex(double x,double y){
		double minDis = Double.POSITIVE_INFINITY;
		double[] xa = xs.getData(), ya = ys.getData();
		int bestIdx = -1;
		for(int i=0;i<xs.size();++i){
			double dis = (x-xa[i])*(x-xa[i])+(y-ya[i])*(y-ya[i]);
			if (dis < minDis){
				minDis = dis; bestIdx = i;
			}
		}
		return bestIdx;		
	}
	public void removeRange(int fromIndex,int toIndex){
		xs.removeRange(fromIndex,toIndex);
		ys.removeRange(fromIndex,toIndex);
		radii.removeRange(fromIndex,toIndex);
		marks.removeRange(fromIndex,toIndex);
		grid.fireChanged();
	}
	/* inserts a bunch of blank points at the given index */
	public void insertRange(int index,int size){
		xs.insertRepeatedExact(index,size,0.0);
		ys.insertRepeatedExact(index,size,0.0);
		radii.insertRepeatedExact(index,size,0.0);
		marks.insertCopiesExact(index,size,0);
		grid.fireChanged();
	}
	/* moves the circle at src so that it sits at index dest */
	public void moveSpot(int src,int dest){
		// Reads all four values before any list changes, so they can be reinserted together at
		// dest.
		double x = xs.get(src), y = ys.get(src), r = radii.get(src);
		int mark = marks.get(src);
		xs.removeRange(src,1);
		ys.removeRange(src,1);
		radii.removeRange(src,1);
		marks.removeRange(src,1);
		xs.insertRepeatedExact(dest,1,x);
		ys.insertRepeatedExact(dest,1,y);
		radii.insertRepeatedExact(dest,1,r);
		marks.insertCopiesExact(dest,1,mark);
		grid.fireChanged();
	}
	public void clear(){
		xs.clear();
		ys.clear();
		radii.clear();
		marks.clear();
		// Fill and stroke are reset along with the data, so a cleared set has neither until they
		// are set again.
		fill = null; stroke = null;
		grid.fireChanged();
	}
	
	/**
	 * Builds the target indices from start and the length of xs, then uses the index-based
	 * overload, which checks the lengths.
	 */
	public void setPoints(int start,double[] xs,double[] ys,double[] radii){
		setPoints(IntArrays.range(start,xs.length),xs,ys,radii);
	}
	public void setPositions(int start,double[] xs,double[] ys){
		setPositions2(IntArrays.range(start,xs.length),xs,ys);
	}
	public void setPoints(int[] indices,double[] xs,double[] ys,double[] radii){
		// Every array must match indices in length, since element k of each array is written to
		// circle indices[k].
		if (xs.length!=ys.length||xs.length!=radii.length||xs.length!=indices.length) throw new IllegalArgumentException("Arrays must have same length");
		this.xs.scatter(indices,xs);
		this.ys.scatter(indices,ys);
		this.radii.scatter(indices,radii);
		grid.fireChanged();
	}
	public void setPositions2(int[] indices,double[] xs,double[] ys){
		if (xs.length!=ys.length||xs.length!=indices.length) throw new IllegalArgumentException("Arrays must have same length");
		this.xs.scatter(indices,xs);
		this.ys.scatter(indices,ys);
		grid.fireChanged();
	}
	public void setPoint(int idx,double x,double y,double radius){
		xs.set(idx,x);
		ys.set(idx,y);
		this.radii.set(idx,radius);
		grid.fireChanged();
	}
	public void setPositions(int[] indices,double[] xs,double[] ys){
		setPositions2(indices,xs,ys);
	}
	public void setPosition(int idx,double x,double y){
		xs.set(idx,x);
		ys.set(idx,y);
		grid.fireChanged();
	}
	/**
	 * No length check is made here, unlike in setPoints.
	 */
	public void setRadii(int[] indices,double[] radii){
		this.radii.scatter(indices,radii);
		grid.fireChanged();
	}
	public void setRadius(int idx, double Radius){
	    this.radii.set(idx, Radius);
	    grid.fireChanged();
	}
	public void setFill(SpotFeatures feature){
		fill = feature;
		grid.fireChanged();
	}
	public void setStroke(Normalizer stroke){
		this.stroke = stroke;
		grid.fireChanged();
	}
	
	public void setRadii(int start,double[] radii){
		setRadii(IntArrays.range(start,radii.length),radii);
	}
	
	public double[] getRadii(int start,int length){
		return sliceDoubles(radii,start,length);
	}
	public double[] getXs(int start,int length){
		return sliceDoubles(xs,start,length);
	}
	public double[] getYs(int start,int length){
		return sliceDoubles(ys,start,length);
	}
	public SpotFeatures getFill(){
		return fill;
	}
	public Normalizer getStroke(){
		return stroke;
	}
	
	public double[] getRadii(int[] indices){
		return selectDoubles(radii,indices);
	}
	public double[] getXs(int[] indices){
		return selectDoubles(xs,indices);
	}
	public double[] getYs(int[] indices){
		return selectDoubles(ys,indices);
	}
	public int[] getMarks(int[] indices){
		return selectInts(marks,indices);
	}
	
	public double[] getXs(){
		return sliceDoubles(xs,0,size2());
	}
	public double[] getYs(){
		return sliceDoubles(ys,0,size2());
	}
	public double[] getRadii(){
		return sliceDoubles(radii,0,size2());
	}
	public int[] getMarks(){
		return sliceInts(marks,0,size2());
	}
	public int getMark(int idx){
		return marks.get(idx);
	}
	public double getRadius(int index){
		return radii.get(index);
	}
	public double getX(int index){
		return xs.get(index);
	}
	public void setX(int index,double x){
		xs.set(index,x);
		grid.fireChanged();
	}
	public double getY(int index){
		return ys.get(index);
	}
	public void setY(int index,double y){
		ys.set(index,y);
		grid.fireChanged();
	}
	public void setMark(int index,int mark){
		marks.set(index,mark);
		grid.fireChanged();
	}
	public void setMarks(int[] indices,int[] marks){
		this.marks.scatter(indices,marks);
		grid.fireChanged();
	}
	public void setMarks(int[] marks){
		// Writes marks to circles 0 through marks.length-1 and leaves any later marks alone.
		final int[] indices = IntArrays.range(0,marks.length);
		this.marks.scatter(indices,marks);
		grid.fireChanged();
	}
	private double[] sliceDoubles(DoubleArrayList reservoir,int start,int length){
		return reservoir.slice(start,length);
	}
	private int[] sliceInts(IntArrayList reservoir,int start,int length){
		return reservoir.slice(start,length);
	}
	private double[] selectDoubles(DoubleArrayList reservoir,int[] indices){
		return reservoir.select(indices);
	}
	private int[] selectInts(IntArrayList reservoir,int[] indices){
		return reservoir.select(indices);
	}
	private byte[] selectBytes(ByteArrayList reservoir,int[] indices){
		return reservoir.select(indices);
	}
	private byte[] sliceBytes(ByteArrayList reservoir,int start,int length){
		return reservoir.slice(start,length);
	}
	
	/**
	 * Pads the extent of the centres by the largest radius on every side. For example, x from 10
	 * to 30 with a largest radius of 5 gives x 5 and width 30.
	 */
	public Rectangle2D.Double getBounds(int offset,int length){
		double maxX = DoubleListStats.max(xs,offset,length);
		double minX = DoubleListStats.min(xs,offset,length);
		double maxY =  DoubleListStats.max(ys,offset,length);
		double minY = DoubleListStats.min(ys,offset,length);
		double maxR = DoubleListStats.max(radii,offset,length);
		//ok so minX and minY defined as the topleft corner
		return new Rectangle2D.Double(minX-maxR,minY-maxR,maxX-minX+2*maxR,maxY-minY+2*maxR);
	}
	
	/* transforms all the point positions in place */
	public void render(Transform transform) throws CurveException{
		// Passes the same arrays as source and destination, so positions are overwritten. Radii
		// are not changed, and the grid is not notified.
		transform.transform(xs.getData(),ys.getData(),xs.getData(),ys.getData());
	}
	/**
	 * Returns the first circle, lowest index first, whose disc contains the point, boundary
	 * included, or -1 if none does. Squared distances avoid a square root.
	 */
	public int indexAt(double x,double y){
		double[] xArr = xs.getData(); double[] yArr = ys.getData(); double[] radii = this.radii.getData(); 
		for(int i=0;i<xs.size();++i){
			if ((x-xArr[i])*(x-xArr[i])+(y-yArr[i])*(y-yArr[i])<=radii[i]*radii[i]) return i;
		}
		return -1;
	}
	
	/**
	 * Checks only the listed circles, in the order given, and returns the circle index itself
	 * rather than its position in indices.
	 */
	public int indexAt(double x,double y,int[] indices){
		double[] xArr = xs.getData(); double[] yArr = ys.getData(); double[] radii = this.radii.getData(); 
		for(int i=0;i<indices.length;++i){
			if ((x-xArr[indices[i]])*(x-xArr[indices[i]])+(y-yArr[indices[i]])*(y-yArr[indices[i]])<=radii[indices[i]]*radii[indices[i]]) return indices[i];
		}
		return -1;
	}
	
	
	/* blows away current state, copies data and reservoirs */
	public void copyFrom(CircleSet src){
		// The grid, fill and stroke of this set are kept: only the four lists are replaced, and
		// the grid is not notified.
		xs = new DoubleArrayList(src.xs);
		ys = new DoubleArrayList(src.ys);
		radii = new DoubleArrayList(src.radii);
		marks = new IntArrayList(src.marks);
	}

	/**
	 * Equal lengths allow a per-index delta. A change in count needs whole copies, since the
	 * indices no longer line up.
	 */
	public Edit createEdit(CircleSet previous){
		if (xs.size() == previous.xs.size()) return new DeltaEdit(this,previous);
		return new SnapshotEdit(this,previous);
	}
	
	/**
	 * Both methods act on the set passed in, which need not be the set the edit was built from.
	 */
	public interface Edit{
		void undo(CircleSet circleSet);
		void redo(CircleSet circleSet);
	}

	/**
	 * Holds full copies of both sets. undo copies the first constructor argument into the target,
	 * and redo copies the second.
	 */
	public class SnapshotEdit implements Edit{
		private CircleSet before,after;
		private SnapshotEdit(CircleSet start,CircleSet end){
			before = new CircleSet(start);
			after = new CircleSet(end);
		}
		public void undo(CircleSet shape){
			shape.copyFrom(before);
		}
		public void redo(CircleSet shape){
			shape.copyFrom(after);
		}
	}
	public static class DeltaEdit implements Edit{
		/**
		 * Each delta list is parallel to indices and holds that field's values at those positions.
		 * A list stays null when that field had no difference, and undo then leaves the field
		 * alone.
		 */
		private DoubleArrayList xDelta,yDelta,radiiDelta;
		private IntArrayList markDelta;
		private IntArraySet indices;
		/**
		 * The mirror edit, holding the second set's values at the same indices. redo runs its
		 * undo.
		 */
		private DeltaEdit next;
		private DeltaEdit(CircleSet before,CircleSet after){
			IntArraySet xSet = diffIndices(before.xs,after.xs);
			IntArraySet ySet = diffIndices(before.ys,after.ys);
			IntArraySet radiiSet = diffIndices(before.radii,after.radii);
			IntArraySet markSet = diffIndices(before.marks,after.marks);
			// Union of the indices where any field differs. Each captured field stores values at
			// all of them, even where only another field changed. For example, if x differs at {1}
			// and mark at {4}, x values are saved at both 1 and 4.
			indices = xSet.union(ySet.union(radiiSet.union(markSet)));
			captureChanges(before,xSet.size()!=0,ySet.size()!=0,radiiSet.size()!=0,markSet.size()!=0);
			// The mirror edit is built from the second set and shares this index set, so redo
			// writes the second set's values to the same positions that undo writes.
			next = new DeltaEdit(after,this,indices);
		}
			/**
			 * Debug output to standard out: the number of captured fields and of indices, then the
			 * field names.
			 */
			private void printSummary(){
				int fields = 0;
				if (this.xDelta!=null) ++fields;
				if (this.yDelta!=null) ++fields;
				if (this.radiiDelta!=null) ++fields;
				if (this.markDelta!=null) ++fields;
				System.out.println("size("+fields+", "+indices.size()+")");
				if (this.xDelta!=null) System.out.print("x ");
				if (this.yDelta!=null) System.out.print("y ");
				if (this.radiiDelta!=null) System.out.print("radii ");
				if (this.markDelta!=null) System.out.print("mark ");
			}
		private DeltaEdit(CircleSet before,DeltaEdit next,IntArraySet prevIndices){
			indices = prevIndices; //captureChanges will use this for forming new deltas
			this.next = next;
			// These flags test whether each list is null, not whether it changed, so the mirror
			// edit captures every non-null list.
			captureChanges(before,before.xs!=null,before.ys!=null,before.radii!=null,before.marks!=null);
		}
		private void captureChanges(CircleSet before,boolean xSet,boolean ySet,boolean radiiSet,boolean markSet){
				if (xSet) xDelta = gatherDoubles(before.xs,indices);
				
				if (ySet) yDelta = gatherDoubles(before.ys,indices);
				
				if (radiiSet) radiiDelta = gatherDoubles(before.radii,indices);
				
				if (markSet) markDelta = gatherInts(before.marks,indices);
		}
		public void undo(CircleSet circleSet){
			if (xDelta!=null){
				scatterDoubles(circleSet.xs,xDelta,indices);
			}
			if (yDelta!=null) scatterDoubles(circleSet.ys,yDelta,indices);
			if (radiiDelta!=null) scatterDoubles(circleSet.radii,radiiDelta,indices);
			if (markDelta!=null) scatterInts(circleSet.marks,markDelta,indices);
		}
		public void redo(CircleSet circleSet){
			next.undo(circleSet);
		}
		
		/**
		 * Two passes: the first counts the differing positions so the result array is sized
		 * exactly, and the second fills it. It uses list1's size, so list2 must be at least as
		 * long. Since NaN != NaN, slots holding NaN, as extend leaves them, always count as
		 * differing, while 0.0 and -0.0 count as equal. For example, [1,2,3] against [1,5,3] gives
		 * {1}.
		 */
		private static IntArraySet diffIndices(DoubleArrayList list1,DoubleArrayList list2){
			double[] data1 = list1.getData(), data2 = list2.getData();
			final int listSize = list1.size();
			int setLen = 0;
			for(int i=0;i<listSize;++i) if (data1[i] != data2[i]) ++setLen;
			int[] data = new int[setLen];
			for(int i=0,j=0;j<setLen;++i) if (data1[i] != data2[i]) data[j++] = i;
			return new IntArraySet(data);
		}
		private static IntArraySet diffIndices(ByteArrayList list1,ByteArrayList list2){
			byte[] data1 = list1.getBuffer(), data2 = list2.getBuffer();
			final int listSize = list1.size();
			int setLen = 0;
			for(int i=0;i<listSize;++i) if (data1[i] != data2[i]) ++setLen;
			int[] data = new int[setLen];
			for(int i=0,j=0;j<setLen;++i) if (data1[i] != data2[i]) data[j++] = i;
			return new IntArraySet(data);
		}
		/**
		 * Same two-pass scan as the double version, over the ints in use.
		 */
		private static IntArraySet diffIndices(IntArrayList list1,IntArrayList list2){
			int[] data1 = list1.getElements(), data2 = list2.getElements();
			final int listSize = list1.getSize();
			int setLen = 0;
			for(int i=0;i<listSize;++i) if (data1[i] != data2[i]) ++setLen;
			int[] data = new int[setLen];
			for(int i=0,j=0;j<setLen;++i) if (data1[i] != data2[i]) data[j++] = i;
			return new IntArraySet(data);
		}
		/**
		 * Copies the value at each index in the set's order, so position i of the result pairs
		 * with indices.get(i), as scatterDoubles expects.
		 */
		private static DoubleArrayList gatherDoubles(DoubleArrayList reservoir,IntArraySet indices){
			double[] newOne = new double[indices.size()];
			for(int i=0;i<indices.size();++i) newOne[i] = reservoir.get(indices.get(i));
			return new DoubleArrayList(newOne);
		}
		private static ByteArrayList gatherBytes(ByteArrayList reservoir,IntArraySet indices){
			byte[] newOne = new byte[indices.size()];
			for(int i=0;i<indices.size();++i) newOne[i] = reservoir.get(indices.get(i));
			return new ByteArrayList(newOne);
		}
		private static IntArrayList gatherInts(IntArrayList reservoir,IntArraySet indices){
			int[] newOne = new int[indices.size()];
			for(int i=0;i<indices.size();++i) newOne[i] = reservoir.get(indices.get(i));
			return new IntArrayList(newOne);
		}
		/**
		 * Writes delta entry i back to position indices.get(i). The delta must have been gathered
		 * with this same index set.
		 */
		private static void scatterDoubles(DoubleArrayList reservoir,DoubleArrayList delta,IntArraySet indices){
			for(int i=0;i<indices.size();++i) reservoir.set(indices.get(i),delta.get(i));
		}
		private static void scatterBytes(ByteArrayList reservoir,ByteArrayList delta,IntArraySet indices){
			for(int i=0;i<indices.size();++i) reservoir.set(indices.get(i),delta.get(i));
		}
		private static void scatterInts(IntArrayList reservoir,IntArrayList delta,IntArraySet indices){
			for(int i=0;i<indices.size();++i) reservoir.set(indices.get(i),delta.get(i));
		}
	}
}
