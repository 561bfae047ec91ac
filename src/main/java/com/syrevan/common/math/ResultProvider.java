package com.syrevan.common.math;

/**
 * Provides a result computed by compute(); get() returns a freshly
 * computed result.
 */
abstract class ResultProvider {
    abstract public Object compute();
    public void reset() { }
    public Object get() {
        return compute();
    }    
}
