package com.syrevan.common.ui;

/**
 * Callers report progress through these methods; implementations may ignore calls they do not
 * support, as JProgressDialog does with setPosition.
 */
public interface ProgressListener {
    // Progress State Definitions
    public static final int INITIAL = 0;
    public static final int STARTED = 1;
    public static final int DONE = 2;
    public static final int CANCELLED = 3;
    public static final int ERROR = 4;
    
	/** Set range of progress indication */
	abstract public void setRange(int minimum, int maximum);
	
    /** Set the value of the progress indication */
	abstract public void setValue(int value);
	
	/** Set a message corresponding to the progress state */
	abstract public void setMessage(String message );
	
    /** Increment an abstract progress indication */
	abstract public void increment();
	
	/** Set the position indication */
	abstract public void setPosition(int position);
}
