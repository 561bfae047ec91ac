package com.garlaTix.values;

/**
   Supplies a message text.
*/
public interface MessageProvider {

    /**
     * BaseException returns the exact text passed to its constructor.
     */
    public String getMessageText();

}
