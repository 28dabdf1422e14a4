/*
 * Parameterized checks of the pure rules: BurdenDetector's level detection and safe-mode
 * resolution, and ThreadTweak's priority choice, each fed plain values with no server.
 */
package norbenex.smoothboot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.logging.Logger;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class RulesTest {
    private final Logger log = Logger.getLogger("RulesTest");

    /**
     * The rows place the edges: 2 cores, 2048 memory or 81 plug-ins each give HEAVY_LOAD alone,
     * while LOW needs 5 cores, 4097 memory and at most 40 plug-ins; the rest is NORMAL.
     */
    @ParameterizedTest
    @CsvSource({"2, 8192, 10, HEAVY_LOAD", "8, 2048, 10, HEAVY_LOAD", "8, 8192, 81, HEAVY_LOAD",
            "5, 4097, 40, LOW", "4, 8192, 10, NORMAL", "8, 4096, 10, NORMAL", "8, 8192, 41, NORMAL",
            "3, 2049, 80, NORMAL"})
    void detectLevel(int cores, long maxMem, int plugins, BurdenLevel level) {
        assertEquals(level, new BurdenDetector(log).detectLevel(cores, maxMem, plugins));
    }

    /**
     * For example, AGGRESSIVE under HEAVY_LOAD drops to NORMAL on 4 cores but stays AGGRESSIVE on
     * 5, and MEDIUM is kept even on 1 core.
     */
    @ParameterizedTest
    @CsvSource({"AGGRESSIVE, 4, HEAVY_LOAD, NORMAL", "AGGRESSIVE, 2, HEAVY_LOAD, NORMAL",
            "AGGRESSIVE, 2, NORMAL, MEDIUM", "AGGRESSIVE, 5, HEAVY_LOAD, AGGRESSIVE",
            "NORMAL, 2, HEAVY_LOAD, LOW", "NORMAL, 3, HEAVY_LOAD, NORMAL", "NORMAL, 2, NORMAL, NORMAL",
            "MEDIUM, 1, HEAVY_LOAD, MEDIUM"})
    void resolveSafeMode(BootMode configured, int cores, BurdenLevel burden, BootMode resolved) {
        assertEquals(resolved, new BurdenDetector(log).resolveSafeMode(configured, cores, burden));
    }

    /**
     * AGGRESSIVE gives 10 at NORMAL burden but 6 at HEAVY_LOAD, the same as NORMAL mode there.
     */
    @ParameterizedTest
    @CsvSource({"AGGRESSIVE, NORMAL, 10", "AGGRESSIVE, HEAVY_LOAD, 6", "NORMAL, HEAVY_LOAD, 6",
            "MEDIUM, LOW, 5", "LOW, LOW, 4"})
    void calculatePriority(BootMode mode, BurdenLevel burden, int priority) {
        assertEquals(priority, new ThreadTweak(log).calculatePriority(mode, burden));
    }
}
