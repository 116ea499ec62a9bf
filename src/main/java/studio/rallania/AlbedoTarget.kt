/*
 * Builder lambda that gives a render target four half-float colour buffers, named albedo,
 * position, normal and velocity, plus a depth buffer.
 */
package studio.rallania

import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.RenderTargetBuilder

object AlbedoTarget : (RenderTargetBuilder) -> Unit {
    override fun invoke(builder: RenderTargetBuilder) {
        builder.colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
        builder.colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
        builder.colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
        // Velocity has only two channels, so it uses RG.
        builder.colorBuffer("velocity", ColorFormat.RG, ColorType.FLOAT16)
        builder.depthBuffer()
    }
}
