package com.ixbenia.mouse.Object;

/**
 * listens for any toggle event
 */
public interface ToggleListener {

    /**
     * Called once per toggle; the event's getToggled() gives the new state.
     */
    public void onToggle(ToggleEvent toggleEvent);
}
