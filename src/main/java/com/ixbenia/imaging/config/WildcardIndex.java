package com.ixbenia.imaging.config;

import com.ixbenia.swing.ControlType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;

/**
 * <code>WildcardIndex</code> contains {@link String#indexOf(String)} matching
 * information for all wildcards contained in an {@link ImageConfig}.
 * 
 * @see #lookup(String)
 */
public class WildcardIndex {
    /** Compare strings right-to-left. */
    private static final Comparator<String> suffixOrder = new Comparator<String>() {
        // Orders strings as if each were reversed, so keys sharing an ending sort next to each
        // other. For example, "ab" sorts before "cab" because the shared tail "ab" ties and the
        // shorter string comes first.
        @Override
        public int compare(String o1, String o2) {
            // Nulls sort before every non-null string.
            if (o1 == null) {
                return (o2 == null) ? 0 : -1;
            } else if (o2 == null) {
                return 1;
            }

            int i1 = o1.length() - 1;
            int i2 = o2.length() - 1;

            while (i1 >= 0 && i2 >= 0) {
                int diff = o1.charAt(i1--) - o2.charAt(i2--);
                if (diff != 0) {
                    return diff;
                }
            }

            // When one string is a suffix of the other, the shorter one sorts first.
            return o1.length() - o2.length();
        }
    };

    /** Compare strings by length, longest to shortest. */
    private static final Comparator<String> lengthOrder = new Comparator<String>() {
        // Infix keys are scanned in this order, so the longest key is tried first and the most
        // specific infix wins.
        @Override
        public int compare(String o1, String o2) {
            // Nulls sort after every non-null string here, the opposite of suffixOrder.
            if (o1 == null) {
                return (o2 == null) ? 0 : 1;
            } else if (o2 == null) {
                return -1;
            }

            int result = o2.length() - o1.length();
            // Keys of equal length are ordered in reverse natural order, so the scan order is
            // fixed.
            return (result != 0) ? result : o2.compareTo(o1);
        }
    };

    private final String[] names;
    /**
     * defaultIndex equals count, one past the last category index, so it can never be taken for a
     * real category.
     */
    public final int count, defaultIndex;

    // Map of all exact matches (patterns without '*')
    private final Map<String, Integer> exactMatches = new HashMap<String, Integer>();

    // Map and sorted key list of all prefix wildcards (prefix*)
    private final List<String> prefixKeys;
    private final Map<String, Integer> prefixMap = new HashMap<String, Integer>();

    // Map and sorted key list of all suffix wildcards (*suffix)
    private final List<String> suffixKeys;
    private final Map<String, Integer> suffixMap = new HashMap<String, Integer>();

    // Map and sorted key list of all infix wildcards (*infix*)
    private final List<String> infixKeys;
    private final Map<String, Integer> infixMap = new HashMap<String, Integer>();

    /**
     * Creates an new WildcardIndex from the {@link ControlType}s of a given
     * {@link ImageConfig}.
     */
    public WildcardIndex(ImageConfig config) {
        // A null config gives an index whose lookups always return defaultIndex, which is 0 here.
        if (config == null) {
            // Special handling for null inputs: return empty representation
            count = 0;
            defaultIndex = 0;
            names = new String[0];
            prefixKeys = new ArrayList<String>(0);
            suffixKeys = new ArrayList<String>(0);
            infixKeys = new ArrayList<String>(0);
            return;
        }

        // Iterate over categories and constituent patterns...
        count = config.getSpotCategories().size();
        // The "no match" result is the index just past the last category.
        defaultIndex = count;
        names = new String[count];
        for (int index = 0; index < count; index++) {
            ControlType spotCategory = config
                    .getSpotCategory(index);
            names[index] = new String(spotCategory.getName());

            DefaultListModel patterns = spotCategory.getPatterns();
            for (int p = 0; p < patterns.size(); p++) {
                // Patterns are stored in lower case and lookup lowers its input, so matching
                // ignores case.
                String pattern = ((String) patterns.get(p)).toLowerCase();

                // The length check means a lone "*" is not read as having a leading '*'. It
                // becomes a prefix wildcard with an empty prefix, which every input starts with.
                boolean hasPrefix = pattern.length() > 1
                        && pattern.charAt(0) == '*';
                boolean hasSuffix = pattern.length() > 0
                        && pattern.charAt(pattern.length() - 1) == '*';

                // Place pattern in appropriate map
                if (!hasPrefix && !hasSuffix) {
                    // The same key appearing in a later category overwrites the earlier one, so
                    // the higher category index wins. The same holds for the other three maps.
                    exactMatches.put(pattern, index);
                } else if (!hasPrefix && hasSuffix) {
                    prefixMap.put(pattern.substring(0, pattern.length() - 1),
                            index);
                } else if (hasPrefix && !hasSuffix) {
                    suffixMap.put(pattern.substring(1), index);
                } else { // hasPrefix && hasSuffix
                    infixMap.put(pattern.substring(1, pattern.length() - 1),
                            index);
                }
            }
        }

        // Work out sort order for prefixes
        prefixKeys = new ArrayList<String>(prefixMap.keySet());
        // Natural order puts each prefix key directly before the strings that start with it, which
        // the binary search in lookup relies on.
        Collections.sort(prefixKeys);

        // Work out sort order for suffixes
        suffixKeys = new ArrayList<String>(suffixMap.keySet());
        // Must use the same comparator that lookup passes to binarySearch, or the search results
        // are meaningless.
        Collections.sort(suffixKeys, suffixOrder);

        // Work out sort order for infixes
        infixKeys = new ArrayList<String>(infixMap.keySet());
        Collections.sort(infixKeys, lengthOrder);
    }

