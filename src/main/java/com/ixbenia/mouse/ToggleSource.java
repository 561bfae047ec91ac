package com.ixbenia.mouse;

/**
 * Marks an object that raises toggle events as their source.
 */
public interface ToggleSource {
}
