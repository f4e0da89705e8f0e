package com.solnetro.utils;

/**
 * Rounds by scaling with 10^decimalPlace and truncating through a long. Scaled values beyond the
 * long range saturate at Long.MAX_VALUE.
 */
public class DoubleFormatter
{

   private final long multiplier;
   private final RoundingMethod roundingMethod;

    /**
     * Constructor
     *
     * @param decimalPlace  The number of decimal places required for the output
     * @param roundingMethod The rounding method to apply
     *
     * To create an instance call
     *          new DoubleFormatter(3).formatDouble(3.1423)
     */
   public DoubleFormatter(int decimalPlace, RoundingMethod roundingMethod)
   {
       this.roundingMethod = roundingMethod;
       // For example, 3 places gives 1000, so 3.1423 becomes 3142.3, truncates to 3142 and returns
       // 3.142.
       multiplier = (long) Math.pow(10, decimalPlace);
   }

   public DoubleFormatter(int decimalPlace)
   {
       this(decimalPlace, RoundingMethod.HALF_UP);
   }

    /**
     * Rounds the double value using the configured rounding method. With HALF_UP:
     *
     *    if(rounding remaining <0.5) {
     *       round down
     *    } else {
     *       round up
     *    }
     *
     * FLOOR always rounds down, CEILING rounds up whenever there is a remainder.
     * Negative values are rounded by magnitude.
     *
     * @param value - double to round off
     * @return  Double - the rounded double value
     */
   public Double formatDouble(Double value)
   {

       // A null value throws on unboxing. Rounding the magnitude keeps results symmetric: -2.5 at
       // 0 places gives -3 under HALF_UP.
       if (value < 0.0) {
           return -formatDouble(-value);
       }

       final double newValue = (value * multiplier);
       final long longValue = (long) newValue;
       final double remaining = newValue - longValue;

       if(roundingMethod == RoundingMethod.HALF_UP) {
           if (remaining < 0.5) {
               return ((double) longValue / (double) multiplier);
           } else {
               return ((longValue + 1.0) / multiplier);
           }
       } else if (roundingMethod == RoundingMethod.FLOOR) {
           return (longValue / (double) multiplier);
       } else {
           if(remaining > 0) {
               return ((longValue + 1.0) / multiplier);
           } else {
               return (longValue / (double) multiplier);
           }
       }
   }

    public enum RoundingMethod {
        HALF_UP,
        CEILING,
        FLOOR
    }

}
