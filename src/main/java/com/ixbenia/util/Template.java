/*
 * Compiles a pattern once into an ordered array of literal and [name] parts, then render
 * concatenates the output of each part for a given variable map. For example "Hello [name]!"
 * becomes the text "Hello ", the variable name and the text "!". A variable missing from the map,
 * or mapped to null, renders as an empty string rather than failing. A '[' with no later ']' makes
 * the constructor throw IllegalArgumentException.
 */
package com.ixbenia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Template {

    /**
     * Parts in pattern order, filled once by the constructor and only read by render.
     */
    TemplatePart[] parts;

    /**
     * Neither VariablePart nor TextPart throws this; render turns it into a null result.
     */
    private static class TemplateException extends Exception {
    }

    private interface TemplatePart {
        public String render(Map vars) throws TemplateException;
    }

    private static class VariablePart implements TemplatePart {
        private final String variableName;

        private VariablePart(String variableName) {
            this.variableName = variableName;
        }
        public String render(Map vars) throws TemplateException {

            Object val = vars.get(variableName);

            if (val == null) {
                return "";
            } else {
                return val.toString();
            }
        }
    }

    private static class TextPart implements TemplatePart {

        private final String text;

        private TextPart(String text) {
            this.text = text;
        }

        public String render(Map vars) {
            return text;
        }
    }

    public Template(String pattern) {
        // Split the pattern into literal text and [variable] parts
        List<TemplatePart> tmp = new ArrayList<TemplatePart>();
        int i = 0;
        while (i < pattern.length()) {

            // Each pass adds one part: trailing text when no '[' remains, a variable when '[' sits
            // at i, or the literal text before the next '['.
            int macroStartIdx = pattern.indexOf('[', i);
            if (macroStartIdx == -1) {
                tmp.add(new TextPart(pattern.substring(i, pattern.length())));
                i = pattern.length();
            } else if (macroStartIdx == i) {
                // The name runs to the first ']' after the '[', so a nested '[' becomes part of
                // the name, while a ']' outside any brackets stays literal text.
                int macroEndIdx = pattern.indexOf(']', i);
                if (macroEndIdx < 0) {
                    throw new IllegalArgumentException("Bad macro");
                }
                tmp.add(new com.ixbenia.util.Template.VariablePart(pattern
                        .substring(i + 1, macroEndIdx)));
                i = macroEndIdx + 1;
            } else {
                // Setting i to the bracket makes the next pass take the macroStartIdx == i branch
                // for the variable.
                tmp.add(new TextPart(pattern.substring(i, macroStartIdx)));
                i = macroStartIdx;
            }
        }
        parts = new TemplatePart[tmp.size()];
        tmp.toArray(parts);
    }

    public String render(Map vars) {
        try {
            StringBuffer buf = new StringBuffer(50);
            for (int i = 0; i < parts.length; i++) {
                buf.append(parts[i].render(vars));
            }
            return buf.toString();
        } catch (TemplateException e) {
            return null;
        }
    }

}
