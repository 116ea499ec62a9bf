/*
 * Plays a music-synchronised demo: setup opens the soundtrack with BASS, builds the offscreen
 * targets and scene objects, and registers a run of timed tasks on a Scheduler, each of which
 * drives a keyframed camera, sets city, traffic or post-processing parameters and calls drawScene.
 * Each frame, draw reads the playback position in seconds (or a frame count when writeVideo is
 * set), resets the traffic style and passes that time to the scheduler while rendering into the
 * dump target, which is then drawn to the window. drawScene fills a multi-attachment gbuffer and
 * runs the PostProcessor into result. Post-processing settings and previousViewMatrix are shared
 * mutable state that tasks, key handlers and drawScene all overwrite from frame to frame.
 */
package studio.rallania

import java.io.File
import jouvieje.bass.Bass
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.openrndr.KEY_ARROW_LEFT
import org.openrndr.KEY_ARROW_RIGHT
import org.openrndr.KEY_ESCAPE
import org.openrndr.KEY_TAB
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.color.mix
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolated
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.filter.blend.MultiplyContrast
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.fromAngles
import org.openrndr.math.linearstep
import org.openrndr.math.mod
import org.openrndr.math.smoothstep
import org.openrndr.math.transforms.perspectiveDegrees
import org.openrndr.math.transforms.translate
import org.openrndr.shape.Rectangle
import org.openrndr.text.Writer
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.camera.loadKeys
import studio.rallania.demosystem.Scheduler
import studio.rallania.post.PostProcessor
import studio.rallania.screens.City
import studio.rallania.screens.CityStyle
import studio.rallania.screens.Sign
import studio.rallania.screens.Traffic
import studio.rallania.screens.TrafficStyle
import studio.rallania.typography.Interbook
import studio.rallania.typography.Page

/**
 * OPENRNDR program: setup runs once to build resources and the timeline, then draw runs once per
 * frame.
 */
class Demo3 : Program() {
    /**
     * Holds the tasks added in schedule(); draw feeds it the current time in seconds on every
     * frame.
     */
    private val scheduler = Scheduler()


    lateinit var postProcessor: PostProcessor
    /**
     * Post-processed image from the latest drawScene call; the default postProc of drawScene draws
     * it.
     */
    lateinit var result: ColorBuffer
    lateinit var gbuffer: RenderTarget
    lateinit var overlay: RenderTarget
    /**
     * View matrix of the previous drawScene call, handed to the draw calls of the next one before
     * being replaced.
     */
    var previousViewMatrix = Matrix44.IDENTITY

    lateinit var multiplyContrast: MultiplyContrast
    lateinit var city: City
    lateinit var sign: Sign
    lateinit var traffic: Traffic
    lateinit var font196: FontImageMap
    lateinit var font16: FontImageMap
    lateinit var font32: FontImageMap

    /**
     * Fixed render size; drawScene's aspect ratio is 1280/720 ≈ 1.778 whatever the window size is.
     */
    val targetWidth = 1280
    val targetHeight = 720

    /**
     * Everything the scheduler draws in a frame lands here first and is then drawn to the window
     * at (0, 0).
     */
    lateinit var dump: RenderTarget
    /**
     * BASS channel handle; all seeking, timing and playback calls in setup and draw go through it.
     */
    var channel = -1

    /**
     * Pages are read when the Demo3 object is constructed, before setup runs; if a text file is
     * missing, File.readLines throws and construction fails.
     */
    val book = Interbook(listOf("data/texts/boot-00.txt",
            "data/texts/intro-00.txt", "data/texts/intro-01.txt", "data/texts/intro-02.txt", "data/texts/intro-03.txt", "data/texts/intro-04.txt",
            "data/texts/intro-05.txt", "data/texts/intro-06.txt", "data/texts/intro-07.txt", "data/texts/intro-08.txt").map {
        Page(File(it).readLines())
    })

    val outBook = Interbook(listOf("data/texts/outro-00.txt", "data/texts/outro-01.txt","data/texts/outro-02.txt","data/texts/outro-00.txt").map {
        Page(File(it).readLines())

    })

    /**
     * Counts drawn frames; with writeVideo set, time is frame / 60, so frame 600 maps to 10.0 s.
     */
    var frame = 0
    var writeVideo = false

    /**
     * Once set in draw it is never cleared in this code, so the audio disruption keeps running for
     * the rest of the run.
     */
    var freakMode = false

