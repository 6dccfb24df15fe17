/*
 * Holds one target's values as padded text columns, filled in by EDopeWriter.
 */
package com.pribeza.ballisticsarc;

public class CompTarget {
    String name;
    String distance;
    String elevation;
    String windage;
    String windage2;
}
