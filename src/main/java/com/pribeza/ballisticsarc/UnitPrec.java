/*
 * Pairs a unit code with a base-ten precision exponent for the RazorUtil converters.
 */
package com.pribeza.ballisticsarc;

class UnitPrec {
  public int units;
  public int precision; 

  public UnitPrec(int units, int precision) {
      super();
      this.units = units;
      this.precision = precision;
  }
}
