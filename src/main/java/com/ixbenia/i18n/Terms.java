/*
 * Translates keys from the Term resource bundle and expands %name% references in the translated
 * text, using the terms loaded by init. Until init runs, the term map is empty, so every reference
 * is reported as not found and left in place. A lookup returns the key itself when the bundle name
 * or key is null, or when the bundle or key is missing.
 */
package com.ixbenia.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *
 * Utility class that encapsulates the mapping from keys in the Term.properties
 * bundle, and translate functionality.
 */
public class Terms {
    private static Map termMap = new HashMap();
    private static Map cache = new HashMap();
    private static boolean cacheEnabled = false;
    
    private final static String BUNDLE_NAME = "Term";
    private final static String TERM_DELIMITER = "%";
    private final static String ESCAPE_PREFIX = "/";

    public static void init() {
        loadTerms();
    }
    
    private static void loadTerms() {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
        Enumeration en = bundle.getKeys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            String value = bundle.getString(key);
            termMap.put(key, value);
        }
    }
    
    public static String translate(String key) {
        return lookup(BUNDLE_NAME, key);
    }
    
    private static String substituteTerms(String value) {
        int mark1 = value.indexOf(TERM_DELIMITER, 0);
        while (mark1 != -1) {
            int mark2 = value.indexOf(TERM_DELIMITER, mark1+1);             
            if (mark2 != -1) {
                // A delimiter preceded by '/' is skipped as a start, scanning moves on to the next
                // delimiter, and the '/' stays in the text; for example, "a /%x% b" comes back
                // unchanged.
                if (mark1 - 1 >= 0) {
                    String d = value.substring(mark1-1, mark1);
                    if (d.equals(ESCAPE_PREFIX)) { //escaped separator-- don't take this as a term start
                        mark1 = value.indexOf(TERM_DELIMITER, mark1+1);
                        continue;
                    }
                }

                String termKey = value.substring(mark1+1, mark2);
                String termValue = (String)termMap.get(termKey);
                int next = mark2 + 1;
                // an unknown term is reported and left in place
                if ( termValue != null ) {                    
                    String replaceWhat = value.substring(mark1, mark2+1);
                    // String.replace swaps every occurrence of this exact %name% reference, not
                    // only the first one.
                    value = value.replace(replaceWhat, termValue);
                    // Scanning resumes right after the inserted value, so terms inside it are not
                    // expanded again. For termMap {app=Viewer}, "Open %app%" gives mark1 5, next
                    // 11 and the result "Open Viewer".
                    next = mark1 + termValue.length();
                } else {
                    System.out.println( "Term with name [" + termKey + "] is not found in terms list" );
                }
                // Scanning resumes after the substituted value, or after mark2 if nothing was
                // substituted.
                mark1 = value.indexOf(TERM_DELIMITER, next);
            } else {
                return value; //there aren't any complete terms left in it.
            }
        }
        return value;
    }
    
    public static String lookup(String bundleName, String key) {  
        if (bundleName == null || key == null) {
            return key;
        }
        
        if (cacheEnabled) {
            Object role = cache.get(key);
            if (role!=null) return (String)role;
        }

        try {
            ResourceBundle messages = ResourceBundle.getBundle(bundleName);
            String value = messages.getString(key);
            // Only a value read from the bundle is expanded; a key returned as a fallback is not.
            value = substituteTerms(value);
            
            if (cacheEnabled) {
                cache.put(key, value);
            }
            return value;
        }
        catch (MissingResourceException mre) {
            return key;
        }
    }
}
