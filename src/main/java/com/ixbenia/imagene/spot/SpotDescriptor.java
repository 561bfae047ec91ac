/*
 * A SpotFeatures subtype that declares no members of its own.
 */
package com.ixbenia.imagene.spot;

public class SpotDescriptor extends SpotFeatures{

    public SpotDescriptor() {}

}
