/*
 * Parses wm size and density output with two regexes, and turns sizes and font scales into numbers
 * and text.
 */
package com.noirdraco.pixelcomfort

import java.util.Locale

/** Reads what `wm size` and `wm density` print, and formats the font scale. */
object ScaleMath {

    data class Size(val width: Int, val height: Int)

    data class Density(val physical: Int, val override: Int?)

    private val SIZE = Regex("""(Physical|Override) size:\s*(\d+)x(\d+)""")
    private val DENSITY = Regex("""(Physical|Override) density:\s*(\d+)""")

    /** The size the display uses now: the override when one is set, else the physical one. */
    fun parseWmSize(out: String): Size? {
        /**
         * Results are keyed by label, so the Override entry wins: Physical 1080x2400 with Override
         * 720x1600 gives 720x1600. No match gives null.
         */
        val sizes = SIZE.findAll(out).associate { it.groupValues[1] to Size(it.groupValues[2].toInt(), it.groupValues[3].toInt()) }
        return sizes["Override"] ?: sizes["Physical"]
    }

    fun parseWmDensity(out: String): Density? {
        val densities = DENSITY.findAll(out).associate { it.groupValues[1] to it.groupValues[2].toInt() }
        // Gives null without a Physical line, even if an Override line is there; override is null
        // when absent.
        return densities["Physical"]?.let { Density(it, densities["Override"]) }
    }

    /**
     * dp = px × 160 / dpi, so 1080 px at 420 dpi gives about 411.4.
     */
    fun widthDp(size: Size, dpi: Int): Double = size.width * 160.0 / dpi

    /** Two decimals at most and one at least, with a dot whatever the locale: "1.15", "1.0". */
    fun formatFontScale(scale: Float): String =
        String.format(Locale.ROOT, "%.2f", scale).trimEnd('0').let { if (it.endsWith('.')) it + "0" else it }

    /**
     * Surrounding spaces are ignored; null or non-numeric text gives null.
     */
    fun parseFontScale(value: String?): Float? = value?.trim()?.toFloatOrNull()
}
