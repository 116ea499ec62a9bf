/*
 * Plays an audio track through BASS and drives a timeline of camera flights over an extruded city
 * map, using the track's playback position as the clock. setup() starts BASS, binds the arrow keys
 * to seeking, builds the timeline in schedule() and only then starts playback. draw() turns the
 * channel's byte position into seconds on every frame and passes that time to the Scheduler.
 * schedule() registers tasks one after another, each followed by complete(). Most tasks fly a
 * keyframed camera and call the shared drawScene, which fills a G-buffer, runs the PostProcessor
 * and draws the result inset by a margin.
 */
package studio.rallania

import java.io.File
import java.util.Random
import jouvieje.bass.Bass.*
import org.openrndr.KEY_ARROW_LEFT
import org.openrndr.KEY_ARROW_RIGHT
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolated
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.transforms.perspectiveDegrees
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.contour
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.camera.loadKeys
import studio.rallania.demosystem.Scheduler
import studio.rallania.post.PostProcessor
import studio.rallania.screens.MapScene
import studio.rallania.screens.loadMapScene
import studio.rallania.sketches.extrude
import studio.rallania.typography.cornerTexts
import kotlin.math.min

class Demo2 : Program() {
    private val scheduler = Scheduler()
    private var gbuffer : RenderTarget? = null
    /**
     * Size of the post-processing input and output buffers; the G-buffer itself takes the window's
     * width and height.
     */
    private val targetWidth = 1280
    private val targetHeight = 720
    /**
     * Holds -1 until setup() stores the stream handle; the key listeners and draw() all read
     * position through it.
     */
    private var channel = -1
    private val maps = mutableListOf<MapScene>()

    override fun setup() {
        // Device -1 picks the default output device, and 44100 is the output rate in Hz.
        BASS_Init(-1, 44100, 0, null, null)

        val path = "./data/audio/paddock.wav"
        val stream = BASS_StreamCreateFile(false, path, 0L, 0L, 4)
        channel = stream.asInt()
        keyboard.keyDown.filter { it.key == KEY_ARROW_LEFT }.listen {
            val currentOffset = BASS_ChannelGetPosition(channel, 0)
            // Arrow keys seek the audio by 16/3 seconds. The visuals follow because
            // draw() reads time from the channel position. Seeking back is clamped at byte 0.
            val offset = BASS_ChannelSeconds2Bytes(channel, 16.0 / 3.0)
            BASS_ChannelSetPosition(channel, Math.max(0L, currentOffset - offset), 0)
        }
        keyboard.keyDown.filter { it.key == KEY_ARROW_RIGHT }.listen {
            val currentOffset = BASS_ChannelGetPosition(channel, 0)
            val offset = BASS_ChannelSeconds2Bytes(channel, 16.0 / 3.0)
            BASS_ChannelSetPosition(channel, Math.max(0L, currentOffset + offset), 0)
        }
        // The timeline is built before playback starts, so the first draw() already finds tasks
        // for time zero.
        schedule()
        BASS_ChannelPlay(channel, false)
    }

    fun schedule() {
        val bpm = 118.0
        // At 118 BPM a beat lasts about 0.508 s, a bar about 2.03 s and a 16-beat pattern about
        // 8.14 s; every task length below is one of these multiples.
        val beatDuration = 60.0/bpm
        val patternDuration = 16 * beatDuration
        val barDuration = beatDuration * 4


        // The opening task only clears to pink, for two patterns, about 16.3 s.
        scheduler.task(2 * patternDuration) {
            drawer.background(ColorRGBa.PINK)
        }
        scheduler.complete()

        val postProcessor = PostProcessor(targetWidth, targetHeight)
        val result = colorBuffer(targetWidth, targetHeight)
        // The G-buffer holds four float attachments plus depth; velocity needs only two channels,
        // x and y. The shade style in drawScene addresses position, normal and velocity by their
        // indices here.
        val gbufferTarget = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("velocity", ColorFormat.RG, ColorType.FLOAT16)
            depthBuffer()
        }

