/*
 * Builder lambda that gives a render target a single default colour buffer.
 */
package studio.rallania

import org.openrndr.draw.RenderTargetBuilder

object ColorBufferTarget : ((RenderTargetBuilder) -> Unit) {
    override fun invoke(builder: RenderTargetBuilder) {
        builder.colorBuffer()
    }
}
