/*
 * Builds a music-synced demo: setup opens an audio stream through BASS and registers a run of
 * timed drawing tasks on a Scheduler, in the order they appear, with task lengths derived from a
 * 118 BPM tempo. Each frame, draw reads the stream's playback position in seconds and passes it to
 * scheduler.update, so the audio clock decides what is drawn. The arrow keys seek the audio, which
 * moves the visuals with it. Mouse clicks change scheduleOffset, a phase that the corner-text
 * tasks read on every frame.
 */
package studio.rallania

import java.io.File
import jouvieje.bass.Bass.BASS_ChannelBytes2Seconds
import jouvieje.bass.Bass.BASS_ChannelGetPosition
import jouvieje.bass.Bass.BASS_ChannelPlay
import jouvieje.bass.Bass.BASS_ChannelSeconds2Bytes
import jouvieje.bass.Bass.BASS_ChannelSetPosition
import jouvieje.bass.Bass.BASS_Init
import jouvieje.bass.Bass.BASS_StreamCreateFile
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.openrndr.KEY_ARROW_LEFT
import org.openrndr.KEY_ARROW_RIGHT
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.isolated
import org.openrndr.draw.renderTarget
import org.openrndr.draw.vertexFormat
import org.openrndr.filter.dither.ADither
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.shape.Rectangle
import org.openrndr.text.Writer
import studio.rallania.demosystem.Scheduler
import studio.rallania.screens.MapScene
import studio.rallania.screens.PseudoLidar
import studio.rallania.screens.loadMapScene
import studio.rallania.typography.linearGradient
import studio.rallania.typography.linearGradientGrid
import studio.rallania.typography.lineGrid
import studio.rallania.typography.starGrid

class Demo : Program() {
    private val scheduler = Scheduler()
    /**
     * Phase added to the cosine in the corner-text size formulas; each mouse click adds 10
     * radians, which jumps the box sizes to a different point of their cycle.
     */
    private var scheduleOffset = 0.0

    /**
     * Assigned in setup before any task that binds it is registered, and read by the
     * glitch-gradient task.
     */
    lateinit var gbuffer: RenderTarget
    val targetWidth = 1280
    val targetHeight = 720
    /**
     * BASS handle of the audio stream; it stays -1 until setup creates the stream, and every seek
     * and position query uses it.
     */
    private var channel = -1

    /**
     * Filled in setup from the scenes loaded out of output.json.
     */
    val maps = mutableListOf<MapScene>()

    override fun setup() {
        BASS_Init(-1, 44100, 0, null, null)
        val path = "./data/audio/paddock.wav"
        val stream = BASS_StreamCreateFile(false, path, 0, 0, 0x0004)
        channel = stream.asInt()

        val bpm = 118.0
        // At 118 BPM a beat lasts 60/118 ≈ 0.508 s, so a bar of 4 beats is ≈ 2.034 s and a pattern
        // of 16 beats is ≈ 8.136 s.
        val beatDuration = 60.0 / bpm
        val patternDuration = 16 * beatDuration
        val barDuration = 4 * beatDuration
        gbuffer = renderTarget(targetWidth, targetHeight, GBufferTarget)

        maps += loadMapScene(File("output.json"))

        keyboard.keyDown.listen(PrintKey)

        // -- left/right arrows seek through the track
        keyboard.keyDown.filter { it.key == KEY_ARROW_LEFT }.listen {
            // Position is in bytes, so the 16/3 s step is converted to bytes before it is
            // subtracted; clamping at 0 keeps a seek near the start from going negative.
            val currentOffset = BASS_ChannelGetPosition(channel, 0)
            val offset = BASS_ChannelSeconds2Bytes(channel, 16.0 / 3.0)
            BASS_ChannelSetPosition(channel, (currentOffset - offset).coerceAtLeast(0L), 0)
        }

        keyboard.keyDown.filter { it.key == KEY_ARROW_RIGHT }.listen {
            val currentOffset = BASS_ChannelGetPosition(channel, 0)
            val offset = BASS_ChannelSeconds2Bytes(channel, 16.0 / 3.0)
            BASS_ChannelSetPosition(channel, (currentOffset + offset).coerceAtLeast(0L), 0)
        }

        mouse.buttonDown.listen {
            scheduleOffset += 10.0
        }

        fun gradients() {
            // Grid cell counts step through 1 to 10 as time advances, for example time 3.7 gives 1
            // + 3 = 4; margin and gutter both swing between 0 and 40.
            scheduler.task(0.0) { context ->
                val sizeX = 1 + (1 * context.time % 10).toInt()
                val sizeY = 1 + (1 * context.time % 10).toInt()
                val gutter = 20.0 + cos(context.time) * 20.0
                val margin = 20 + sin(context.time) * 20.0
                linearGradientGrid(drawer, sizeX, sizeY, margin, gutter, ColorRGBa.PINK, ColorRGBa(1.0, 0.0, 0.0), Vector2(0.5, 0.5))
                drawer.strokeWeight = 1.0
                drawer.stroke = ColorRGBa.BLACK.opacify(0.2)
                lineGrid(drawer, sizeX, sizeY, margin, gutter, true)
            }
            scheduler.complete()
        }

        fun glitchGradients() {
            val dither = ADither()
            // Renders the gradient and stars off-screen, dithers the color buffer in place with
            // one level, then draws the result to the screen.
            scheduler.task(0.0) { context ->
                dither.levels = 1
                gbuffer.bind()
                linearGradient(drawer, ColorRGBa.PINK.shade(0.5 + 0.5 * cos(context.time * 0.1)), ColorRGBa.BLACK)
                drawer.strokeWeight = 8.0
                starGrid(drawer)
                gbuffer.unbind()

                dither.apply(gbuffer.colorBuffer(0), gbuffer.colorBuffer(0))
                drawer.image(gbuffer.colorBuffer(0))
            }
            scheduler.complete()
        }

        gradients()
        glitchGradients()

        // -- type out the title
        val font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)
        val text = "PADDOCK.EXE MEGAHIT"

