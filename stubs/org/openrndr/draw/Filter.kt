// Stand-in for OPENRNDR 0.3's filter base: applying a filter renders nothing and appends one line to the frame's draw log.
package org.openrndr.draw

abstract class Filter(private val name: String?) {
    /** The settings the project sets on the filter, shown as name=value at the end of its line. */
    protected open val settings: Map<String, Any> get() = emptyMap()

    protected fun applied(sources: List<Any>, target: Any) = Frame.add("filter ${name ?: javaClass.simpleName} ${sources.joinToString(", ")} -> $target" +
        settings.entries.joinToString("") { " ${it.key}=${fmtValue(it.value)}" })
}

open class ColorBufferFilter(name: String? = null) : Filter(name) {
    fun apply(source: ColorBuffer, target: ColorBuffer) = applied(listOf(source), target)
}

open class ColorBuffersFilter(name: String? = null) : Filter(name) {
    fun apply(source: Array<ColorBuffer>, target: ColorBuffer) = applied(source.toList(), target)
}

open class RenderTargetFilter(name: String? = null) : Filter(name) {
    fun apply(source: RenderTarget, target: RenderTarget) = applied(listOf(source), target)
}
