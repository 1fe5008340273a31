/*
 * Deletes each line feed and turns every other whitespace character into one space, so "a\r\nb"
 * becomes "a b"; a null text throws.
 */
package com.dralevia.faxi.utils;

public class PreparingText {

    private static final String NEW_LINE_SYMBOL = "\n";

    public static String ReplaceNewLineSymbol(String text) {
        return text.replace(NEW_LINE_SYMBOL, "").replaceAll("\\s", " ");
    }
}
