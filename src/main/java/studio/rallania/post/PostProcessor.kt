package studio.rallania.post

import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.ColorBuffersFilter
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.RenderTarget
import org.openrndr.filter.blend.add
import org.openrndr.filter.blend.multiply
import org.openrndr.filter.color.delinearize
import org.openrndr.filter.color.tonemapUncharted2
import org.openrndr.filter.screenspace.CocBlur
import org.openrndr.filter.screenspace.HexDof
import org.openrndr.filter.screenspace.OcclusionBlur
import org.openrndr.filter.screenspace.PositionToCoc
import org.openrndr.filter.screenspace.Ssao
import org.openrndr.filter.screenspace.Sslr
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.scale
import org.openrndr.math.transforms.translate

/**
 * Blurs colour along the velocity attachment where the motion is longer than threshold pixels;
 * time seeds the sampling jitter.
 */
private class MotionBlur : ColorBuffersFilter("motionBlur") {
    var threshold = 0.0
    var time = 0.0
    override val settings get() = mapOf("threshold" to threshold, "time" to time)
}

/**
 * The gbuffer pipeline of sketches 011-015: occlusion, reflections, depth of field from the
 * camera's focus settings and exposure, tonemapping; plus a motion pass when applyMove is set.
 * Attachments are read by name: albedo, position, normal (and velocity for the motion pass).
 */
class PostProcessor(val width: Int, val height: Int) {
    var projection = Matrix44.IDENTITY
    var aperture = 0.0
    var focalLength = 50.0
    var focalPlane = 100.0
    var exposure = 1.0
    var applyMove = false
    var moveThreshold = 0.0

    private val ssao = Ssao()
    private val occlusionBlur = OcclusionBlur()
    private val sslr = Sslr()
    private val positionToCoc = PositionToCoc()
    private val cocBlur = CocBlur()
    private val hexDof = HexDof()
    private val motionBlur = MotionBlur()

    private val occlusion = ColorBuffer.create(width / 2, height / 2)
    private val lit = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT16)
    private val reflection = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT16)
    private val coc = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT32)
    private val cocBlurred = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT16)
    private val dof = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT32)
    private val moved = ColorBuffer.create(width, height, ColorFormat.RGBa, ColorType.FLOAT32)

    fun apply(gbuffer: RenderTarget, result: ColorBuffer, time: Double = 0.0) {
        val albedo = gbuffer.colorBuffer("albedo")
        val position = gbuffer.colorBuffer("position")
        val normal = gbuffer.colorBuffer("normal")
        ssao.colors = gbuffer.colorBufferIndex("albedo")
        ssao.positions = gbuffer.colorBufferIndex("position")
        ssao.normals = gbuffer.colorBufferIndex("normal")
        sslr.colors = ssao.colors
        sslr.positions = ssao.positions
        sslr.normals = ssao.normals

        // occlusion at half size, blurred back to full size and multiplied into the albedo
        ssao.projection = projection
        ssao.radius = 8.0
        ssao.apply(gbuffer.colorBuffers.toTypedArray(), occlusion)
        occlusionBlur.apply(arrayOf(occlusion, position, normal), lit)
        multiply.apply(arrayOf(albedo, lit), lit)

        // reflections traced in pixel coordinates, added to the lit image
        sslr.projection = scale(width / 2.0, height / 2.0, 1.0) * translate(Vector3(1.0, 1.0, 0.0)) * projection
        sslr.apply(arrayOf(lit, position, normal), reflection)
        add.apply(arrayOf(lit, reflection), lit)

        // depth of field: circles of confusion from the focus settings, colour scaled by exposure
        positionToCoc.aperture = aperture
        positionToCoc.focalLength = focalLength
        positionToCoc.focalPlane = focalPlane
        positionToCoc.exposure = exposure
        positionToCoc.apply(arrayOf(lit, position), coc)
        cocBlur.window = 10
        cocBlur.sigma = 1.0
        cocBlur.apply(coc, cocBlurred)
        hexDof.apply(cocBlurred, dof)

        val graded = if (applyMove) {
            motionBlur.threshold = moveThreshold
            motionBlur.time = time
            motionBlur.apply(arrayOf(dof, gbuffer.colorBuffer("velocity")), moved)
            moved
        } else dof
        tonemapUncharted2.apply(graded, result)
        delinearize.apply(result, result)
    }
}