        val map = loadMapScene(File("output.json"))

        // Starts as identity, so the first frame's velocities are measured against an identity
        // view, not a real previous camera.
        var previousViewMatrix = Matrix44.IDENTITY

        // Room for 600000 vertices; put returns how many were written, and drawScene draws exactly
        // that many.
        val randomMesh = vertexBuffer(vertexFormat { position(3) ;normal(3) }, 600000)
        val vertexCount = randomMesh.put {
            // Ground slab: the map bounds grown by 200 units on every side (width and height each
            // +400), traced as a closed rectangle back to its start and extruded 300 units.
            extrude(contour {
                moveTo(map.bounds.corner - Vector2(200.0, 200.0))
                lineTo(cursor + Vector2(map.bounds.width + 400.0, 0.0))
                lineTo(cursor + Vector2(0.0, map.bounds.height + 400.0))
                lineTo(cursor + Vector2(-(map.bounds.width + 400.0), 0.0))
                lineTo(cursor + Vector2(0.0, -(map.bounds.height + 400.0)))
            }, 300.0, this, false)
            // Fixed seed, so building heights, 5 to 55 units, come out the same on every run.
            val random = Random(303808909L)
            for(b in map.buildings) {
                extrude(ShapeContour.fromPoints(b, true), 5.0 + random.nextDouble() * 50.0, this, true)
            }
        }

