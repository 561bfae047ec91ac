/*
 * Holds a string as bytes in the platform default charset, decoding a new String on each read;
 * equality and hashing go by the decoded text, and null content is allowed.
 */
package com.garlaTix.new_.grid;

/**
 *	Text held as bytes.
 */
public class Text {

    public Text() {
        bytes = null;
    }

    public Text(String text) {
        setText(text);
    }
    private byte[] bytes;

    public String toString() { return getText(); }

    /**
     * A null argument throws NullPointerException, so content is null only after the no-argument
     * constructor.
     */
    public void setText(String str) {
        bytes = str.getBytes();
    }

    public String getText() {
        return (bytes == null) ? null : new String(bytes);
    }

    /**
     * Null content hashes to 0, matching equals, which treats two null contents as equal.
     */
    public int hashCode() {
        return (bytes == null ? 0 : getText().hashCode());
    }

    public boolean equals(Object o) {
        if(o==null) return false;
        if(!(o instanceof Text)) return false;
        // Special attention must be taken since the contents could be null:
        Text t = (Text)o;
        if((getText() == null) && (t.getText() == null)) return true;
        if((getText() == null) || (t.getText() == null)) return false;
        return getText().equals(t.getText());
    }
}
