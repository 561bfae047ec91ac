package com.garlaTix.values;

/**
   Runtime exception that keeps the message it was created with.
*/
public class BaseException extends RuntimeException implements MessageProvider {

    private String message;

    /**
       The constructor. Call the base class' and store the message.
    */
    public BaseException(String message) {
        super(message);
        setMessage(message);
    }

    public BaseException(String message, Throwable cause) {
        // Only the cause reaches the superclass, so getMessage() reflects the cause, while the
        // text given here is kept for getMessageText().
        super(cause);
        setMessage(message);
    }

    /**
       Return the message provided when this exception was thrown.
       @return the String passed to the constructor for this exception.
    */
    public String getMessageText() {
        return message;
    }

    private void setMessage(String message) {
        this.message = message;
    }
}
