package com.garlaTix.new_.grid;

/**
 * Per-field layout and naming, addressed by field position; also holds an optional Index and
 * Grouping.
 */
public interface Metadata {

    int fieldWidth(int i);

    int fieldOffset(int i);

    int fieldScale(int i);

    int fieldType(int i);

    String fieldName(int i);

    FieldInfo getField(int i);

    int fieldCount();

    void setIndex(Index i);

    Index getIndex();

    void setGrouping(Grouping g);

    Grouping getGrouping();
}
