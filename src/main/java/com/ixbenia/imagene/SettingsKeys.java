package com.ixbenia.imagene;

/**
 * Names of the resource bundles passed to Terms.lookup.
 */
public interface SettingsKeys {
    /**
     * Changing a value changes which bundle is looked up.
     */
    public static final String IMAGENE_BASE_KEY = "Imagene";
    public static final String MEASURE_KEY = "Measure";
    public static final String WIZARD_KEY = "Wizard";
    public static final String ui_KEY = "Ui";
}
