/*
 * Gives the FLEXlm library this vendor's identity by overriding VendorInfo methods. It supplies a
 * fixed vendor name, a public key picked by strength id, fixed seed and key arrays, and a default
 * strength.
 */
package com.ixbenia.license;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

/**
 * <code>FlexlmVendor</code> provides the vendor key information for FLEXlm
 * licensing.
 */
public class FlexlmVendor

        extends VendorInfo implements FlexlmConstants {

    public FlexlmVendor() throws FlexlmException {
    }

    @Override
    public String getVendorName() {
        return "biod";
    }

    @Override
    public PublicKey getPublicKey(int nID) {
        // Only ids 2, 3 and 4 yield a key, each built with the vendor name from getVendorName; any
        // other id falls through to null. The default strength of 4 is the highest of these ids.
        switch (nID) {
        case 2:
            return new FlexlmPublicKey(getVendorName(),
                    "64986498AFF191C7AE8FA2FB81098661");

        case 3:
            return new FlexlmPublicKey(getVendorName(),
                    "659AB6FA47AA8DD01AC2994F3AD7762DD280836E986C");

        case 4:
            return new FlexlmPublicKey(getVendorName(),
                    "64F7F3267CA54019DDEE9749093DC8D13DD52B024C087BDDC5AC9D2FE17BF6");
        }
        return null;
    }

    @Override
    public int[] getEncryptionSeeds() {
        return new int[] { 0, 0 };
    }

    @Override
    public int[] getVendorKeys() {
        return new int[] { 0, 0, 0, 0 };
    }

    @Override
    public int[] getCroKeys() {
        return new int[] { 0, 0 };
    }

    @Override
    public int getDefaultStrength() {
        return 4;
    }
}
