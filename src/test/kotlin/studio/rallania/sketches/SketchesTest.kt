/*
 * Runs each sketch on the Application that start returns. command feeds it mouse, key and scroll
 * events, and draw(time) returns the frame's drawing calls as text lines. Tests compare these
 * lines with expected strings built from shared style and matrix constants, some prefixed with the
 * render target in brackets. captureOut collects what a sketch prints, and mainStartsItsOwnSketch
 * calls each sketch's main by reflection.
 */
package studio.rallania.sketches

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.Program
import org.openrndr.draw.BlendMode
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector3
import org.openrndr.math.Vector4
import org.openrndr.math.transforms.perspective
import studio.rallania.screens.loadMapScene
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Starts [program] through the stand-in host with its main's window size. */
internal fun start(program: Program, width: Int = 1280, height: Int = 720): Application =
    Application.setup(program, Configuration().also { it.width = width; it.height = height })

/** What [block] prints to System.out. */
internal fun captureOut(block: () -> Unit): String {
    // The stream is put back in finally, so a throwing block doesn't leave System.out redirected.
    val old = System.out
    val buffer = ByteArrayOutputStream()
    // Autoflush pushes every println into the buffer.
    System.setOut(PrintStream(buffer, true))
    try { block() } finally { System.setOut(old) }
    return buffer.toString()
}

/** The style of Sketch019's and Sketch020's HUD: orange text and key dots. */
internal const val HUD = " fill=rgba(1,0.5,0,1) stroke=rgba(0,0,0,1)"

/** The number after [label] in the frame's HUD text. */
internal fun hud(log: List<String>, label: String) =
    log.single { it.startsWith("text \"$label") }.substringAfter(label).substringBefore('"').toDouble()

private const val PINK = "background rgba(1,0.753,0.796,1)"

/** Sketch001/002: white strokes, moved 100 px right. */
private const val COLUMN = " fill=rgba(1,1,1,1) stroke=rgba(1,1,1,1) model=[1,0,0,0,0,1,0,0,0,0,1,0,100,0,0,1]"

/** Sketches 011-015 at 1 s: a shade style, the camera 10 back, turned by then about x and y, the 90-degree perspective. */
private const val PERSPECTIVE = " projection=[0.563,0,0,0,0,1,0,0,0,0,-1.002,-1,0,0,-0.2,0]"
/**
 * An identity rotation with a view translation of -10 in z: the camera is 10 back and the plane is
 * unturned.
 */
private const val PLANE = " shadeStyle[] view=[1,0,0,0,0,1,0,0,0,0,1,0,0,0,-10,1]$PERSPECTIVE"
private const val TURNED = " view=[0.966,0.045,-0.255,0,0,0.985,0.174,0,0.259,-0.168,0.951,0,0,0,-10,1]$PERSPECTIVE"
private const val MESH = " shadeStyle[]$TURNED"
/**
 * The same turned view, with the model moved 20 along z.
 */
private const val MESH_RAISED = " shadeStyle[] model=[1,0,0,0,0,1,0,0,0,0,1,0,0,0,20,1]$TURNED"

/**
 * Keeps the quoted text of each text call on one target. substringBeforeLast keeps quotes inside
 * the text.
 */
private fun texts(log: List<String>, prefix: String) = log.filter { it.startsWith("$prefix text") }.map { it.substringAfter('"').substringBeforeLast('"') }

/** The view-to-pixel projection of a 1280x720 gbuffer: the view axis lands on the centre, the frustum's corner on (1280, 720). */
private fun assertPixels(m: Matrix44) {
    // Both points are at depth 5. With a 90-degree vertical field the half height there is 5, and
    // the half width is 5 × 16/9 = 80/9, so the second point is the frustum's corner.
    for ((v, x, y) in listOf(Triple(Vector4(0.0, 0.0, -5.0, 1.0), 640.0, 360.0), Triple(Vector4(80 / 9.0, 5.0, -5.0, 1.0), 1280.0, 720.0))) {
        val c = m * v
        // Divides by w to finish the perspective projection.
        assertEquals(x, c.x / c.w, 1e-6)
        assertEquals(y, c.y / c.w, 1e-6)
    }
}

