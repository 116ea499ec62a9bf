/*
 * Builder lambda that gives a render target one default colour buffer and a depth buffer.
 */
package studio.rallania

import org.openrndr.draw.RenderTargetBuilder

object ColorAndDepthTarget : ((RenderTargetBuilder) -> Unit) {
    override fun invoke(builder: RenderTargetBuilder) {
        builder.colorBuffer()
        builder.depthBuffer()
    }
}
