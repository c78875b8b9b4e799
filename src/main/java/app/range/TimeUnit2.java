/*
 * Time units declared from MINUTE to YEAR in increasing length, so ordinal and compareTo follow
 * size.
 */
package app.range;

public enum TimeUnit2 {
    MINUTE,
    HOUR,
    DAY,
    WEEK,
    MONTH,
    YEAR
}
