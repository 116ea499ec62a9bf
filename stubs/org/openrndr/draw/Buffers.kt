// Stand-in for OPENRNDR 0.3's GPU resources as plain memory: color buffers, render targets, vertex formats and buffers, buffer textures.
package org.openrndr.draw

import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.shape.Rectangle
import java.nio.ByteBuffer
import java.nio.ByteOrder

enum class ColorFormat(internal val components: Int) { RG(2), RGBa(4) }
enum class ColorType { UINT8, FLOAT16, FLOAT32 }
enum class MinifyingFilter { LINEAR, NEAREST }
enum class VertexElementType(internal val bytes: Int) { FLOAT32(4) }

private var created = 0
private fun bytes(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

class ColorBuffer internal constructor(val width: Int, val height: Int, private val name: String) {
    var filterMin = MinifyingFilter.LINEAR
    val bounds get() = Rectangle(Vector2.ZERO, width.toDouble(), height.toDouble())
    override fun toString() = name

    companion object {
        fun create(width: Int, height: Int, format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) =
            ColorBuffer(width, height, "cb${++created}")
    }
}

fun colorBuffer(width: Int, height: Int) = ColorBuffer.create(width, height)

/** Color buffers with optional names, in the order they were added. Lines drawn while bound start with "[rtN]". */
class RenderTarget internal constructor(val width: Int, val height: Int) {
    private val id = ++created
    private val attachments = mutableListOf<Pair<String?, ColorBuffer>>()
    val colorBuffers get() = attachments.map { it.second }

    internal fun attach(name: String?) {
        attachments += name to ColorBuffer(width, height, "rt$id.${name ?: attachments.size}")
    }
    fun colorBuffer(index: Int) = attachments[index].second
    fun colorBuffer(name: String) = colorBuffers[colorBufferIndex(name)]
    fun colorBufferIndex(name: String) = attachments.indexOfFirst { it.first == name }
        .also { require(it >= 0) { "$this has no color buffer named \"$name\" (it has ${attachments.map { a -> a.first }})" } }
    fun bind() = Frame.targets.addLast(this)
    fun unbind() {
        check(Frame.targets.lastOrNull() === this) { "$this is not the bound render target" }
        Frame.targets.removeLast()
    }
    override fun toString() = "rt$id"
}

class RenderTargetBuilder internal constructor(private val target: RenderTarget) {
    fun colorBuffer(name: String? = null, format: ColorFormat = ColorFormat.RGBa, type: ColorType = ColorType.UINT8) = target.attach(name)
    /** Depth and stencil are not kept: nothing is rendered. */
    fun depthBuffer() {}
    fun stencilBuffer() {}
}

fun renderTarget(width: Int, height: Int, builder: RenderTargetBuilder.() -> Unit) =
    RenderTarget(width, height).also { RenderTargetBuilder(it).builder() }

/** Vertex layout; [size] is the number of bytes of one vertex. */
class VertexFormat {
    var size = 0; private set
    fun position(dimensions: Int) = attribute("position", dimensions, VertexElementType.FLOAT32)
    fun normal(dimensions: Int) = attribute("normal", dimensions, VertexElementType.FLOAT32)
    fun color(dimensions: Int) = attribute("color", dimensions, VertexElementType.FLOAT32)
    fun attribute(name: String, count: Int, type: VertexElementType) {
        size += count * type.bytes
    }
}

fun vertexFormat(builder: VertexFormat.() -> Unit) = VertexFormat().apply(builder)

/** Writes 32-bit floats into a buffer; writing past its capacity throws. */
class BufferWriter internal constructor(private val buffer: ByteBuffer) {
    internal val position get() = buffer.position()
    fun rewind() { buffer.rewind() }
    fun write(vararg v: Vector3) = v.forEach { floats(it.x, it.y, it.z) }
    fun write(v: Vector2) = floats(v.x, v.y)
    fun write(v: Vector4) = floats(v.x, v.y, v.z, v.w)
    fun write(vararg v: Float) = floats(*v.map { it.toDouble() }.toDoubleArray())
    /** Column by column, as vertex attributes take a matrix. */
    fun write(m: Matrix44) = floats(*m.transposed.toDoubleArray())
    private fun floats(vararg values: Double) {
        check(buffer.remaining() >= values.size * 4) {
            "writing ${values.size * 4} bytes at byte ${buffer.position()} passes the buffer's capacity of ${buffer.capacity()} bytes"
        }
        values.forEach { buffer.putFloat(it.toFloat()) }
    }
}

class VertexBuffer private constructor(private val format: VertexFormat, val vertexCount: Int) {
    private val id = ++created
    private val storage by lazy { bytes(format.size * vertexCount) }
    /** A CPU-side copy: write through writer(), then upload() copies it into the buffer. */
    val shadow by lazy { Shadow() }

    inner class Shadow {
        private val copy = bytes(format.size * vertexCount)
        private val writer = BufferWriter(copy)
        fun writer() = writer
        fun upload() { storage.clear(); storage.put(copy.duplicate().clear()) }
    }

    /** Writes from the first vertex on; returns the number of vertices written. */
    fun put(writes: BufferWriter.() -> Unit): Int {
        storage.clear()
        return BufferWriter(storage).apply(writes).position / format.size
    }
    override fun toString() = "vb$id"

    companion object {
        fun createDynamic(format: VertexFormat, vertexCount: Int) = VertexBuffer(format, vertexCount)
    }
}

fun vertexBuffer(format: VertexFormat, vertexCount: Int) = VertexBuffer.createDynamic(format, vertexCount)

/** Elements of [format]'s component count, stored as 32-bit floats. */
class BufferTexture private constructor(private val elementCount: Int, private val format: ColorFormat, private val type: ColorType) {
    private val storage = bytes(elementCount * format.components * 4)
    /** Writes from the first element on; returns the number of elements written. */
    fun put(writes: BufferWriter.() -> Unit): Int {
        storage.clear()
        return BufferWriter(storage).apply(writes).position / (format.components * 4)
    }
    override fun toString() = "bufferTexture($elementCount $format $type)"

    companion object {
        fun create(elementCount: Int, format: ColorFormat, type: ColorType) = BufferTexture(elementCount, format, type)
    }
}
