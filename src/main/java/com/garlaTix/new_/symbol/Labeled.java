/*
 * Comparable object that exposes a label string; ordering is left to implementations.
 */
package com.garlaTix.new_.symbol;

public interface Labeled extends Comparable {

    String getLabel();
}
