/*
 * Builds a render target with three half-float RGBA color attachments named albedo, position and
 * normal, plus a depth buffer.
 */
package studio.rallania

import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.RenderTargetBuilder

internal object GBufferTarget : (RenderTargetBuilder) -> Unit {
  override fun invoke(builder: RenderTargetBuilder) = builder.run {
      colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
      colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
      colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
      depthBuffer()
  }
}
