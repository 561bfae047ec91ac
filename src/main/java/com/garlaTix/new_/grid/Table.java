package com.garlaTix.new_.grid;

/**
 *	A 2-d table whose fields are named.
 */
public interface Table extends Cursor2, Row {

    /**
    *	Return list of text entries.
    * @return List of text entries.
    */
    Text[] getTexts();

    /**
     *  Read a String from the table.
     * @return String that is present at given row and Text.
     */
    String readString(int row, Text text);

    /**
     *  Write a String to the table at given row and Text.
     */
    void writeString(int row, Text text, String value);

    /**
    *	Return names of fields in each row.
    * @return Names of the fields.
    */
    String[] names();

    /**
    *	Read the named field of the given row.
    */
    float readFloat(int row, String field);

    /**
    *	Write the named field of the given row.
    */
    void writeFloat(int row, String field, float value);
}
