package app.intlist;

public class IntArrays {

		/**
		 * The bounds are inclusive. On a miss it returns -(low) - 1, which is always negative, so
		 * a miss at slot 0 is not confused with a hit at index 0.
		 */
		public static int binarySearch(int key, int[] an, int first, int last) {
			int low = first;
			int high = last;

			while (low <= high) {
		        // (low + high) / 2 can overflow for ranges near Integer.MAX_VALUE.
		        final int mid = (low + high)/2;
		        if (an[mid] < key) low = mid + 1;
		        else if (an[mid] > key) high = mid - 1;
		        else return mid;
	    	}

	    	return -low - 1;
		}



		/**
	     * Returns a new array with the values of 'values' picked by
	     * 'positions'.
	     *
	     * @param values The array of values to pick from.
	     * @param positions If position i has a value of x, the resulting array
	     *                  holds values[x] at position i.
	     * @return The picked values, in the order given by 'positions'.
	     */
	    public static int[] gather(int[] values, int[] positions) {
	        int[] result = new int[positions.length];
	        for(int i = 0; i < positions.length; i++)
	            result[i] = values[positions[i]];
	        return result;
	    }

	    /**Same as gather, but writing the result into the given result array.
	     * If the result array is null, a new array is created instead.
	     *
	     * @return the result array
	     */
	    public static int[] gatherInto(int[] rawdata, int[] positions, int[] result) {
	        if(result == null)
	            result = new int[positions.length];

	        for(int i = 0; i < positions.length; i++)
	            result[i] = rawdata[positions[i]];
	        return result;
	    }

	    /**
	     * Assigns a range of consecutive values to an integer array, starting
	     * from 0 to (array.length - 1).
	     */
	    public static void fillIdentity(int[] array) {
	        for(int i = 0; i < array.length; i++)
	            array[i] = i;
	    }

	    /** Returns an array containing 0, 1, 2, ..., (n-1).
	     */
	    public static int[] identity(int n) {
	        int[] ar = new int[n];
	        fillIdentity(ar);
	        return ar;
	    }

	    /**
	     * Creates a sequence starting at "start" and with length "count"
	     */
	    public static int[] range(int start, int count) {
	        int[] result = new int[count];
	        for(int i = 0; i < count; i++) {
	            result[i] = start++;
	        }
	        return result;
	    }


	    /** Returns a random permutation of (0, 1, 2, ..., n-1).
	     */
	    public static int[] randomPermutation(int n) {
	        int[] perm = identity(n);
	        int[] result = new int[n];
	        // This is a Fisher–Yates draw: slot i takes a random unused value, and perm[i] fills
	        // the gap. For n = 3 there are 3 * 2 * 1 choices.
	        for(int i = n-1; i >= 0; i--) {
	            int nj = (int)Math.floor((i+1) * Math.random());
	            result[i] = perm[nj];
	            perm[nj] = perm[i];
	        }
	        return result;
	    }

}
