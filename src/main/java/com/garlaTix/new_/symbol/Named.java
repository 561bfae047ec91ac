/*
 * Comparable object that exposes a name string; ordering is left to implementations.
 */
package com.garlaTix.new_.symbol;

public interface Named extends Comparable {

    String getName();
}
