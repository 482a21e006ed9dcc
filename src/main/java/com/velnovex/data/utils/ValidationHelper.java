/*
 * Static string checks: null-or-empty tests and a whole-string email format match against
 * precompiled regular expressions.
 */
package com.velnovex.data.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationHelper {
    /**
     * True only for a non-null string of length one or more; whitespace such as " " counts as
     * non-empty.
     */
    public static boolean isNonEmptyString(String subject) {
        if (subject == null) {
            return false;
        } else {
            return !subject.equalsIgnoreCase("");
        }
    }
    public static boolean isEmptyString(String subject) {
        if (subject == null) {
            return true;
        } else {
            if (subject.equalsIgnoreCase("")) {
                return true;
            }
        }
        return false;
    }
    public static boolean isValidEmailAddress(String email) {
        if(isEmptyString(email)) {
            return false;
        }
        Matcher matcher = EMAIL.matcher(email);
        return matcher.matches();
    }

    private static final Pattern PASSWORD_SYMBOLS = Pattern.compile("[0-9a-zA-Z!@#$%^&*-_;:,.?]");
    private static final Pattern PASSWORD_NUMBER = Pattern.compile("\\d+");
    private static final Pattern PASSWORD_CAPETAL = Pattern.compile("[A-Z]+");
    private static final Pattern PASSWORD_HMALL = Pattern.compile("[a-z]+");
    private static final Pattern PASSWORD_LENGTH = Pattern.compile("^.{8,32}$");
    private static final Pattern PASSWORD_SPACE = Pattern.compile("[~`!@#$%^&*()-_=+\\[{\\]}\\|;:'\",<.>/?]");

    private static final Pattern PASSWORD_CHAR_CAPETAL = Pattern.compile("[A-Z]");
    private static final Pattern PASSWORD_CHAR_HMALL = Pattern.compile("[a-z]");
    private static final Pattern PASSWORD_CHAR_NUMBER = Pattern.compile("\\d");
    private static final Pattern PASSWORD_CHAR_SPECIAL = Pattern.compile("[^a-zA-Z0-9 ]");




    private static final Pattern EMAIL = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+[.][A-Za-z]{2,6}");
    private static final Pattern MOBILE =  Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?!.*\\s)[0-9a-zA-Z!@#$%^&*-_;:,.?]{8,32}$");
    private static final Pattern ALPHANUMSPACE =  Pattern.compile("^[0-9a-zA-Z ]+$");

}
