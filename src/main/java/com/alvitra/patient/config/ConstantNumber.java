/*
 * Named integer and long literals; as interface fields they are implicitly public, static and
 * final.
 */
package com.alvitra.patient.config;

public interface ConstantNumber {
    int ZERO = 0;
    int ONE_MINUS = -1;
    int ONE = 1;
    int THREE = 3;
    int FOUR = 4;
    int FIVE = 5;
    int SIXTEEN=16;
    int THIRTY = 30;

    long ZERO_LONG = 0;
}