        // Shows (time/8 × 19) characters of the title, for example 9 at time 4; the substring
        // length passes the text length once time goes above 8, so the task must end before that,
        // and patternDuration − 0.5 ≈ 7.64 s keeps it under.
        scheduler.task(patternDuration - 0.5) { context ->
            drawer.background(ColorRGBa.PINK)
            drawer.isolated {
                fill = ColorRGBa.BLACK
                stroke = null
                fontMap = font
                val writer = Writer(drawer)
                // Text box inset 100 px on each side of the window.
                writer.box = Rectangle(Vector2(100.0, 100.0), width - 200.0, height - 200.0)
                writer.text(text.substring(0, (context.time/8 * text.length).toInt()))
            }
        }
        scheduler.complete()

        // -- a half-second gap
        scheduler.delay(0.5)

        // -- draw some credits with the font
        val font2 = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)
        // Credits text, with a star grid whose second argument rises at 0.25 per second and holds
        // at 1 from time 4 onward.
        scheduler.task(patternDuration) { context ->
            drawer.background(ColorRGBa.PINK)
            drawer.isolated {
                fill = ColorRGBa.BLACK
                stroke = null
                fontMap = font2
                val writer = Writer(drawer)
                writer.box = Rectangle(Vector2(100.0, 100.0), width - 200.0, height - 200.0)
                writer.text("XXX  PADDOCK")
                writer.newLine()
                writer.text("XXX  THE _NEW_ SLOW OTTER DEMO")
                writer.newLine()
                writer.newLine()
                writer.text("XXX  MORGAN et al")
                writer.newLine()
                fill = null
                stroke = ColorRGBa.BLACK
                starGrid(drawer, 0.0, (context.time * 0.25).coerceAtMost(1.0))
            }
        }
        scheduler.complete()

        // -- corner text, four passes
        with(FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 12.0)) {
            val cornerLabels = listOf(
                    "CORNER TEXT #0",
                    "CORNER TEXT #1",
                    "CORNER TEXT #2",
                    "CORNER TEXT #3")

            fun cornerText() {
                // Each call adds one task of two bars (≈ 4.07 s), and the loop below calls it four
                // times.
                scheduler.task(barDuration * 2) { context ->
                    fun param(u: Double, v: Double, t: Double) = (1 + 20 * (1.0 + cos(u + 0.25 * t * v))).toInt()

                    // param yields 1 to 41, for example u=0 and t=0 give 1 + 20·2 = 41; size
                    // sweeps from 0 toward sizeCount and wraps, while twiddleFactor stays in [0,
                    // 1).
                    val sizeCount = param(scheduleOffset, 3.0, context.time)
                    val size = (context.time * sizeCount) % sizeCount
                    val twiddleCount = param(scheduleOffset, 4.0, context.time)
                    val twiddleFactor = (context.time * twiddleCount) % twiddleCount / twiddleCount

                    for (i in 0 until 4) {
                        drawer.isolated {
                            fill = ColorRGBa.BLACK
                            stroke = null
                            fontMap = this@with
                            // Shows a new label every 4 s and cycles through the four entries of
                            // cornerLabels.
                            val text = cornerLabels[(0.25 * context.time).toInt() % 4]
                            val writer = Writer(drawer)
                            // Box i is inset by i·size from the top-left, and its width and height
                            // shrink by i·size times a factor between 0 and 2 that follows
                            // twiddleFactor, so the four boxes drift apart.
                            val box = Rectangle(3.0 + i.toDouble() * size,
                                    25.0 + i.toDouble() * size,
                                    width.toDouble() - 3 - i.toDouble() * size * (1.0 + (cos(twiddleFactor * PI))),
                                    height.toDouble() - 25 - i.toDouble() * size * (1.0 + (sin(twiddleFactor * PI))))
                            writer.box = box
                            writer.text(text)
                            writer.newLine()
                            writer.text(text)
                            writer.newLine()
                            writer.text(text)
                            writer.newLine()
                            writer.text(text)
                            writer.newLine()
                            writer.text(text)
                        }
                    }
                }
                scheduler.complete()
            }

            for (i in 0 until 4) {
                cornerText()
            }
        }

        // -- camera and random mesh wobble task
        val cornerLabels = listOf(
                "CORNER TEXT #0",
                "CORNER TEXT #1",
                "CORNER TEXT #2",
                "CORNER TEXT #3")
        with (FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 12.0)) {
            val pseudoLidar = PseudoLidar()

            // Vertex layout with only a 3-component position, used for the 600-point random mesh.
            val rvf = vertexFormat {
                position(3)
            }
            val randomMesh = VertexBuffer.createDynamic(rvf, 600)

            val cameraPosition = CameraPosition()

            scheduler.task(patternDuration, body = MapGradientTask(this, cornerLabels, this@Demo))
            scheduler.complete()

            // Rewrites all 600 vertices with coordinates in [-1, 1), computed as (random − 0.5)·2;
            // randomMesh is the same buffer handed to PseudoLidarTask, so that task draws whatever
            // positions were last written here.
            scheduler.task(4 * beatDuration, 8) {
                randomMesh.put {
                    for (i in 0 until 600) {
                        write(Vector3(Math.random() - 0.5, Math.random() - 0.5, Math.random() - 0.5) * 2.0)
                    }
                }
            }

            // Runs for two patterns (≈ 16.27 s) and receives the camera, mesh, lidar, font map,
            // labels and Demo, along with the bar and beat durations.
            scheduler.task(2 * patternDuration, body = PseudoLidarTask(cameraPosition, randomMesh, pseudoLidar, this, cornerLabels, this@Demo, barDuration, beatDuration))
            scheduler.complete()

            scheduler.task(patternDuration, body = MapGridTask(this, cornerLabels, this@Demo))
            scheduler.complete()
        }

        // -- corner text with "CALIFORNIA"
        with(FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 12.0)) {
            val cornerLabels = listOf(
                    "CORNER TEXT #0",
                    "CORNER TEXT #1",
                    "CORNER TEXT #2",
                    "CORNER TEXT #3")

            fun cornerText() {
                scheduler.task(barDuration * 2) { context ->
                    fun param(u: Double, v: Double, t: Double) = 1 + 20 * (1.0 + cos(u + 0.25 * t * v)).toInt()

                    val sizeCount = param(scheduleOffset, 3.0, context.time)
                    val size = (context.time * sizeCount) % sizeCount
                    val twiddleCount = param(scheduleOffset, 4.0, context.time)
                    val twiddleFactor = (context.time * twiddleCount) % twiddleCount / twiddleCount

                    for (i in 0 until 4) {
                        drawer.isolated {
                            fill = ColorRGBa.BLACK
                            stroke = null
                            fontMap = this@with
                            val text = cornerLabels[(0.25 * context.time).toInt() % 4]
                            val writer = Writer(drawer)
                            val box = Rectangle(3.0 + i.toDouble() * size,
                                    25.0 + i.toDouble() * size,
                                    width.toDouble() - 3 - i.toDouble() * size * (1.0 + (cos(twiddleFactor * PI))),
                                    height.toDouble() - 25 - i.toDouble() * size * (1.0 + (sin(twiddleFactor * PI))))
                            writer.box = box

                            val c0 = ColorRGBa.WHITE
                            val c1 = ColorRGBa.RED

                            // Weights (1 + cos)/2 and (1 − cos)/2 add up to 1, so u = 0 gives pure
                            // white, u = 0.5 pure red, and values in between blend the two.
                            fun mixer(u: Double) = (c0 * (1.0 + cos(2 * PI * u)) + c1 * (1.0 - cos(2 * PI * u))) / 2.0
                            // Fill and stroke sample the blend at phases 0.1 apart, so the two
                            // colors differ slightly and both follow twiddleFactor.
                            fill = mixer(twiddleFactor + 0.1)
                            stroke = mixer(twiddleFactor + 0.2)
                            val caliText = "CALIFORNIA"
                            writer.text(caliText)

                        }
                    }
                }
                scheduler.complete()
            }

            for (i in 0 until 4) {
                cornerText()
            }
        }

        // Playback starts only after every task is registered; from then on draw takes its time
        // from this channel.
        BASS_ChannelPlay(channel, false)
    }

    override fun draw() {
        // Converts the byte position to seconds, so seeking or pausing the audio moves the
        // scheduler's time with it.
        val time = BASS_ChannelBytes2Seconds(channel, BASS_ChannelGetPosition(channel, 0))
        drawer.background(ColorRGBa.BLACK)
        // Running update inside isolated restores the drawer state that the tasks changed, so none
        // of it carries over into the next frame.
        drawer.isolated {
            scheduler.update(time)
        }
    }
}