    /**
     * Reapplied at the start of every frame, so a task's traffic.style change only affects the
     * frame that sets it.
     */
    val defaultTrafficStyle = TrafficStyle()

    override fun setup() {
        // These locals shadow the fields of the same name; the targets below use the locals while
        // drawScene uses the fields, so both pairs must stay equal.
        val targetWidth = 1280
        val targetHeight = 720
        font196 = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 196.0)
        font16 = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)
        font32 = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 32.0)

        dump = renderTarget(targetWidth, targetHeight) {


            colorBuffer()
            depthBuffer()
        }

        sign = Sign()
        city = City()
        traffic = Traffic()


        overlay = renderTarget(targetWidth, targetHeight) {
            colorBuffer()
            depthBuffer()
        }
        // Scene objects draw into these named attachments, and PostProcessor.apply reads the whole
        // target, depth and stencil included.
        gbuffer = renderTarget(targetWidth, targetHeight) {
            colorBuffer("albedo")
            colorBuffer("normal")
            colorBuffer("position")
            colorBuffer("velocity")

            stencilBuffer()
            depthBuffer()
        }
        result = colorBuffer(targetWidth, targetHeight)
        postProcessor = PostProcessor(targetWidth, targetHeight)
        multiplyContrast = MultiplyContrast()

        // Toggles the move effect by hand, but several tasks assign applyMove on every frame, so
        // the toggle only holds while the other tasks run.
        keyboard.keyDown.filter { it.key == KEY_TAB }.listen {
            postProcessor.applyMove = !postProcessor.applyMove

        }

        keyboard.keyDown.filter { it.key == KEY_ESCAPE }.listen {
            application.exit()
        }

        // Must run before the stream is created. channel stays -1 until the stream is opened below.
        Bass.BASS_Init(-1, 44100, 0, null, null)

        val path = "./data/audio/paddock.mp3"
        val stream = Bass.BASS_StreamCreateFile(false, path, 0, 0, 4)

        // Replaces the -1 placeholder; the arrow-key handlers and draw need this handle.
        channel = stream.asInt()

        // seek backwards / forwards in the soundtrack
        keyboard.keyDown.filter { it.key == KEY_ARROW_LEFT }.listen {
            val currentOffset = Bass.BASS_ChannelGetPosition(channel, 0)
            // Positions are set in bytes, so the 16/3 s step (≈ 5.33 s) is converted for this
            // stream; max stops a backward seek at the start.
            val offset = Bass.BASS_ChannelSeconds2Bytes(channel, 16.0 / 3.0)
            Bass.BASS_ChannelSetPosition(channel, max(0L, currentOffset - offset), 0)
        }

        keyboard.keyDown.filter { it.key == KEY_ARROW_RIGHT }.listen {
            val currentOffset = Bass.BASS_ChannelGetPosition(channel, 0)
            val offset = Bass.BASS_ChannelSeconds2Bytes(channel, 16.0 / 3.0)
            // Same step forwards; the max(0L, …) never comes into play here and no upper limit is
            // applied.
            Bass.BASS_ChannelSetPosition(channel, max(0L, currentOffset + offset), 0)
        }

        schedule()

        // Runs the timeline at 60 s and then at 100 s once during setup, before playback starts.
        scheduler.update(60.0)
        scheduler.update(100.0)

        Bass.BASS_ChannelPlay(channel, false)
    }

    fun schedule() {


        // 118 bpm gives a beat of 60/118 ≈ 0.508 s, a 4-beat bar of ≈ 2.034 s and a 16-beat
        // pattern of ≈ 8.136 s; every task length below is in seconds built from these.
        val bpm = 118.0


        val beatDuration = 60.0 / bpm
        val patternDuration = beatDuration * 16
        val barDuration = beatDuration * 4

        // About 14.24 s of plain black (1.75 patterns).
        scheduler.task(patternDuration * 1.75) {
            drawer.background(ColorRGBa.BLACK)
        }
        scheduler.complete()

        // One bar (0.25 pattern ≈ 2.03 s) of text; the box corner is at (640 − 50, 360 − 50) =
        // (590, 310).
        scheduler.task(0.25 * patternDuration) {
            drawer.background(ColorRGBa.BLACK)

            drawer.fill = ColorRGBa.PINK
            drawer.fontMap = font32
            val writer = Writer(drawer)

            writer.box = Rectangle(Vector2(targetWidth / 2 - 50.0, targetHeight / 2 - 50.0), 500.0, 500.0)
            writer.text("THIS")
            writer.newLine()
            // Words appear one by one: "THIS" from the start, "IS" from beat 1, "IT" from beat 2.
            if (it.beat >= 1) {
                writer.text("IS")
                writer.newLine()
            }
            if (it.beat >= 2) {
                writer.text("IT")
                writer.newLine()
            }

        }
        scheduler.complete()

        val font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)

        val camera = FirstPersonCamera()


        val orbitalCameraKeyframer = CameraKeyframer()

        // Key files are resolved against the working directory and read here, while setup is still
        // running.
        orbitalCameraKeyframer.keys.addAll(loadKeys(File("intro-03.json")))

        // Eight bars (≈ 16.3 s); this keyframer is sampled at it.beat directly, while later tasks
        // convert it.time to beats themselves.
        scheduler.task(8 * barDuration) {
            val frame = orbitalCameraKeyframer.frame(it.beat)

            // smoothstep(8, 7, bar) is 1 up to bar 7 and 0 at bar 8, so exposure fades to black
            // over the last bar.
            val actualFrame = frame.copy(exposure = frame.exposure * smoothstep(8.0, 7.0, it.bar))

            camera.fromFrame(actualFrame)

            // The first colour moves from pink toward a dim white as it.beat / 4 grows, and the
            // last colour ramps from black to a 2× white between beats 7 and 9.
            city.style = CityStyle(
                    mix(ColorRGBa.PINK, ColorRGBa.WHITE.shade(0.25 * min(1.0, it.time / it.duration)), it.beat / 4.0),
                    1.0,
                    0.0,
                    0.0,
                    0.0,
                    ColorRGBa.WHITE.shade(2.0 * smoothstep(7.0, 9.0, it.beat)),
                    0.0)

            drawScene(it.scheduleTime, camera)
        }
        scheduler.complete()

        // Each run block is only a scope, so camera and keyframer names can be reused between
        // sections.
        run {
            val camera = FirstPersonCamera()
            val cameraKeyframer = CameraKeyframer()
            cameraKeyframer.keys.addAll(loadKeys(File("bomber-02.json")))
            // Scene classes take the program, keyframer and camera and serve as the task body, in
            // place of a lambda.
            scheduler.task(4 * barDuration, body = Bomber02Scene(this, cameraKeyframer, camera))
            scheduler.complete()

            val cameraBomber01 = FirstPersonCamera()
            val cameraKeyframerBomber01 = CameraKeyframer()
            cameraKeyframerBomber01.keys.addAll(loadKeys(File("bomber-01.json")))
            scheduler.task(4 * barDuration, body = Bomber01Scene(this, cameraKeyframerBomber01, cameraBomber01))
            scheduler.complete()

        }

        run {
            val camera = FirstPersonCamera()
            val orbitalCameraKeyframer = CameraKeyframer()

            orbitalCameraKeyframer.keys.addAll(loadKeys(File("street-scanner-01.json")))
            scheduler.task(4 * barDuration, body = StreetScannerScene(this, orbitalCameraKeyframer, camera))
            scheduler.complete()

            val scanner05Camera = FirstPersonCamera()
            val scanner05CameraKeyframer = CameraKeyframer()
            scanner05CameraKeyframer.keys.addAll(loadKeys(File("scanner-05.json")))
            scheduler.task(4 * barDuration) {
                // it.time × 118/60 converts seconds into beats at 118 bpm, so the keys are sampled
                // in beats.
                scanner05Camera.fromFrame(scanner05CameraKeyframer.frame(it.time * (118.0 / 60.0)))
                drawScene(it.scheduleTime, scanner05Camera)
            }
            scheduler.complete()
        }

        run {

            val inspectorCamera = FirstPersonCamera()
            val inspectorCameraKeyframer = CameraKeyframer()
            inspectorCameraKeyframer.keys.addAll(loadKeys(File("inspector-02.json")))

            scheduler.task(4 * barDuration) {
                inspectorCamera.fromFrame(inspectorCameraKeyframer.frame(it.time * (118.0 / 60.0)))
                drawScene(it.scheduleTime, inspectorCamera)
            }
            scheduler.complete()

            val diveCamera = FirstPersonCamera()
            val diveCameraKeyframer = CameraKeyframer()
            diveCameraKeyframer.keys.addAll(loadKeys(File("dive-01.json")))
            scheduler.task(1.5 * barDuration, body = DiveScene(this, diveCameraKeyframer, diveCamera))
            scheduler.complete()


            val anamorphicCamera = FirstPersonCamera()
            val anamorphicCameraKeyframer = CameraKeyframer()
            anamorphicCameraKeyframer.keys.addAll(loadKeys(File("anamorphic-01.json")))
            scheduler.task(2.5 * barDuration) {
                anamorphicCamera.fromFrame(anamorphicCameraKeyframer.frame(it.time * (118.0 / 60.0)))
                drawScene(it.scheduleTime, anamorphicCamera)
            }
            scheduler.complete()

            val riseCamera = FirstPersonCamera()
            val riseCameraKeyframer = CameraKeyframer()
            riseCameraKeyframer.keys.addAll(loadKeys(File("rise-03.json")))
            scheduler.task(2.0 * barDuration, body = RiseScene(this, riseCameraKeyframer, riseCamera))
            scheduler.complete()

            val streetCamera = FirstPersonCamera()
            val streetCameraKeyframer = CameraKeyframer()
            streetCameraKeyframer.keys.addAll(loadKeys(File("anamorphic-01.json")))
            scheduler.task(2.0 * barDuration) {
                // Half speed starting from key time 8: at 2 s this samples 2 × 0.5 × 1.967 + 8 ≈
                // 9.97.
                val frame = streetCameraKeyframer.frame(it.time * 0.5 * (118.0 / 60.0) + 8.0)

                streetCamera.fromFrame(frame)

                // The first colour fades from 0.15 to 0 over the task, while the third and fourth
                // values ramp linearly to 1 and 2.
                city.style = CityStyle(
                        ColorRGBa.WHITE.shade(0.15 * max(0.0, 1.0 - it.time / it.duration)),
                        0.2,
                        it.time / it.duration,
                        2.0 * it.time / it.duration,
                        0.0,
                        ColorRGBa.WHITE.shade(2.0),
                        0.0)

                drawScene(it.scheduleTime, streetCamera)
            }

            scheduler.complete()

            val scrollCamera = FirstPersonCamera()
            val scrollCameraKeyframer = CameraKeyframer()
            scrollCameraKeyframer.keys.addAll(loadKeys(File("scroll-01.json")))

            scheduler.task(8.0 * barDuration, body = ScrollScene(this, scrollCameraKeyframer, scrollCamera))
            scheduler.complete()

            val switcherCamera = FirstPersonCamera()
            val coverCameraKeyframers = listOf<CameraKeyframer>(
                    CameraKeyframer().apply {
                        this.keys.addAll(loadKeys(File("switcher-02.json")))
                    },
                    CameraKeyframer().apply {
                        this.keys.addAll(loadKeys(File("expo-dive-01.json")))
                    })

            scheduler.task(8.0 * barDuration, body = SwitcherScene(this, coverCameraKeyframers, switcherCamera))
            scheduler.complete()

            val rotoCamera = FirstPersonCamera()
            val rotoCameraKeyframer = CameraKeyframer()
            rotoCameraKeyframer.keys.addAll(loadKeys(File("sign-03.json")))


            // Roto section, four bars: the move effect fires only in the first half beat, and the
            // city and sign appear from beat 1 with a late random shake.
            scheduler.task(4 * barDuration) {

                val beat = it.time * (118.0 / 60.0)
                // At beat ≤ 0.5 move is on with threshold 100; afterwards it stays on only if
                // applyMove was already true, and the threshold drops to 0.
                postProcessor.applyMove = beat <= 0.5
                if (beat <= 0.5) {
                    postProcessor.moveThreshold = 100.0
                } else {
                    postProcessor.moveThreshold = 0.0
                }

                city.style = CityStyle(
                        ColorRGBa(1.0, 1.0, 1.4).shade(if (beat >= 1) 0.025 else 0.0),
                        if (beat >= 1) 0.5 else 0.0,
                        0.0,
                        0.0,
                        0.0,
                        null,
                        0.0)


                val actualFrame = rotoCameraKeyframer.frame(it.time * (118.0 / 60.0))
                val frameCamera = FirstPersonCamera().apply {
                    fromFrame(actualFrame)
                }
                // Zero before beat 4, rising to its full value by beat 5, then shrinking linearly
                // to 0 at the end of the task; halfway through (after beat 5) it is 0.5.
                val shock = (1.0 - (it.time / it.duration)) * smoothstep(4.0, 5.0, beat)
                // Random rotation of up to ±0.005 × shock on each axis, drawn anew every frame, so
                // it reads as jitter and not as a drift.
                val rotoKick = fromAngles((Math.random() - 0.5) * 0.01 * shock, (Math.random() - 0.5) * 0.01 * shock, (Math.random() - 0.5) * 0.01 * shock)

                val fade = smoothstep(0.0, 8.0, it.beat)
                // The position moves 4 units per second along the keyframe's own forward vector
                // plus up to ±0.5 × shock of random offset per axis; exposure fades in over the
                // first 8 beats.
                rotoCamera.fromFrame(
                        actualFrame.copy(position = actualFrame.position + frameCamera.forward * it.time * 4.0 + Vector3((Math.random() - 0.5) * 1.0 * shock, (Math.random() - 0.5) * 1.0 * shock, (Math.random() - 0.5) * shock),
                                orientation = actualFrame.orientation * rotoKick,
                                exposure = fade))

                // Traffic count ramps from 0 at beat 4 to 400000 at beat 16.
                traffic.style = TrafficStyle((400000.0 * smoothstep(4.0, 16.0, it.beat)).toInt())

                // Sign and traffic are drawn along with the city in this section.
                drawScene(it.scheduleTime, rotoCamera, beat >= 0.0, true, true)
            }
            scheduler.complete()

            val scanner03Camera = FirstPersonCamera()
            val scanner03CameraKeyframer = CameraKeyframer()
            scanner03CameraKeyframer.keys.addAll(loadKeys(File("scanner-03.json")))
            scheduler.task(4 * barDuration) {
                // Same style as the later cameraOut task; the random offset below shifts the
                // camera up to ±0.5 on each axis every frame.
                city.style = CityStyle(ColorRGBa(1.0, 1.0, 1.4).shade(0.05), 0.5, 1.0, 0.0, 0.0, null, 0.0)

                val actualFrame = scanner03CameraKeyframer.frame(it.time * (118.0 / 60.0))

                scanner03Camera.fromFrame(
                        actualFrame.copy(position = actualFrame.position + Vector3((Math.random() - 0.5) * 1.0, (Math.random() - 0.5) * 1.0, (Math.random() - 0.5)),
                                orientation = actualFrame.orientation))
                drawScene(it.scheduleTime, scanner03Camera, drawTraffic = true)
            }
            scheduler.complete()


            run {
                // Kick positions in beats within a 16-beat pattern.
                val kickPattern = arrayOf(0, 1, 4, 5, 8, 12)
                var timeJitter = 0.0
                val cameraCover = FirstPersonCamera()
                val coverCameraKeyframer = CameraKeyframer()
                coverCameraKeyframer.keys.addAll(loadKeys(File("scroll-01.json")))

                fun distance(a: Double, b: Double) = abs(a - b)
                // KickScene gets timeJitter through a lambda, so each call sees the value last set
                // in the task below.
                val kickScene = KickScene(this, kickPattern, coverCameraKeyframer, { timeJitter }, cameraCover)

                scheduler.task(8.0 * barDuration) {
                    val beat = it.time * (118.0 / 60.0)
                    // Position within the pattern, for example beat 20.02 gives step 4.02, which
                    // matches kick 4.
                    val step = mod(beat, 16.0)
                    // jump the camera time on every kick of the pattern
                    if (kickPattern.any { kick -> distance(step, kick.toDouble()) < 0.05 }) {
                        // The match window is 0.1 beats wide (≈ 51 ms), so at 60 frames per second
                        // two or three frames in a row can match, each drawing a new jitter in [0,
                        // 0.5).
                        timeJitter = Math.random() * 0.5
                    }
                    kickScene(it)
                }
                scheduler.complete()
            }


            run {
                val rotoOutCamera = FirstPersonCamera()
                val rotoOutCameraKeyframer = CameraKeyframer()
                rotoOutCameraKeyframer.keys.addAll(loadKeys(File("roto-out-01.json")))


                scheduler.task(4 * barDuration) {

                    val beat = it.time * (118.0 / 60.0)

                    val fade = smoothstep(4.0, 0.0, beat)
                    city.style = CityStyle(
                            ColorRGBa(1.0, 1.0, 1.4).shade(0.05 * (it.time / it.duration)),
                            0.5 * (it.time / it.duration),
                            0.0,
                            0.0,
                            0.0,
                            null,
                            0.0)


                    // Samples the keys at quarter speed starting from 4 s of key time, which is
                    // (0.25 × t + 4) × 118/60 ≈ 7.87 beats at t = 0.
                    val actualFrame = rotoOutCameraKeyframer.frame((0.25 * it.time + 4.0) * (118.0 / 60.0))
                    // Used as exposure. It is 3 at beat 0, falls to 1 by beat 4, stays 1 until
                    // beat 14 and falls to 0 at beat 16.
                    val shock = smoothstep(4.0, 2.0, it.beat) * 2.0 + smoothstep(16.0, 14.0, it.beat)
                    val shakenFrame = actualFrame.copy(position = actualFrame.position + Vector3((Math.random() - 0.5) * 1.0, (Math.random() - 0.5) * 1.0, (Math.random() - 0.5)),
                            orientation = actualFrame.orientation,
                            exposure = shock)

                    // Shifts the previous view by 5 units along z at beat 0, easing to 0 by beat
                    // 8, so drawScene's previous view differs from the real one by that amount.
                    previousViewMatrix *= translate(Vector3(0.0, 0.0, 5.0 * smoothstep(8.0, 0.0, it.beat)))

                    // For beats 8 up to 12 move is on with threshold 100; at any other time it is
                    // off.
                    if (it.beat >= 8 && it.beat < 10) {
                        postProcessor.applyMove = true
                        postProcessor.moveThreshold = 100.0
                    } else if (it.beat >= 10 && it.beat < 12) {
                        postProcessor.applyMove = true
                        postProcessor.moveThreshold = 100.0
                    } else {
                        postProcessor.applyMove = false
                    }

                    rotoOutCamera.fromFrame(shakenFrame)
                    drawScene(it.scheduleTime, rotoOutCamera, drawTraffic = true)


                }
            }
            scheduler.complete()

            run {

                val cameraOut = FirstPersonCamera()
                val cameraOutKeyframer = CameraKeyframer()
                cameraOutKeyframer.keys.addAll(loadKeys(File("scanner-03.json")))

                scheduler.task(4 * barDuration) {
                    city.style = CityStyle(ColorRGBa(1.0, 1.0, 1.4).shade(0.05), 0.5, 1.0, 0.0, 0.0, null, 0.0)

                    val actualFrame = cameraOutKeyframer.frame(it.time * (118.0 / 60.0))
                    cameraOut.fromFrame(
                            actualFrame.copy(position = actualFrame.position + Vector3((Math.random() - 0.5) * 1.0, (Math.random() - 0.5) * 1.0, (Math.random() - 0.5)),
                                    orientation = actualFrame.orientation))

                    val beat = it.time * 118.0 / 60.0

                    val ibeat = beat.toInt()

                    postProcessor.applyMove = true
                    // Threshold ramps from 2 to 0 over beats 0–2 and stays 0 for beats 2–4,
                    // repeating every 4 beats; beat 1.5 gives 2 − 2 × 0.75 = 0.5, beat 2.5 gives
                    // 0.
                    postProcessor.moveThreshold = if (ibeat / 2 % 2 == 0) 2.0 - 2.0 * (beat / 2.0 % 1.0) else 0.0

                    drawScene(it.scheduleTime, cameraOut, drawTraffic = true)
                }
                scheduler.complete()
            }


            run {
                val riseOutCamera = FirstPersonCamera()
                val riseOutCameraKeyframer = CameraKeyframer()
                riseOutCameraKeyframer.keys.addAll(loadKeys(File("rise-04.json")))
                scheduler.task(4 * barDuration) {

                    city.style = CityStyle(
                            ColorRGBa.WHITE.shade(0.05),
                            0.5,
                            0.0,
                            0.0,
                            0.0,
                            null,
                            0.0)

                    val actualFrame = riseOutCameraKeyframer.frame(it.time * (118.0 / 60.0))

                    // linearstep(16, 0, beat) takes exposure from 1 at beat 0 down to 0 at beat
                    // 16.
                    riseOutCamera.fromFrame(
                            actualFrame.copy(
                                    exposure = linearstep(16.0, 0.0, it.beat)))

                    // Traffic count eases from 40000 down to 0 over 16 beats.
                    traffic.style = TrafficStyle((smoothstep(16.0, 0.0, it.beat) * 40000).toInt())

                    drawScene(it.scheduleTime, riseOutCamera, drawTraffic = true)
                }
                scheduler.complete()

            }

            // About 14.2 s of the outro text, 7 bars long.
            scheduler.task(7 * barDuration, body = OutroScene(this))
            scheduler.complete()

        }


    }


    /**
     * Renders one view of the scene at time with the given camera into gbuffer, post-processes it
     * into result, then runs postProc, which by default draws result.
     */
    fun drawScene(time: Double, camera: FirstPersonCamera, drawCity: Boolean = true, drawSign: Boolean = false, drawTraffic: Boolean = false, postProc: () -> Unit = { drawer.image(result) }) {

        drawer.background(ColorRGBa.BLACK)

        drawer.isolatedWithTarget(gbuffer) {
            drawer.background(ColorRGBa.BLACK)
            // Aspect ratio 1280/720; the near and far planes are 0.1 and 1400; the camera centre
            // values, scaled by 0.1, shift the frustum off-centre.
            drawer.projection = perspectiveDegrees(camera.fov, targetWidth * 1.0 / targetHeight, 0.1, 1400.0, camera.centerX * 0.1, camera.centerY * 0.1)
            drawer.view = camera.viewMatrix
            // Moves the world origin by (−500, −500), so scene content near (500, 500) appears
            // around the camera space origin.
            drawer.translate(-500.0, -500.0, 0.0)

            // Camera optics and exposure are copied into the post-processor on every call, because
            // it only sees these values, not the camera.
            postProcessor.projection = drawer.projection
            postProcessor.aperture = camera.aperture
            postProcessor.focalLength = camera.focalLength
            postProcessor.focalPlane = camera.focalPlane


            postProcessor.exposure = camera.exposure

            drawer.depthWrite = true
            drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL

            if (drawCity) {
                // Each scene object receives the previous frame's view matrix, so it can compare
                // it with the current drawer.view, for example to fill the velocity attachment.
                city.draw(drawer, gbuffer, time, previousViewMatrix)
            }

            if (drawSign) {
                sign.draw(drawer, gbuffer, time, previousViewMatrix)
            }

            if (drawTraffic) {
                traffic.draw(drawer, gbuffer, time, previousViewMatrix)
            }


            // Stored only after all draws, so the draws in this call get the earlier view.
            previousViewMatrix = drawer.view
        }



        // Runs after the gbuffer pass finishes, so the post-processor reads a complete frame.
        postProcessor.apply(gbuffer, result, time)

        postProc()
    }

    /**
     * Timing comes from the audio position, so seeking with the arrow keys also moves the visuals.
     */
    override fun draw() {
        drawer.size(targetWidth, targetHeight)
        drawer.ortho()

        val offset = Bass.BASS_ChannelGetPosition(channel, 0)

        // In video mode time advances a fixed 1/60 s per frame, independent of the audio.
        val time = if (writeVideo) {
            frame * (1.0 / 60.0)
        } else {
            Bass.BASS_ChannelBytes2Seconds(channel, offset)
        }

        traffic.style = defaultTrafficStyle

        // After 316 s, each frame has a 50 % chance of setting channel attribute 1 to a random
        // value below 100000 and jumping to a random byte position below 44100 × 4 × 180.
        if (freakMode && Math.random() < 0.5) {
            Bass.BASS_ChannelSetAttribute(channel, 1, (Math.random() * 100000.0).toFloat())

            Bass.BASS_ChannelSetPosition(channel, (Math.random() * 44100 * 4.0 * 180.0).toLong(), 0)
        }

        if (time > 316) {
            freakMode = true
        }

        drawer.background(ColorRGBa.BLACK)
        // The scheduler draws into dump, so task output is at the 1280 × 720 target size whatever
        // the window is.
        dump.bind()

        drawer.background(ColorRGBa.BLACK)


        // The overlay is cleared to transparent on every frame, before any task runs.
        drawer.withTarget(overlay) {
            drawer.background(ColorRGBa.TRANSPARENT)

        }


        // isolated restores the drawer state after the tasks, so projection, view and style
        // changes made by drawScene do not carry into the final blit.
        drawer.isolated {
            scheduler.update(time)
        }

        dump.unbind()


        // Attachment 0 is the colour buffer created in setup.
        drawer.image(dump.colorBuffer(0), 0.0, 0.0)

        // Restores the drawer size to the window, undoing the size set at the top of draw.
        drawer.size(width, height)
        frame += 1
    }
}
