/*
 * Comparable object with a name and a Named type; TypedName orders by type, then name.
 */
package com.garlaTix.new_.symbol;

public interface Typed extends Comparable {

    Named getType();

    String getName();
}
