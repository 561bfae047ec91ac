package com.garlaTix.new_.grid;

/**
 * Represents a dataset with metadata associated with its fields.
 */
public interface Dataset extends Row, Metadata {
}
