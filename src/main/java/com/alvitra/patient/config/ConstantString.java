/*
 * Shared string literals, implicitly public static final as interface fields.
 */
package com.alvitra.patient.config;

public interface ConstantString {
    String EMPTY = "";
    String FEE = "fee";
    String ENABLE = "enable";

    String GIFT__AMOUNT = "gift_amount";

}
