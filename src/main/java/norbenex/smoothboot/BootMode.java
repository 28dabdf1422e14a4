/*
 * Boot modes that a config can name; the tests show the pre-warm list growing from LOW through to
 * AGGRESSIVE.
 */
package norbenex.smoothboot;

public enum BootMode {
    LOW,
    MEDIUM,
    NORMAL,
    AGGRESSIVE
}
