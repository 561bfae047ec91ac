/*
 * Lookups by int position, plus a setter and getter pair that holds an Index and another that
 * holds a Grouping.
 */
package com.garlaTix.new_.grid;

public interface Metadata {

    int getLocalValue(int i);

    int toLocalIndex(int i);

    int getStart(int i);

    int getPosition(int i);

    String getSegmentName(int i);

    FieldInfo getFeature(int i);

    int size();

    void setEventSink(Index i);

    Index getEventSink();

    void setHandler(Grouping g);

    Grouping getHandler();
}