    /**
     * Looks through the stored patterns (in {@linkplain ControlType}) to find
     * if {@code input} matches any.
     * 
     * @param input
     *            any old string.
     * @return the index of the control type if one their patterns matches
     *         {@code String} input or the {@linkplain ControlType} equivalent
     *         of <tt>null</tt>.
     */
    public int lookup(String input) {
        if (input == null) {
            return defaultIndex;
        }

        // Convert input to lower case
        input = input.toLowerCase();

        // Step 1: Look for exact match (catches strings with no '*')
        Integer exact = exactMatches.get(input);
        // Precedence is exact, then prefix, then suffix, then infix. Reordering the steps changes
        // which category wins when several patterns match.
        if (exact != null) {
            return exact;
        }

        // Step 2: Search for the longest prefix that matches
        int pref = Collections.binarySearch(prefixKeys, input);
        if (pref < 0) {
            // A miss returns -(insertionPoint) - 1, so this gives insertionPoint - 1: the greatest
            // key that sorts below the input, or -1 if there is none. For example, with keys
            // ["ab", "b"] and input "abz", the insertion point is 1 and pref becomes 0 ("ab").
            pref = -pref - 2;
        }
        while (pref >= 0 && !input.startsWith(prefixKeys.get(pref))) {
            pref--;
        }
        if (pref >= 0 && input.startsWith(prefixKeys.get(pref))) {
            return prefixMap.get(prefixKeys.get(pref));
        }

        // Step 3: Search for the longest suffix that matches
        int suff = Collections.binarySearch(suffixKeys, input, suffixOrder);
        if (suff < 0) {
            // This is the same insertion-point arithmetic, applied in right-to-left order.
            suff = -suff - 2;
        }
        while (suff >= 0 && !input.endsWith(suffixKeys.get(suff))) {
            suff--;
        }
        if (suff >= 0 && input.endsWith(suffixKeys.get(suff))) {
            return suffixMap.get(suffixKeys.get(suff));
        }

        // Step 4: Search for a substring in infix key list
        for (String infix : infixKeys) {
            if (input.indexOf(infix) >= 0) {
                return infixMap.get(infix);
            }
        }

        // Failed to match any - return default match;
        return defaultIndex;
    }

    /**
     * Looks through the stored patterns (in {@linkplain ControlType}) to find
     * if each {@code input} matches any.
     * 
     * @param inputs
     *            non-null array ok Strings.
     * @return the index of the control type if one their patterns matches
     *         {@code String} input or the {@linkplain ControlType} equivalent
     *         of <tt>null</tt> for each input, in the same order.
     * @see #lookup(String)
     */
    public int[] lookupAll(String[] inputs) {
        // Throws NullPointerException if inputs is null, but null elements are allowed and map to
        // defaultIndex.
        int[] results = new int[inputs.length];

        // Look up each result in turn
        for (int i = 0; i < inputs.length; i++) {
            results[i] = lookup(inputs[i]);
        }

        return results;
    }

    /**
     * Returns a <b>copy</b> of the array of names of all control types.
     */
    public String[] getNames() {
        // Returns a copy, so callers cannot change the stored names.
        return names.clone();
    }
}
