// Stand-in for OPENRNDR 0.3's Drawer: real style, transform and projection state; drawing calls only append to the frame's draw log.
package org.openrndr.draw

import org.openrndr.color.ColorRGBa
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.rotate
import org.openrndr.math.transforms.translate
import org.openrndr.shape.Composition
import org.openrndr.shape.LineSegment
import org.openrndr.shape.Rectangle
import org.openrndr.shape.ShapeContour
import java.util.Locale
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import org.openrndr.math.transforms.lookAt as lookAtMatrix
import org.openrndr.math.transforms.ortho as orthoMatrix
import org.openrndr.math.transforms.perspective as perspectiveMatrix

enum class DepthTestPass { ALWAYS, LESS_OR_EQUAL }
enum class BlendMode { OVER, REPLACE }
enum class LineCap { BUTT, ROUND }
enum class DrawPrimitive { TRIANGLES }

data class DrawStyle(
    var fill: ColorRGBa? = ColorRGBa.WHITE,
    var stroke: ColorRGBa? = ColorRGBa.BLACK,
    var strokeWeight: Double = 1.0,
    var fontMap: FontImageMap? = null,
    var shadeStyle: ShadeStyle? = null,
    var depthWrite: Boolean = false,
    var depthTestPass: DepthTestPass = DepthTestPass.ALWAYS,
    var lineCap: LineCap = LineCap.BUTT,
    var blendMode: BlendMode = BlendMode.OVER,
)

/** The current frame's draw log and the stack of bound render targets (lines drawn into a target start with its name). */
internal object Frame {
    var log = mutableListOf<String>(); private set
    val targets = ArrayDeque<RenderTarget>()
    fun begin() { log = mutableListOf(); targets.clear() }
    fun add(line: String) { log += (targets.lastOrNull()?.let { "[$it] " } ?: "") + line }
}

private fun fmt(d: Double) = "%.3f".format(Locale.ROOT, d).trimEnd('0').trimEnd('.').let { if (it == "-0") "0" else it }
private fun fmt(v: Vector2) = "(${fmt(v.x)},${fmt(v.y)})"
private fun fmt(r: Rectangle) = "${fmt(r.corner)} ${fmt(r.width)}x${fmt(r.height)}"
private fun fmt(c: ColorRGBa) = "rgba(${fmt(c.r)},${fmt(c.g)},${fmt(c.b)},${fmt(c.alpha)})"
/** The 16 numbers, column by column. */
private fun fmt(m: Matrix44) = m.transposed.toDoubleArray().joinToString(",", "[", "]") { fmt(it) }
/** A setting or parameter value as the log shows it ("none" for null). */
internal fun fmtValue(value: Any?): String = when (value) {
    null -> "none"
    is Double -> fmt(value)
    is Vector2 -> fmt(value)
    is ColorRGBa -> fmt(value)
    is Matrix44 -> fmt(value)
    else -> "$value"
}

private class StyleField<T>(val field: KMutableProperty1<DrawStyle, T>) {
    operator fun getValue(drawer: Drawer, p: KProperty<*>) = field.get(drawer.drawStyle)
    operator fun setValue(drawer: Drawer, p: KProperty<*>, value: T) = field.set(drawer.drawStyle, value)
}

class Drawer {
    var width = 0; private set
    var height = 0; private set
    val bounds get() = Rectangle(Vector2.ZERO, width.toDouble(), height.toDouble())
    var drawStyle = DrawStyle(); private set
    var fill by StyleField(DrawStyle::fill)
    var stroke by StyleField(DrawStyle::stroke)
    var strokeWeight by StyleField(DrawStyle::strokeWeight)
    var fontMap by StyleField(DrawStyle::fontMap)
    var shadeStyle by StyleField(DrawStyle::shadeStyle)
    var depthWrite by StyleField(DrawStyle::depthWrite)
    var depthTestPass by StyleField(DrawStyle::depthTestPass)
    var lineCap by StyleField(DrawStyle::lineCap)
    private var model = Matrix44.IDENTITY
    var view = Matrix44.IDENTITY
    var projection = Matrix44.IDENTITY
    private val styles = ArrayDeque<DrawStyle>()
    private val views = ArrayDeque<Pair<Matrix44, Matrix44>>()
    private val transforms = ArrayDeque<Triple<Matrix44, Matrix44, Matrix44>>()
    private var frameStart = listOf(model, view, projection)

    /** The state at the start of every frame: default style, identity model and view, ortho projection. */
    internal fun reset(width: Int, height: Int) {
        size(width, height)
        drawStyle = DrawStyle()
        model = Matrix44.IDENTITY
        view = Matrix44.IDENTITY
        ortho()
        frameStart = listOf(model, view, projection)
        styles.clear(); views.clear(); transforms.clear()
    }

    fun size(width: Int, height: Int) { this.width = width; this.height = height }
    fun ortho() { projection = orthoMatrix(0.0, width.toDouble(), height.toDouble(), 0.0, -1.0, 1.0) }
    fun perspective(fovY: Double, aspectRatio: Double, zNear: Double, zFar: Double) { projection = perspectiveMatrix(fovY, aspectRatio, zNear, zFar) }
    /**
     * The up direction is always Vector3.UNIT_Y in this stub, while OPENRNDR's lookAt takes it as
     * a third argument that defaults to UNIT_Y, so a call that passes its own up vector does not
     * compile here.
     */
    fun lookAt(from: Vector3, to: Vector3) { view = lookAtMatrix(from, to, Vector3.UNIT_Y) }

