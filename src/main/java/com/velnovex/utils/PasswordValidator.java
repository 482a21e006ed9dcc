/*
 * Tests whether a password string contains a digit.
 */
package com.velnovex.utils;

import java.util.regex.Pattern;

/*
 *  Simple password checks; only decimal digit detection is exposed.
 */
public class PasswordValidator {
  private final static Pattern UPPER_CASE = Pattern.compile("\\p{Lu}");
  private final static Pattern LOWER_CASE = Pattern.compile("\\p{Ll}");
  private final static Pattern DECIMAL_DIGIT = Pattern.compile("\\p{Nd}");

  /**
   * Matches any Unicode decimal digit anywhere in the string, so non-ASCII digits count as well as
   * 0 through 9.
   */
  public static boolean containsDigit(String password) {
    return DECIMAL_DIGIT.matcher(password).find();
  }
}
