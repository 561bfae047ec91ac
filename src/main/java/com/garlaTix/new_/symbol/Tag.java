package com.garlaTix.new_.symbol;

/**
 * Untyped handle to an object.
 */
public interface Tag {
}