    fun translate(x: Double, y: Double, z: Double = 0.0) { model *= Matrix44.translate(x, y, z) }
    fun translate(t: Vector2) = translate(t.x, t.y)
    fun rotate(degrees: Double) = rotate(Vector3.UNIT_Z, degrees)
    fun rotate(axis: Vector3, degrees: Double) { model *= Matrix44.rotate(axis, degrees) }

    fun pushStyle() = styles.addLast(drawStyle.copy())
    fun popStyle() { drawStyle = styles.removeLast() }
    /** Saves view and model (translate/rotate act on the model). */
    fun pushView() = views.addLast(view to model)
    fun popView() { views.removeLast().let { view = it.first; model = it.second } }
    /** Saves model, view and projection. */
    fun pushTransforms() = transforms.addLast(Triple(model, view, projection))
    fun popTransforms() { transforms.removeLast().let { model = it.first; view = it.second; projection = it.third } }

    fun withTarget(target: RenderTarget, function: Drawer.() -> Unit) {
        target.bind()
        try { function() } finally { target.unbind() }
    }

    /**
     * Logs a drawing call: shapes and text add the fill and stroke, a set shade style adds its parameters, and each of
     * model, view and projection that differs from its value at the start of the frame is added last.
     */
    private fun draw(line: String, shape: Boolean = false) = Frame.add(line +
        (if (shape) " fill=${fmtValue(fill)} stroke=${fmtValue(stroke)}" else "") +
        (shadeStyle?.parameters?.entries?.joinToString(" ", " shadeStyle[", "]") { "${it.key}=${fmtValue(it.value)}" } ?: "") +
        listOf("model" to model, "view" to view, "projection" to projection)
            .filterIndexed { i, (_, m) -> m != frameStart[i] }.joinToString("") { (name, m) -> " $name=${fmt(m)}" })

    fun background(color: ColorRGBa) = Frame.add("background ${fmt(color)}")
    fun circle(center: Vector2, radius: Double) = draw("circle ${fmt(center)} r=${fmt(radius)}", shape = true)
    fun circles(centers: List<Vector2>, radius: Double) =
        draw("circles ${centers.size} r=${fmt(radius)} at ${centers.joinToString(" ") { fmt(it) }}", shape = true)
    fun rectangle(x: Double, y: Double, width: Double, height: Double) = draw("rectangle ${fmt(Rectangle(Vector2(x, y), width, height))}", shape = true)
    fun contour(contour: ShapeContour) = draw("contour $contour", shape = true)
    fun contours(contours: List<ShapeContour>) = draw("contours ${contours.size}: ${contours.joinToString(" | ")}", shape = true)
    fun lineSegment(segment: LineSegment) = lineSegment(segment.start, segment.end)
    fun lineSegment(start: Vector2, end: Vector2) = draw("lineSegment ${fmt(start)}-${fmt(end)}", shape = true)
    fun lineSegments(points: List<Vector2>) =
        draw("lineSegments ${points.size / 2}: ${points.chunked(2).joinToString(" ") { it.joinToString("-") { p -> fmt(p) } }}", shape = true)
    fun composition(composition: Composition) = draw("composition ${composition.findShapes().size} shapes")
    fun text(text: String, x: Double, y: Double) = draw("text \"$text\" at ${fmt(Vector2(x, y))}", shape = true)
    fun image(colorBuffer: ColorBuffer) = image(colorBuffer, 0.0, 0.0)
    fun image(colorBuffer: ColorBuffer, x: Double, y: Double) = draw("image $colorBuffer at ${fmt(Vector2(x, y))}")
    fun image(colorBuffer: ColorBuffer, source: Rectangle, target: Rectangle) = draw("image $colorBuffer ${fmt(source)} -> ${fmt(target)}")
    fun vertexBuffer(buffer: VertexBuffer, primitive: DrawPrimitive, offset: Int = 0, vertexCount: Int = buffer.vertexCount) =
        draw("vertexBuffer $primitive $offset..${offset + vertexCount} $buffer")
    fun vertexBufferInstances(buffers: List<VertexBuffer>, instanceAttributes: List<VertexBuffer>, primitive: DrawPrimitive, instanceCount: Int,
                              offset: Int = 0, vertexCount: Int = buffers.first().vertexCount) =
        draw("vertexBufferInstances $primitive $offset..${offset + vertexCount} x$instanceCount ${buffers + instanceAttributes}")
}

/** Runs [function] and then restores the drawer's style, model, view and projection. */
fun Drawer.isolated(function: Drawer.() -> Unit) {
    pushStyle(); pushTransforms()
    try { function() } finally { popTransforms(); popStyle() }
}

fun Drawer.isolatedWithTarget(target: RenderTarget, function: Drawer.() -> Unit) = isolated { withTarget(target, function) }