class SketchesTest {
    @ParameterizedTest
    @ValueSource(ints = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25])
    fun mainStartsItsOwnSketch(n: Int) {
        val name = "Sketch%03d".format(n)
        // Sketch008 opens at 640x720, Sketch021 and Sketch024 at 640x480, and every other sketch
        // at 1280x720.
        val size = mapOf(8 to "640x720", 21 to "640x480", 24 to "640x480")[n] ?: "1280x720"
        val (inp, out, err) = Triple(System.`in`, System.out, System.err)
        val buffer = ByteArrayOutputStream()
        // main reads a single quit line; stdout is discarded and stderr kept for the check.
        System.setIn("quit\n".byteInputStream())
        System.setOut(PrintStream(ByteArrayOutputStream()))
        System.setErr(PrintStream(buffer, true))
        try {
            // A top-level main in SketchNNN.kt compiles into the static method of class
            // SketchNNNKt, hence the null receiver.
            Class.forName("studio.rallania.sketches.${name}Kt").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>())
        } finally {
            // All three streams are restored even if main throws.
            System.setIn(inp); System.setOut(out); System.setErr(err)
        }
        // main must report its own sketch's name and size, which catches a main starting the wrong
        // sketch.
        assertTrue(buffer.toString().startsWith("$name $size: "), buffer.toString())
    }

    @Test
    fun sketch001BendsTheColumnsLeftOfTheMouse() {
        val app = start(Sketch001())
        app.command("mouse 40 360")
        val log = app.draw(0.0)
        // Each frame holds 82 calls; the columns are compared by index.
        assertEquals(82, log.size)
        // amplitude 360/720: the first control point swings cos(0)*40*0.5 = 20 down, the second 20 right
        assertEquals("contour ShapeContour(M0,0 C0,20 20,0 0,10 C-20,20 0,580 0,720)$COLUMN", log[1])
        // The column at 400, right of the mouse at 40, keeps every point at x = 400.
        assertEquals("contour ShapeContour(M400,0 C400,200 400,200 400,410 C400,620 400,580 400,720)$COLUMN", log[41])
    }

    @Test
    fun sketch002KinksAndCutsTheColumns() {
        val app = start(Sketch002())
        app.command("mouse 40 360")
        val log = app.draw(0.0)
        assertEquals(82, log.size)
        // yo = cos(0)*180 + 360, kink 2*0.5*10 px wide, kept whole (0.8 + 0.2*cos(0))
        assertEquals("contour ShapeContour(M0,0 L0,540 L10,545 L0,550 L0,720)$COLUMN", log[1])
        // This column's last point is 662.22, not 720, so it is cut short.
        assertEquals("contour ShapeContour(M400,0 L400,242.34 L400,247.34 L400,252.34 L400,662.22)$COLUMN", log[41])
    }

    @Test
    fun sketch003BlendsTextWithCirclesAtTheMouse() {
        val s = Sketch003()
        val app = start(s)
        app.command("mouse 321 123")
        val (b, f) = s.back to s.front
        val front = f.colorBuffer(0)
        val red = " fill=rgba(1,0,0,1) stroke=rgba(0,0,0,1)"
        // Text goes into back and circles into front, then a multiply-contrast of back's colour
        // onto front, and front is shown. The order of the calls is part of the check.
        assertEquals(listOf("[$b] background rgba(1,1,1,0)", "[$b] text \"HELLO\" at (100,300)$red", "[$b] text \"COMPUTER\" at (100,500)$red",
            "[$f] background rgba(0.98,0.937,0.863,1)", "[$f] circle (321,123) r=100 fill=rgba(0.451,0.302,0.302,1) stroke=none",
            "[$f] circle (321,123) r=50 fill=rgba(0.631,0.423,0.423,1) stroke=none", "[$f] circle (321,123) r=20 fill=rgba(0.98,0.937,0.863,1) stroke=none",
            "filter MultiplyContrast ${b.colorBuffer(0)}, $front -> $front", "image $front at (0,0)"), app.draw(0.0))
    }

    @Test
    fun sketch004SlidesTheTextThroughTheGrid() {
        val s = Sketch004()
        val app = start(s)
        app.command("mouse 321 123")
        val log = app.draw(0.0)
        // cos(0) = 1 drops 8 characters; the 16 cells are filled with X
        assertEquals("JA 2018XXXXXXXXX", texts(log, "[${s.back}]").joinToString(""))
        // The circles are taken in order, outer first, all centred on the mouse.
        assertEquals(listOf("200 fill=rgba(0.451,0.302,0.302,1)", "50 fill=rgba(0.631,0.423,0.423,1)", "20 fill=rgba(0.98,0.937,0.863,1)")
            .map { "[${s.front}] circle (321,123) r=$it stroke=none" }, log.filter { "circle" in it })
        val front = s.front.colorBuffer(0)
        assertEquals(listOf("filter MultiplyContrast ${s.back.colorBuffer(0)}, $front -> $front", "image $front at (0,0)"), log.takeLast(2))
    }

    @Test
    fun sketch005DrawsTheMeshOnceAndElevenCopies() {
        val s = Sketch005()
        // At 1 s the mesh has turned 30 degrees: cos 30 = 0.866 and sin 30 = 0.5.
        val log = start(s).draw(1.0)
        // turned 30 degrees a second, seen from 9 in front
        assertEquals("[${s.main}] vertexBuffer TRIANGLES 0..600 ${s.randomMesh} model=[0.866,0.5,0,0,-0.5,0.866,0,0,0,0,1,0,0,0,0,1] " +
            "view=[1,0,0,0,0,1,0,0,0,0,1,0,0,0,-9,1] projection=[0.563,0,0,0,0,1,0,0,0,0,-1.001,-1,0,0,-0.2,0]", log[2])
        // The eleven copies step 40 px right and 10 px down for i from -5 to 5.
        assertEquals((-5..5).map { "image ${s.main.colorBuffer(0)} at (${it * 40},${it * 10})" }, log.drop(3))
    }

    @Test
    fun sketch006PrintsTheTrianglesOfItsSquare() {
        // Sketch006 prints during setup, so start runs inside captureOut.
        val out = captureOut { start(Sketch006()) }
        val p = Regex("x=([-\\d.]+), y=([-\\d.]+)").findAll(out).map { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }.toList()
        assertEquals(6, p.size)
        assertTrue(p.all { (x, y) -> x in listOf(10.0, 110.0) && y in listOf(10.0, 110.0) }, out)
        // Six corner points form two triangles, whose areas, by half the cross product, add up to
        // the 100 by 100 square.
        assertEquals(10000.0, p.chunked(3).sumOf { (a, b, c) -> abs((b.first - a.first) * (c.second - a.second) - (b.second - a.second) * (c.first - a.first)) / 2 })
    }

    @Test
    fun sketch007BlursTheSlidingTextAtHalfSize() {
        val s = Sketch007()
        val log = start(s).draw(Math.PI)
        assertEquals("JA 2018XXXXXXXXX", texts(log, "[${s.back}]").joinToString(""))
        // the radius swings with cos(seconds): 0 at pi
        assertEquals(listOf("filter passthrough ${s.back} -> ${s.half}", "filter HashBlur ${s.half} -> ${s.front} radius=0 time=3.142",
            "image ${s.front.colorBuffer(0)} at (0,0)"), log.takeLast(3))
        // The half-size target is 1280x720 halved.
        assertEquals(640 to 360, s.half.width to s.half.height)
    }

    @Test
    fun sketch008ConstructsItsTwelveLines() {
        // a1 = (282.483, 317.793) is the top-right corner's foot on the diagonal; c0 from (640,0) through it meets the left edge at 568.889
        assertEquals(listOf(PINK) + listOf("(391.962,0)-(391.962,220.478)", "(320,720)-(320,0)",
            "(110.404,0)-(110.404,124.205)", "(282.483,0)-(282.483,317.793)", "(0,0)-(640,317.793)",
            "(0,568.889)-(320,0)", "(0,0)-(640,720)", "(640,0)-(0,568.889)", "(640,0)-(0,720)",
            "(0,317.793)-(640,317.793)", "(0,220.478)-(640,220.478)", "(0,124.205)-(640,124.205)").map { "lineSegment $it fill=none stroke=rgba(0,0,0,1)" },
            start(Sketch008(), 640, 720).draw(0.0))
    }

    @Test
    fun sketch009GrowsItsConstructionOverTime() {
        val s = Sketch009()
        val app = start(s)
        // at 1.25 s the third stroke, i0 (426.667,240) to t1 (853.333,0), is half drawn
        assertEquals("lineSegment (426.667,240)-(640,120) fill=none stroke=rgba(0,0,0,1)", app.draw(1.25)[3])
        val log = app.draw(4.0)
        // the second copy is moved left by the right rectangle's width and both margins
        val rect = "contour ShapeContour(M711.11,80 L1137.78,80 L1137.78,560 L711.11,560 L711.11,80 Z) fill=none stroke=rgba(0,0,0,1)"
        assertEquals(listOf(rect, "$rect model=[1,0,0,0,0,1,0,0,0,0,1,0,-568.889,0,0,1]"), log.filter { it.startsWith("contour") })
        // the mesh, turned 120 degrees by then, is projected off centre into each rectangle
        assertEquals(listOf("0.333", "-0.333").map { "vertexBuffer TRIANGLES 0..600 ${s.randomMesh} shadeStyle[] " +
            "model=[-0.5,0.866,0,0,-0.866,-0.5,0,0,0,0,1,0,0,0,0,1] view=[1,0,0,0,0,0.809,-0.588,0,0,0.588,0.809,0,0,0,-11.123,1] " +
            "projection=[0.563,0,0,0,0,1,0,0,$it,-0.333,-1.002,-1,0,0,-0.2,0]" }, log.takeLast(2))
    }

    @Test
    fun sketch010PrintsTheSameShadeStyleThreeTimes() {
        val s = Sketch010()
        val app = start(s)
        // Blank lines are dropped, and each of the three prints must equal the drawer's current
        // shadeStyle.
        val lines = captureOut { app.draw(0.0) }.lines().filter { it.isNotEmpty() }
        assertTrue(lines[0].startsWith("ShadeStyle"), lines[0])
        assertEquals(List(3) { "${s.drawer.shadeStyle}" }, lines)
    }

    @Test
    fun sketch011ChainsOcclusionIntoTheAlbedo() {
        val s = Sketch011()
        val log = start(s).draw(1.0)
        val g = s.gbuffer
        val (a, p, n) = g.colorBuffers
        val o = s.occlusion2x
        // In order: background, gbuffer clear, plane, mesh, then ssao → blur into occlusion2x →
        // dither → multiply by albedo → image.
        assertEquals(listOf(PINK, "[$g] background rgba(0,0,0,0)", "[$g] vertexBuffer TRIANGLES 0..6 ${s.plane}$PLANE",
            "[$g] vertexBuffer TRIANGLES 0..6000 ${s.randomMesh}$MESH", "filter Ssao $a, $p, $n -> ${s.occlusion} radius=1",
            "filter OcclusionBlur ${s.occlusion}, $p, $n -> $o", "filter ADither $o -> $o levels=1", "filter Multiply $a, $o -> $o", "image $o at (0,0)"), log)
        // Occlusion is computed at half of the 1280 width.
        assertEquals(640, s.occlusion.width)
        assertEquals(perspective(90.0, 16 / 9.0, 0.1, 100.0), s.ssao.projection)
    }

    @Test
    fun sketch012AddsReflectionsTracedInPixels() {
        val s = Sketch012()
        val log = start(s).draw(1.0)
        val (a, p, n) = s.gbuffer.colorBuffers
        val (o, r) = s.occlusion2x to s.reflection
        // drop(4) skips background, clear, plane and mesh. Sslr traces from the occlusion-shaded
        // colour, and add puts the reflection on top.
        assertEquals(listOf("filter Ssao $a, $p, $n -> ${s.occlusion} radius=8", "filter OcclusionBlur ${s.occlusion}, $p, $n -> $o",
            "filter Multiply $a, $o -> $o", "filter Sslr $o, $p, $n -> $r", "filter add $o, $r, $r -> $r", "image $r at (0,0)"), log.drop(4))
        assertPixels(s.sslr.projection)
    }

    @Test
    fun sketch013FocusesTwoMeshCopies() {
        val s = Sketch013()
        val log = start(s).draw(1.0)
        val g = s.gbuffer
        val mesh = "[$g] vertexBuffer TRIANGLES 0..6000 ${s.randomMesh}"
        // drop(2) starts at the plane. The mesh is drawn twice, once raised by 20.
        assertEquals(listOf("[$g] vertexBuffer TRIANGLES 0..6 ${s.plane}$PLANE", mesh + MESH, mesh + MESH_RAISED,
            "filter PositionToCoc ${g.colorBuffer(0)}, ${g.colorBuffer("position")} -> ${s.coc} aperture=1 focalLength=50 focalPlane=100 exposure=1",
            "filter CocBlur ${s.coc} -> ${s.cocBlurred} window=10 sigma=1",
            "filter HexDof ${s.cocBlurred} -> ${s.dof}", "filter tonemapUncharted2 ${s.dof} -> ${s.dof}", "image ${s.dof} at (0,0)"), log.drop(2))
        // REPLACE is the blend mode the drawer is left in after the frame.
        assertEquals(BlendMode.REPLACE, s.drawer.drawStyle.blendMode)
    }

    @Test
    fun sketch014ChainsOcclusionReflectionAndFocus() {
        val s = Sketch014()
        val log = start(s).draw(1.0)
        val (a, p, n) = s.gbuffer.colorBuffers
        val (o, r) = s.occlusion2x to s.reflection
        // drop(5) skips background, clear, plane and both meshes. Unlike Sketch013, CocBlur runs
        // with window 0.
        assertEquals(listOf("filter Ssao $a, $p, $n -> ${s.occlusion} radius=8", "filter OcclusionBlur ${s.occlusion}, $p, $n -> $o",
            "filter Multiply $a, $o -> $o", "filter Sslr $o, $p, $n -> $r", "filter add $o, $r, $r -> $r",
            "filter PositionToCoc $r, $p -> ${s.coc} aperture=1 focalLength=50 focalPlane=100 exposure=1",
            "filter CocBlur ${s.coc} -> ${s.cocBlurred} window=0 sigma=1", "filter HexDof ${s.cocBlurred} -> ${s.dof}", "filter delinearize ${s.dof} -> ${s.dof}",
            "image ${s.dof} at (0,0)"), log.drop(5))
        assertPixels(s.sslr.projection)
    }

    @Test
    fun sketch015PostProcessesItsGbuffer() {
        val s = Sketch015()
        val log = start(s).draw(1.0)
        val g = s.gbuffer
        val (a, p, n) = g.colorBuffers
        val mesh = "[$g] vertexBuffer TRIANGLES 0..6000 ${s.randomMesh}"
        // subList(2, 5) is the plane and both mesh copies. Only the Ssao line's start is compared.
        assertEquals(listOf("[$g] vertexBuffer TRIANGLES 0..6 ${s.plane}$PLANE", mesh + MESH, mesh + MESH_RAISED), log.subList(2, 5))
        assertTrue(log[5].startsWith("filter Ssao $a, $p, $n -> "), log[5])
        assertEquals(listOf("filter delinearize ${s.result} -> ${s.result}", "image ${s.result} at (0,0)"), log.takeLast(2))
        assertEquals(perspective(90.0, 16 / 9.0, 0.1, 100.0), s.postProcessor.projection)
    }

    @Test
    fun sketch016InstancesItsExtrusionSeenFromTheMouseHeight() {
        val s = Sketch016()
        val app = start(s)
        // Vertices: 22 × 6 + 2 × 20 × 3 = 252. From (0, 300, 200) the origin is 360.555 away,
        // giving 200/360.555 = 0.555 and 300/360.555 = 0.832.
        app.command("mouse 0 300")
        // 22 sides (5 lines, the curve in 17 pieces) of 6 vertices, two caps of 20 triangles, seen from (0, 300, 200)
        assertEquals(listOf(PINK, "vertexBufferInstances TRIANGLES 0..252 x1000 [${s.randomMesh}, ${s.transforms}] shadeStyle[] " +
            "view=[1,0,0,0,0,0.555,0.832,0,0,-0.832,0.555,0,0,0,-360.555,1] projection=[0.563,0,0,0,0,1,0,0,0,0,-1,-1,0,0,-0.2,0]"), app.draw(0.0))
    }

    @Test
    fun sketch017ExtrudesTheCityAndFliesItsCamera() {
        val s = Sketch017()
        val app = start(s)
        val log = app.draw(0.0)
        val g = s.gbuffer
        // the ground slab (4 sides, 2 caps of 2 triangles) and each building of n corners: 6n + 2*3(n-2)
        val map = loadMapScene(File("output.json"))
        // The slab has 4 × 6 + 2 × 2 × 3 = 36 vertices. A building of n distinct corners has 6n +
        // 6(n - 2) = 12n - 12.
        val city = "[$g] vertexBuffer TRIANGLES 0..${36 + map.buildings.sumOf { 12 * it.distinct().size - 12 }} ${s.randomMesh}"
        // the city moved to the map's centre, seen straight down from (0, 200, 100)
        val seen = " model=[1,0,0,0,0,1,0,0,0,0,1,0,-500,-500,0,1] view=[1,0,0,0,0,1,0,0,0,0,1,0,0,-200,-100,1] projection=[0.563,0,0,0,0,1,0,0,0,0,-1,-1,0,0,-0.2,0]"
        // On the first frame previousViewMatrix is still the identity.
        assertEquals("$city shadeStyle[previousViewMatrix=[1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1]]$seen", log[1])
        // Eleven floating meshes of 36 vertices each are drawn.
        assertEquals(11, log.count { it.startsWith("[$g] vertexBuffer TRIANGLES 0..36 ${s.floatingMesh} ") })
        assertEquals("image ${s.result} at (0,0)", log.last())
        // Drawing leaves previousViewMatrix equal to this frame's view.
        assertEquals(s.camera.viewMatrix, s.previousViewMatrix)
        // two scroll steps move the camera 10 along its forward, -z
        app.command("scroll 2")
        // The view's z translation goes from -100 to -90, so the camera moved 10 along -z.
        assertTrue(" view=[1,0,0,0,0,1,0,0,0,0,1,0,0,-200,-90,1] " in app.draw(1.0)[1])
        // 50 px down tilts the view 10 degrees about the camera's x axis
        app.command("mouse 10 10"); app.command("mouse 10 60")
        // 50 px gives 10 degrees, so forward tilts from -z to (0, -sin 10°, -cos 10°).
        assertTrue(s.camera.forward.distanceTo(Vector3(0.0, -sin(Math.toRadians(10.0)), -cos(Math.toRadians(10.0)))) < 1e-9, "${s.camera.forward}")
    }

    @Test
    fun blankTemplatesClearToWhite() {
        // These three sketches draw nothing but a white background.
        for (s in listOf(Sketch018(), Sketch022(), Sketch023())) assertEquals(listOf("background rgba(1,1,1,1)"), start(s).draw(0.0))
    }

    @Test
    fun sketch020AddsKeysAndReplaysThem() {
        val s = Sketch020()
        val app = start(s)
        // o steps EXPO_STAIR_4 back to SMOOTH; keys at 0 and 2, 10 apart; r starts the replay at 0 s
        listOf("key o", "key a", "key l", "scroll 2", "key a", "key r").forEach { app.command(it) }
        // Drawing at 30/59 s is key time 1 of the replay.
        val log = app.draw(30 / 59.0)
        assertTrue("text \"tween: SMOOTH\" at (40,220)$HUD" in log)
        assertTrue("text \"interval: 2.0\" at (40,240)$HUD" in log)
        assertTrue("circles 2 r=6 at (980,100) (1012,100)$HUD" in log, log.last())
        // key time 1 is halfway between the keys, and SMOOTH is 0.5 there
        assertEquals(5.0, hud(log, "distance from last: "), 1e-6)
    }

    @Test
    fun sketch021PrintsItsSvgTree() {
        val s = Sketch021()
        lateinit var app: Application
        // Sketch021 prints its tree during setup; lateinit carries the app out of the capture
        // lambda.
        val out = captureOut { app = start(s, 640, 480) }
        assertEquals(listOf("group:", "group:", "group:", "shape", "shape"), out.lines().filter { it.startsWith("group") || it.startsWith("shape") }.map { it.substringBefore(' ') })
        assertTrue("group: 1.0, 0.0, 0.0, 200.0,\n0.0, 1.0, 0.0, 200.0," in out, out)
        // 0.7071 is cos 45°, from a group rotated 45 degrees.
        assertTrue("group: 0.7071067811865476, -0.7071067811865475" in out, out)
        assertEquals(listOf(PINK, "composition 2 shapes"), app.draw(0.0))
    }

    @Test
    fun sketch024DrawsAFourArcCircleInTheMiddle() {
        val s = Sketch024()
        // A radius-100 circle as four cubic arcs with control offsets of 55.23, about 0.5523 of
        // the radius, moved to (320, 240), the middle of 640x480.
        assertEquals(listOf("background rgba(0,0,0,1)", "contour ShapeContour(M-100,0 C-100,-55.23 -55.23,-100 0,-100 C55.23,-100 100,-55.23 100,0 " +
            "C100,55.23 55.23,100 0,100 C-55.23,100 -100,55.23 -100,0 Z) fill=rgba(1,1,1,1) stroke=rgba(1,0.753,0.796,1) " +
            "model=[1,0,0,0,0,1,0,0,0,0,1,0,320,240,0,1]"), start(s, 640, 480).draw(0.0))
    }

    @Test
    fun sketch025EndsOnTheBooksLastPageAndScrolls() {
        val s = Sketch025()
        // 30 s is offset 14.75, past the last interpage: its right page, intro-08, in full
        val log = start(s).draw(30.0)
        // The expected text is the file's lines with empty lines removed.
        assertEquals(File("data/texts/intro-08.txt").readLines().filter { it.isNotEmpty() }, texts(log, "[${s.scroll}]"))
        // now and then a glitch moves them down (a model line)
        assertEquals(listOf(-120, 600).map { "image ${s.scroll.colorBuffer(0)} at (0,$it)" }, log.takeLast(2).map { it.substringBefore(" model=") })
    }
}
