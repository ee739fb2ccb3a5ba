package com.renvovel.core.stats

object ConnStats {
  /** Форматирует скорость в удобный вид: "1.2 КБ/с" */
  fun humanSpeed(bytesPerSec: Long): String {
    // Negative input is shown as zero.
    val v = bytesPerSec.coerceAtLeast(0)
    return when {
      // Units are decimal (1_000 steps), not 1_024.
      v >= 1_000_000_000 -> "${round1(v, 1_000_000_000)} ГБ/с"
      v >= 1_000_000     -> "${round1(v, 1_000_000)} МБ/с"
      v >= 1_000         -> "${round1(v, 1_000)} КБ/с"
      else               -> "$v Б/с"
    }
  }
  /** Форматирует объём в удобный вид: "5.4 МБ" */
  fun humanBytes(bytes: Long): String {
    val v = bytes.coerceAtLeast(0)
    return when {
      v >= 1_000_000_000 -> "${round1(v, 1_000_000_000)} ГБ"
      v >= 1_000_000     -> "${round1(v, 1_000_000)} МБ"
      v >= 1_000         -> "${round1(v, 1_000)} КБ"
      else               -> "$v Б"
    }
  }
  /** Текстовая метка качества канала по пингу: "отличное" | "хорошее" | "среднее" | "слабое" | "нет отклика" */
  fun quality(latencyMs: Long): String = when {
    // Negative latency means no reply. The thresholds must match qualityBars.
    latencyMs < 0     -> "нет отклика"
    latencyMs < 120   -> "отличное"
    latencyMs < 250   -> "хорошее"
    latencyMs < 500   -> "среднее"
    else              -> "слабое"
  }
  private fun round1(value: Long, unit: Long): String {
    // Truncates rather than rounds: 1_999 bytes with unit 1_000 gives x10 = 19, shown as "1.9".
    val x10 = (value * 10L / unit)
    val whole = x10 / 10
    val frac = x10 % 10
    return "$whole.$frac"
  }
  /** Число делений "0..4" для рейтинга сигнала (по пингу) */
  fun qualityBars(latencyMs: Long): Int = when {
    // Same cut-offs as quality(), so label and bar count agree.
    latencyMs < 0 -> 0
    latencyMs < 120 -> 4
    latencyMs < 250 -> 3
    latencyMs < 500 -> 2
    else -> 1
  }
}
