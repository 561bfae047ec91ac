package com.ixbenia.mouse.Object;

import com.ixbenia.mouse.ToggleSource;

import java.util.EventObject;

/**
 * Event raised by a toggle source, carrying whether it is toggled.
 */
@SuppressWarnings("serial")
public class ToggleEvent extends EventObject {

    /**
     * Fixed at construction; there is no setter.
     */
    boolean toggled;

    public ToggleEvent(ToggleSource source) {
        // A toggle raised without a state is reported as toggled on.
        this(source, true);
    }

    public ToggleEvent(ToggleSource source, boolean Toggled) {
        super(source);
        this.toggled = Toggled;
    }

    public boolean getToggled() {
        return toggled;
    }

}
