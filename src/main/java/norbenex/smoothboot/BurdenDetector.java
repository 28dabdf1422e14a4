/*
 * Classifies the host's load from core count, heap size and plugin count, and steps a configured
 * boot mode down to a gentler one on small machines.
 */
package norbenex.smoothboot;

import java.util.logging.Logger;

public class BurdenDetector {
  private final Logger log;

  public BurdenDetector(Logger log) {
    this.log = log;
  }

  /**
   * 設定されたブートモードをシステムの負荷状況（コア数・負荷レベル）に応じて安全側へ解決します。
   */
  public BootMode resolveSafeMode(final BootMode configMode, final int cores, final BurdenLevel burden) {
    // Rules are checked in order, so AGGRESSIVE on a heavy load with 4 or fewer cores becomes
    // NORMAL before the 2-core rule is tried; e.g. 2 cores under heavy load yield NORMAL, not
    // MEDIUM.
    if (configMode == BootMode.AGGRESSIVE && burden == BurdenLevel.HEAVY_LOAD && cores <= 4) {
      log.warning("System restricted: Downgrading AGGRESSIVE to NORMAL (Heavy load on <= 4 cores)");
      return BootMode.NORMAL;
    }
    if (configMode == BootMode.AGGRESSIVE && cores <= 2) {
      log.warning("System restricted: Downgrading AGGRESSIVE to MEDIUM (Insufficient cores: " + cores + ")");
      return BootMode.MEDIUM;
    }
    if (configMode == BootMode.NORMAL && burden == BurdenLevel.HEAVY_LOAD && cores <= 2) {
      log.warning("System restricted: Downgrading NORMAL to LOW (Heavy load on 2 cores)");
      return BootMode.LOW;
    }
    return configMode;
  }

  public BurdenLevel detectLevel(final int cores, final long maxMem, final int pluginCount) {
    // Any one weak resource makes the load heavy, while LOW needs all three to be strong; e.g. 8
    // cores, 8192 MiB and 30 plugins give LOW, and 4 cores with 4096 MiB and 50 plugins fall
    // through to NORMAL.
    if (cores <= 2 || maxMem <= 2048 || pluginCount > 80)
      return BurdenLevel.HEAVY_LOAD;
    if (cores > 4 && maxMem > 4096 && pluginCount <= 40)
      return BurdenLevel.LOW;
    return BurdenLevel.NORMAL;
  }
}
