package com.ixbenia.void_.histogram;

/**
 * Marks a plot model; it adds no members.
 */
interface FilteredData {
}
