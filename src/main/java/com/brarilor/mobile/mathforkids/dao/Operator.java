/*
 * Arithmetic operators picked from a text token, each with an internal token and a display symbol
 * that toString returns. apply computes an integer result. PERCENT_MULTIPLICATION takes x2 percent
 * of x1. PERCENT_ADDITION raises or lowers x1 by x2 percent, depending on a positive flag that
 * parseOperator sets at random. Each enum constant exists once, so that flag is shared by every
 * user of PERCENT_ADDITION.
 */
package com.brarilor.mobile.mathforkids.dao;

import java.util.Random;

public enum Operator {
    ADDITION ("+", "+") {
        @Override
        public int apply(int x1, int x2) {
            return x1 + x2;
        }
    },
    SUBTRACTION ("-", "−") {
        @Override
        public int apply(int x1, int x2) {
            return x1 - x2;
        }
    },
    MULTIPLICATION ("*", "×") {
        @Override
        public int apply(int x1, int x2) {
            return x1 * x2;
        }
    },
    DIVISION ("/", "÷") {
        @Override
        public int apply(int x1, int x2) {
            // Integer division truncates toward zero, so apply(7, 2) is 3. An x2 of 0 throws
            // ArithmeticException.
            return x1 / x2;
        }
    },
    PERCENT_MULTIPLICATION ("*%", "×") {
        @Override
        public int apply(int x1, int x2) {
            // Multiplies before dividing to keep precision: apply(250, 20) = 5000 / 100 = 50. Very
            // large products can overflow int.
            return x1 * x2 / 100;
        }
    },
    PERCENT_ADDITION ("+%", "+") {
        @Override
        public int apply(int x1, int x2) {
            // For example, apply(80, 25): when positive, 2000 / 100 + 80 = 100; when negative, 80
            // - 2000 / 100 = 60.
            return isPositive() ? x1 * x2 / 100 + x1 : x1 - x1 * x2 / 100;
        }

        @Override
        public String toString() {
            // Overrides the displayText "+" so the shown sign follows the current flag.
            return isPositive() ? "+" : "-";
        }
    };

    private final String text;
    private final String displayText;
    /**
     * Mutable state on the constant itself, kept between calls. Only PERCENT_ADDITION reads it.
     */
    private boolean positive = true;

    Operator(String text, String displayText) {
        this.text = text;
        this.displayText = displayText;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }

    public boolean isPositive() {
        return positive;
    }

    @Override
    public String toString() {
        return displayText;
    }

    /**
     * Compares the token against each constant's text in turn and returns null for an unknown
     * token. The Random is used only when the token is "+%".
     */
    public static Operator parseOperator(String text, Random random) {
        Operator operator = null;
        if (ADDITION.text.equals(text)) {
            operator = ADDITION;
        } else if (SUBTRACTION.text.equals(text)) {
            operator = SUBTRACTION;
        } else if (MULTIPLICATION.text.equals(text)) {
            operator= MULTIPLICATION;
        } else if (DIVISION.text.equals(text)) {
            operator= DIVISION;
        } else if (PERCENT_ADDITION.text.equals(text)) {
            // The sign is set before returning, so the following apply and toString use it. Each
            // later parse of "+%" draws a new sign and overwrites this one.
            PERCENT_ADDITION.setPositive(random.nextBoolean());
            operator= PERCENT_ADDITION;
        } else if (PERCENT_MULTIPLICATION.text.equals(text)) {
            operator= PERCENT_MULTIPLICATION;
        }
        return operator;
    }

    public static boolean isPercent(Operator operator) {
        return PERCENT_MULTIPLICATION == operator || PERCENT_ADDITION == operator;
    }

    public abstract int apply(int x1, int x2);
}