        // Draws the scene from the given camera into the G-buffer, post-processes it into result,
        // then copies result to the screen with both rectangles shrunk by margin. The border that
        // remains shows the black that draw() cleared, e.g. margin 20 leaves a 20-pixel black
        // frame.
        fun drawScene(camera: FirstPersonCamera, margin: Double = 0.0) {
            drawer.isolatedWithTarget(gbufferTarget) {
                drawer.background(ColorRGBa.PINK)

                // Near and far planes are 0.1 and 1400; the camera's center values shift the
                // frustum, scaled by 0.1.
                drawer.projection = perspectiveDegrees(camera.fov, this.width * 1.0 / this.height, 0.1, 1400.0, camera.centerX * 0.1, camera.centerY * 0.1)
                drawer.view = camera.viewMatrix
                drawer.translate(-500.0, -500.0, 0.0)

                // The post pass is fed this frame's projection and lens settings on every call, so
                // it always matches the camera just drawn.
                postProcessor.projection = drawer.projection
                postProcessor.aperture = camera.aperture
                postProcessor.focalLength = camera.focalLength
                postProcessor.focalPlane = camera.focalPlane
                postProcessor.exposure = camera.exposure
                drawer.fill = ColorRGBa.WHITE.shade(0.25)
                drawer.depthWrite = true
                drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL
                // The style is rebuilt on each call so that it captures the previousViewMatrix of
                // the last call before that variable is overwritten below.
                drawer.shadeStyle = shadeStyle {
                    vertexPreamble = """
                    out vec4 previousView;
                    out vec4 previousClip;
                    out vec4 currentClip;
                """
                    fragmentPreamble = """
                    in vec4 previousView;
                    in vec4 previousClip;
                    in vec4 currentClip;
                """
                    // The same vertex is projected twice, once with last frame's view and once
                    // with the current one. The fragment stage compares the two clip positions.
                    vertexTransform = """
                    previousView = (p_previousViewMatrix * vec4( x_position, 1.0));
                    vec4 pclip = projectionMatrix * previousView;
                    //pclip.xyz /= pclip.w;
                    previousClip = pclip;
                    currentClip = projectionMatrix * viewMatrix * vec4(x_position, 1.0);

                """
                    // Velocity is the NDC difference scaled to pixels and damped by 0.05; a shift
                    // of 0.01 in x gives 0.01 * 1280 * 0.05 = 0.64. The last line dims by depth:
                    // up to 210 units away the divisor stays 1, and at 300 units it is 300/10 - 20
                    // = 10.
                    fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    o_velocity.xy = (currentClip/currentClip.w - previousClip/previousClip.w).xy*vec2(1280, 720)*0.05;
                    x_fill.rgb += (object.normal.z) * vec3(1.0, 1.05, 1.1) * (0.5+0.5*cos(object.position.x*0.01+0.01*object.position.y));
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);
                    """
                    output("position", gbufferTarget.colorBufferIndex("position"))
                    output("normal", gbufferTarget.colorBufferIndex("normal"))
                    output("velocity", gbufferTarget.colorBufferIndex("velocity"))
                    parameter("previousViewMatrix", previousViewMatrix)
                }
                // remembered for the velocity pass of the next frame
                previousViewMatrix = drawer.view

                drawer.vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES, 0, vertexCount)
            }
            postProcessor.apply(gbufferTarget, result)
            drawer.image(result, result.bounds.offsetEdges(-margin), drawer.bounds.offsetEdges(-margin))
        }
        val font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)

        val introCamera = FirstPersonCamera()
        val introKeyframer = CameraKeyframer()
        introKeyframer.keys.addAll(loadKeys(File("intro-03.json")))
        scheduler.task(barDuration*8.0) {
            // Multiplying by 118/60 turns the task's seconds into beats, so the keyframes are
            // sampled by beat.
            introCamera.fromFrame(introKeyframer.frame(it.time * (118.0 / 60.0)))
            drawScene(introCamera, 20.0)

            drawer.fill = ColorRGBa.PINK
            drawer.fontMap = font
            cornerTexts(drawer, listOf("SLOW BADGER", "SLOW BADGER", "SLOWBADGER", "SLOWBADGER"), 10.0)
        }
        scheduler.complete()

        val bomber02Camera = FirstPersonCamera()
        val bomber02Keyframer = CameraKeyframer()
        bomber02Keyframer.keys.addAll(loadKeys(File("bomber-02.json")))
        scheduler.task(barDuration*4.0) {
            // Aperture falls from 1 to 0 within every bar and then jumps back; at 1.0 s into a
            // 2.03 s bar it is about 0.51.
            bomber02Camera.fromFrame(bomber02Keyframer.frame(it.time * (118.0 / 60.0)).copy(aperture = 1.0 - (it.time % barDuration)/barDuration))
            drawScene(bomber02Camera, 0.0)
            drawer.fill = ColorRGBa.PINK
        }
        scheduler.complete()


        val bomber01Camera = FirstPersonCamera()
        val bomber01Keyframer = CameraKeyframer()
        bomber01Keyframer.keys.addAll(loadKeys(File("bomber-01.json")))
        scheduler.task(barDuration*4.0) {
            bomber01Camera.fromFrame(bomber01Keyframer.frame(it.time * (118.0 / 60.0)))
            drawScene(bomber01Camera, 0.0)
            drawer.fill = ColorRGBa.PINK
        }
        scheduler.complete()


        val streetScannerCamera = FirstPersonCamera()
        val streetScannerKeyframer = CameraKeyframer()
        streetScannerKeyframer.keys.addAll(loadKeys(File("street-scanner-01.json")))
        scheduler.task(barDuration*8.0) {
            // Sampling lags by two beats, so the task begins at keyframe time -2.
            streetScannerCamera.fromFrame(streetScannerKeyframer.frame(it.time * (118.0 / 60.0) - 2.0))
            drawScene(streetScannerCamera, 100.0)
        }
        scheduler.complete()


        val inspectorCamera = FirstPersonCamera()
        val inspectorKeyframer = CameraKeyframer()
        inspectorKeyframer.keys.addAll(loadKeys(File("inspector-02.json")))
        scheduler.task(barDuration*4.0) {
            inspectorCamera.fromFrame(inspectorKeyframer.frame(it.time * (118.0 / 60.0)))
            drawScene(inspectorCamera)
        }
        scheduler.complete()

        val diveCamera = FirstPersonCamera()
        val diveKeyframer = CameraKeyframer()
        diveKeyframer.keys.addAll(loadKeys(File("dive-01.json")))
        scheduler.task(barDuration*1.5) {
            diveCamera.fromFrame(diveKeyframer.frame(it.time * (118.0 / 60.0)))
            // The margin grows by 50 pixels per second, reaching about 150 by the end of the
            // roughly 3 s task.
            drawScene(diveCamera, it.time*50.0)
        }
        scheduler.complete()

        val anamorphicCamera = FirstPersonCamera()
        val anamorphicKeyframer = CameraKeyframer()
        anamorphicKeyframer.keys.addAll(loadKeys(File("anamorphic-01.json")))
        scheduler.task(barDuration*2.5) {
            anamorphicCamera.fromFrame(anamorphicKeyframer.frame(it.time * (118.0 / 60.0)))
            drawScene(anamorphicCamera)
        }
        scheduler.complete()

        val riseCamera = FirstPersonCamera()
        val riseKeyframer = CameraKeyframer()
        riseKeyframer.keys.addAll(loadKeys(File("rise-03.json")))
        scheduler.task(barDuration*2) {
            val frame = riseKeyframer.frame(it.time * (118.0 / 60.0))
            // The camera rises 10 units per second. Aperture stays at 1 for the first three
            // quarters, then falls to 0, and the margin shrinks linearly from 200 to 0 over the
            // task.
            riseCamera.fromFrame(frame.copy(position = frame.position + Vector3(0.0, 0.0, it.time * 10.0), aperture = min(1.0, 4.0 * (1.0 - it.time / it.duration))))
            drawScene(riseCamera, 200.0 - it.time / it.duration * 200.0)
        }
        scheduler.complete()

        val anamorphicCamera2 = FirstPersonCamera()
        val anamorphicKeyframer2 = CameraKeyframer()
        anamorphicKeyframer2.keys.addAll(loadKeys(File("anamorphic-01.json")))
        scheduler.task(barDuration*2.0) {
            // Reuses the anamorphic keys at half speed, starting 8 beats in.
            anamorphicCamera2.fromFrame(anamorphicKeyframer2.frame(it.time * 0.5 * (118.0 / 60.0) + 8.0))
            drawScene(anamorphicCamera2)
        }
        scheduler.complete()


        val scrollCamera = FirstPersonCamera()
        val scrollKeyframer = CameraKeyframer()
        scrollKeyframer.keys.addAll(loadKeys(File("scroll-01.json")))
        scheduler.task(barDuration*8.0) {
            scrollCamera.fromFrame(scrollKeyframer.frame(it.time * (118.0 / 60.0)))
            drawScene(scrollCamera)
        }
        scheduler.complete()

        val switcherCamera = FirstPersonCamera()
        val switcherKeyframer = CameraKeyframer()
        switcherKeyframer.keys.addAll(loadKeys(File("switcher-01.json")))
        scheduler.task(barDuration*8.0) {
            switcherCamera.fromFrame(switcherKeyframer.frame(it.time * (118.0 / 60.0)))
            drawScene(switcherCamera)
        }
        scheduler.complete()

        val diveCamera2 = FirstPersonCamera()
        val diveKeyframer2 = CameraKeyframer()
        diveKeyframer2.keys.addAll(loadKeys(File("dive-01.json")))
        scheduler.task(barDuration*1.5) {
            // Same dive keys as before, without the growing margin.
            diveCamera2.fromFrame(diveKeyframer2.frame(it.time * (118.0 / 60.0)))
            drawScene(diveCamera2)
        }
        scheduler.complete()
    }

    override fun draw() {
        // The clock comes from the audio position, so seeking with the arrow keys moves the
        // visuals with the sound.
        val offset = BASS_ChannelGetPosition(channel, 0) /* position in bytes */
        val time = BASS_ChannelBytes2Seconds(channel, offset);
        drawer.background(ColorRGBa.BLACK)
        // Isolated so that drawer state changed by a task does not carry over into the next frame.
        drawer.isolated {
            scheduler.update(time)
        }
    }
}
