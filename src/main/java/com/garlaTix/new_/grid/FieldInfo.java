/*
 * Field described by a row number, a column number and text.
 */
package com.garlaTix.new_.grid;

public interface FieldInfo {

    int getRow();

    int getColumn();

    String getText();
}
