/*
 * Declares int constants as interface fields, implicitly public, static and final, so implementing
 * classes can use them unqualified.
 */
package com.ixbenia.imagene.spot;

public interface RegionCodes {

    // partial spot segmentation codes
    int BACKGROUND = 0;
    int FOREGROUND = 1;
    int CODE_2 = 2;
    int CODE_3 = 3;
    int CODE_4 = 4;
    int CODE_5 = 5;
    int CODE_6 = 6;
    int CODE_7 = 7;
    int CODE_8 = 8;
    int CODE_9 = 9;
    int CODE_10 = 10;
    int CODE_11 = 11;
    int CODE_12 = 12;

    /**
     * TYPE values reuse 0 to 5, so they equal BACKGROUND, FOREGROUND and CODE_2 to CODE_5 by
     * value.
     */
    int TYPE_0 = 0;
    int TYPE_1 = 1;
    int TYPE_2 = 2;
    int TYPE_3 = 3;
    int TYPE_4 = 4;
    int TYPE_5 = 5;


    /**
     * Codes resume at 13, so codes 0 to 15 each stay distinct.
     */
    int CODE_13 = 13;
    int CODE_14 = 14;
    int CODE_15 = 15;

}
