/*
 * Declares an enum with no constants, so no Level value can exist.
 */
package com.brarilor.mobile.mathforkids.dao;

public enum Level {
    ;
}
