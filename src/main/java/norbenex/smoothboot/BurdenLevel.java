/*
 * Load levels that BurdenDetector assigns from core count, memory and plug-in count; RulesTest
 * pins the thresholds.
 */
package norbenex.smoothboot;

public enum BurdenLevel {
    LOW,
    NORMAL,
    HEAVY_LOAD
}
