// Stand-in for OPENRNDR 0.3's shade styles (kept as text, not compiled) and font maps (metrics from java.awt.Font, no glyph images).
package org.openrndr.draw

import java.awt.Font
import java.awt.font.FontRenderContext
import java.net.URI

private var shadeStyles = 0

class ShadeStyle {
    private val id = ++shadeStyles
    var vertexPreamble = ""
    var fragmentPreamble = ""
    var vertexTransform = ""
    var fragmentTransform = ""
    private val outputs = mutableMapOf<String, Int>()
    val parameters = mutableMapOf<String, Any>()
    fun output(name: String, index: Int) { outputs[name] = index }
    fun parameter(name: String, value: Any) { parameters[name] = value }

    /** One line: the set fields, with their whitespace collapsed. */
    override fun toString() = (listOf("vertexPreamble" to vertexPreamble, "fragmentPreamble" to fragmentPreamble,
        "vertexTransform" to vertexTransform, "fragmentTransform" to fragmentTransform)
        .filter { it.second.isNotBlank() }.map { "${it.first}=\"${it.second.trim()}\"" } +
        listOf("outputs" to outputs, "parameters" to parameters).filter { it.second.isNotEmpty() }.map { "${it.first}=${it.second}" })
        .joinToString(", ", "ShadeStyle#$id(", ")").replace(Regex("\\s+"), " ")
}

fun shadeStyle(builder: ShadeStyle.() -> Unit) = ShadeStyle().apply(builder)

class FontImageMap private constructor(private val font: Font) {
    private val context = FontRenderContext(null, true, true)
    private val metrics = font.getLineMetrics("Hg", context)
    /** The ascent above the baseline, in pixels. */
    val height = metrics.ascent.toDouble()
    internal val lineHeight = metrics.height.toDouble()
    internal fun textWidth(text: String) = font.getStringBounds(text, context).width

    companion object {
        init { System.setProperty("java.awt.headless", "true") }

        /** Reads the TrueType file at [url] (a missing file throws). */
        fun fromUrl(url: String, size: Double) = URI(url).toURL().openStream().use {
            FontImageMap(Font.createFont(Font.TRUETYPE_FONT, it).deriveFont(size.toFloat()))
        }
    }
}
