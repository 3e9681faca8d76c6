/*
 * Holds the named integer constants two and twenty for shared use.
 */
package com.pelmevex.pay.constant;

public class DigitConstant {

    public static final int TWO = 2;
    public static final int TWENTY = 20;
}
