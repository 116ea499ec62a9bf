/*
 * Renders a city scene of extruded building footprints, plus boxes that move along precomputed
 * routes, into a multi-attachment G-buffer, and post-processes it to the screen. Setup loads the
 * route polylines and bakes them into a buffer texture, builds the static ground and building
 * mesh, and wires keyboard, mouse and file-drop handlers that edit a list of camera keyframes.
 * Each frame either drives the camera from those keyframes or leaves it to mouse control, then
 * draws both meshes with shaders that write view position, normal and screen-space velocity, and
 * finally overlays camera settings and a grid of key times.
 */
package studio.rallania.sketches

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.time.LocalDateTime
import java.util.Random
import kotlin.math.floor
import org.openrndr.Program
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BufferTexture
import org.openrndr.draw.ColorBuffer
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.DepthTestPass
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.FontImageMap
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexElementType
import org.openrndr.draw.colorBuffer
import org.openrndr.draw.isolatedWithTarget
import org.openrndr.draw.renderTarget
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.math.Vector3
import org.openrndr.math.dot
import org.openrndr.math.transforms.perspectiveDegrees
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.contour
import studio.rallania.camera.CameraKey
import studio.rallania.camera.CameraKeyframer
import studio.rallania.camera.FirstPersonCamera
import studio.rallania.camera.TweenMode
import studio.rallania.modeling.extrudeContour
import studio.rallania.post.PostProcessor
import studio.rallania.screens.loadMapScene

class Sketch020() : Program() {

    /**
     * Static mesh holding the ground slab and every building, drawn in one call using the first
     * vertexCount vertices.
     */
    lateinit var randomMesh: VertexBuffer
    lateinit var transforms: VertexBuffer

    /**
     * Single box, 0.375 wide, 3 long and 0.375 tall, drawn many times by instancing; the vertex
     * shader places each instance on a route.
     */
    lateinit var box: VertexBuffer
    lateinit var boxTransforms : VertexBuffer

    var boxVertexCount = 0

    var vertexCount = 0

    lateinit var postProcessor: PostProcessor
    lateinit var result : ColorBuffer
    lateinit var gbuffer : RenderTarget

    /**
     * Route samples read by the box shader through texelFetch, 256 texels per route, in route
     * order.
     */
    lateinit var routeTable : BufferTexture

    val camera = FirstPersonCamera()

    /**
     * View matrix of the previous frame, passed to both shaders so each vertex can be projected
     * twice to get motion vectors.
     */
    var previousViewMatrix = Matrix44.IDENTITY

    val cameraKeyFramer = CameraKeyframer()

    /**
     * Tween mode and time step given to the next key added with "a"; both are shown in the
     * on-screen overlay.
     */
    var activeTweenMode  = TweenMode.EXPO_STAIR_4
    var activeInterval = 1.0

    /**
     * While true, draw() takes camera state from the keyframer, timed from replayStart.
     */
    var replayAnimation = false
    var replayStart = 0.0
    lateinit var font: FontImageMap

    private lateinit var routes: List<ShapeContour>

    /**
     * Runs once before draw(); every lateinit field except transforms and boxTransforms is filled
     * with data here, so draw() relies on this having finished.
     */
    override fun setup() {
        font  = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)
        result = colorBuffer(width, height)

        val json = File("data/routes-small-400-3.json").readText()
        val routePoints = Gson().fromJson<RouteList>(json, RouteList::class.java)

        // Routes are open polylines, so sampling them never wraps from the last point back to the
        // first.
        routes = routePoints.values.map {
            ShapeContour.fromPoints(it, false)
        }

        // 256 samples per route, each padded to RGBA
        routeTable = BufferTexture.create(routes.size * 256, ColorFormat.RGBa, ColorType.FLOAT32)
        // t = p/255 puts sample 0 on the route start and sample 255 on its end; each texel becomes
        // (x, y, 0, 0), so the shader's .xyz reads a height of 0.
        routeTable.put {
            for (c in routes) {
                for (p in 0 until 256) {
                    val pos = c.position(p/255.0)
                    write(pos)
                    write(0.0f, 0.0f)
                }
            }
        }

        // Four colour attachments plus depth; the shade styles send position, normal and velocity
        // to their named attachments by index, and albedo, the first attachment, receives the fill
        // colour.
        gbuffer = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("velocity", ColorFormat.RG, ColorType.FLOAT16)
            depthBuffer()
        }
        postProcessor = PostProcessor(width, height)
        val mapScene = loadMapScene(File("output.json"))

        box = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            attribute("objectId", 1, VertexElementType.FLOAT32)
            attribute("up", 3, VertexElementType.FLOAT32)
        }, 80)

        // put returns how many vertices were written, and only that many are drawn later, not the
        // 80 allocated.
        boxVertexCount = box.put {
            // Rectangle centred on the origin: x from -0.1875 to 0.1875, y from -1.5 to 1.5.
            val c = contour {
                moveTo(Vector2(-0.375 * 0.5, -3.0 * 0.5))
                lineTo(cursor + Vector2(0.375, 0.0))
                lineTo(cursor + Vector2(0.0, 3.0))
                lineTo(cursor - Vector2(0.375, 0.0))
                lineTo(cursor - Vector2(0.0, 3.0))
            }
            extrudeContour(c, 0.375, 0.0, this, false, false)
        }

        // Only its size is used: draw() takes boxTransforms.vertexCount, 400000, as the instance
        // count.
        boxTransforms = vertexBuffer(vertexFormat {
            attribute("transform", 16, VertexElementType.FLOAT32)
        }, 400000)

        randomMesh = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            attribute("objectId", 1, VertexElementType.FLOAT32)
            attribute("up", 3, VertexElementType.FLOAT32)
        }, 600000)

        vertexCount = randomMesh.put {
            val c = contour {
                // Ground rectangle reaching 200 units past the map bounds on every side, extruded
                // 300 units with objectId 0.
                moveTo(mapScene.bounds.corner - Vector2(200.0, 200.0))
                lineTo(cursor + Vector2(mapScene.bounds.width + 400.0, 0.0))
                lineTo(cursor + Vector2(0.0, mapScene.bounds.height + 400.0))
                lineTo(cursor + Vector2(-(mapScene.bounds.width + 400.0), 0.0))
                lineTo(cursor + Vector2(0.0, -(mapScene.bounds.height + 400.0)))
            }

            extrudeContour(c, 300.0, 0.0, this, false, false)

            // A fixed seed gives every building the same height on each run.
            val random = Random(303808909)
            // objectId starts at 1 so that 0 stays with the ground slab; the fragment shader uses
            // it to vary shading per building.
            mapScene.buildings.forEachIndexed { index, it ->
                val objectId = index + 1.0
                val shape = ShapeContour.fromPoints(it, true)
                // Heights fall in 5 to 55 units.
                val height = 5.0 + 50.0 * random.nextDouble()

                extrudeContour(shape, height, objectId, this, true, false)
            }
        }

        transforms = vertexBuffer(vertexFormat {
            attribute("transform", 16, VertexElementType.FLOAT32)
        }, 1000)

        // update() is needed after setting the position so viewMatrix reflects it before the first
        // frame.
        camera.position = Vector3(0.0, 200.0, 100.0)
        camera.update()
        mouse.scrolled.listen {
            camera.mouseScrolled(it)
        }
        mouse.moved.listen {
            camera.mouseMoved(it)
        }

        // Dropping a JSON array of camera keys replaces the whole key list; only the first dropped
        // file is read.
        window.drop.listen {
            val json = it.files.first().readText()
            val parsed = Gson().fromJson<Array<CameraKey>>(json, Array<CameraKey>::class.java)
            val keys = parsed.toList()

            cameraKeyFramer.keys.clear()
            cameraKeyFramer.keys.addAll(keys)
        }

        // Appends a key from the current camera state, timed activeInterval after the last key.
        // With no keys, last starts at -activeInterval, so the first key lands at time 0; with
        // interval 1 and keys at 0 and 1, the next one gets 2.
        keyboard.keyDown.filter { it.name == "a" }.listen {
            var last = -activeInterval
            if (cameraKeyFramer.keys.size > 0) {
                last = cameraKeyFramer.keys.last().time

            }

            cameraKeyFramer.keys.add(CameraKey(camera.position,
                    camera.cameraQuat,
                    camera.fov,
                    camera.aperture,
                    camera.focalPlane,
                    camera.focalLength,
                    camera.exposure, camera.centerX, camera.centerY, last + activeInterval, activeTweenMode))
        }

        keyboard.keyDown.filter { it.name == "c" }.listen {
            cameraKeyFramer.keys.clear()
            replayAnimation = false
        }

        // "l" and "k" step the interval by one; nothing stops it reaching zero or going negative.
        keyboard.keyDown.filter { it.name == "l" }.listen {
            activeInterval += 1.0
        }
        keyboard.keyDown.filter { it.name == "k" }.listen {
            activeInterval += -1.0
        }

        keyboard.keyDown.filter { it.name == "p" }.listen {
            // Cycles forward through TweenMode, wrapping from the last mode to the first.
            activeTweenMode = TweenMode.values()[(activeTweenMode.ordinal + 1) % TweenMode.values().size]
        }

        keyboard.keyDown.filter { it.name == "o" }.listen {
            // floorMod keeps the index in range, so stepping back from ordinal 0 gives the last
            // mode.
            activeTweenMode = TweenMode.values()[Math.floorMod(activeTweenMode.ordinal - 1, TweenMode.values().size)]
        }

        keyboard.keyDown.filter { it.name == "x" }.listen {
            if (cameraKeyFramer.keys.size > 0) {
                // Removes only the most recent key; on an empty list nothing happens.
                cameraKeyFramer.keys.removeAt(cameraKeyFramer.keys.lastIndex)
            }
        }

        // Toggling on restarts playback from key time 0 by saving the current clock.
        keyboard.keyDown.filter { it.name == "r" }.listen {
            replayAnimation = !replayAnimation
            if (replayAnimation) {
                replayStart = seconds
            }
        }

        // "q" and "w" copy the orientation or position of the last key onto the live camera so a
        // new key can continue from it.
        keyboard.keyDown.filter { it.name == "q" }.listen {
            if (cameraKeyFramer.keys.size > 0) {
                camera.cameraQuat = cameraKeyFramer.keys.last().orientation
            }
        }

        keyboard.keyDown.filter { it.name == "w" }.listen {
            if (cameraKeyFramer.keys.size > 0) {
                camera.position = cameraKeyFramer.keys.last().position
            }
        }

        keyboard.keyDown.filter { it.name == "s" }.listen {
            // The file name has minute resolution, so two saves within the same minute write to
            // the same file.
            val dt = LocalDateTime.now()

            val f = File("camera-recording-${dt.month.value}-${dt.dayOfMonth}_${dt.hour}-${dt.minute}.json")
            val s = GsonBuilder().setPrettyPrinting().create().toJson(cameraKeyFramer.keys)
            f.writeText(s)
        }
    }

    var frame = 0

    /**
     * Draws the scene into the G-buffer, post-processes it into result, then draws text and the
     * key grid directly on screen.
     */
    override fun draw() {
        drawer.isolatedWithTarget(gbuffer) {
            if (replayAnimation) {
                // Elapsed seconds are scaled by 59/30, so after 3 seconds the keyframer is sampled
                // at about 5.9.
                val frame = cameraKeyFramer.frame((seconds - replayStart) *(59.0 / 30.0))
                camera.position = frame.position

                camera.cameraQuat = frame.orientation
                camera.fov = frame.fov
                camera.aperture = frame.aperture
                camera.focalLength = frame.focalLength
                camera.focalPlane = frame.focalPlane
                camera.exposure = frame.exposure
                camera.centerX = frame.centerX
                camera.centerY = frame.centerY
                // update() rebuilds viewMatrix from the new position and orientation before it is
                // read a few lines below.
                camera.update()
            }

            drawer.background(ColorRGBa.PINK)
            drawer.perspective(camera.fov, width * 1.0 / height, 0.1, 1400.0)
            // The lens centre offsets are scaled by 0.1 and passed as the projection's off-centre
            // shift.
            drawer.projection = perspectiveDegrees(camera.fov, width * 1.0 / height, 0.1, 1400.0, camera.centerX * 0.1, camera.centerY * 0.1)
            drawer.view = camera.viewMatrix

            drawer.translate(-500.0, -500.0, 0.0)
            // The post-processor gets the same projection and lens values used for this frame's
            // geometry.
            postProcessor.projection = drawer.projection
            postProcessor.aperture = camera.aperture
            postProcessor.focalLength = camera.focalLength
            postProcessor.focalPlane = camera.focalPlane
            postProcessor.exposure = camera.exposure
            drawer.fill = ColorRGBa.WHITE.shade(0.05)
            drawer.depthWrite = true
            drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL

            drawer.shadeStyle = shadeStyle {

                parameter("time", seconds)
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

                // oldPosition and the new x_position are projected with the previous and current
                // view matrices, and both clip positions go to the fragment stage to form a
                // velocity.
                vertexTransform = """

                    vec3 oldPosition = x_position +  (0.5+0.5*cos(objectId +.1*p_time-0.1/30.0)) * up * 40.0 * 0.0;
                    oldPosition += (0.5 + 0.5 * cos(objectId *0.4 + p_time)) * normal*10.0 * 0.0;
                    x_position +=(cos(objectId + 0.1*p_time)*0.5+0.5) * up * 40.0 * 0.0;
                    x_position +=  (0.5 + 0.5 * cos(objectId *0.4 + p_time)) * normal*10.0 * 0.0;
                    previousView = (p_previousViewMatrix * vec4( oldPosition, 1.0));
                    vec4 pclip = projectionMatrix * previousView;
                    //pclip.xyz /= pclip.w;
                    previousClip = pclip;
                    //x_position += x_normal*(cos(x_position.x+x_position.y+p_time)*10.0+10.0);
                    currentClip = projectionMatrix * viewMatrix * vec4(x_position, 1.0);


                """

                // The velocity is the difference of the two positions after perspective divide,
                // scaled to a 1280x720 frame. Fill is varied per building by objectId and height,
                // then divided by max(1, -z/10 - 20), so surfaces within 200 units keep full
                // brightness and a point at view depth 400 gets 1/20.
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 1.0;
                    o_velocity.xy = (currentClip/currentClip.w - previousClip/previousClip.w).xy*vec2(1280, 720)*0.05;
                    //x_fill.rgb += (object.normal.z) * vec3(1.0, 1.05, 1.1) * (0.5+0.5*cos(object.position.x*0.01+0.01*object.position.y));
                    //x_fill.rgb *= (sin(object.position.z*4.0)*0.5+0.5);
                    x_fill.rgb *= cos(v_objectId+object.position.z*4.0)*0.5+0.5;
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);
                    //x_fill.rgb += vec3(0.1);
                    """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
                output("velocity", gbuffer.colorBufferIndex("velocity"))
                // The value is captured when the style is built, so this frame's draw still sees
                // the view matrix stored at the end of the last frame.
                parameter("previousViewMatrix", previousViewMatrix)
            }
            drawer.vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES, 0, vertexCount)

            drawer.shadeStyle = shadeStyle {

                parameter("time", seconds)
                vertexPreamble = """
                    out vec4 previousView;
                    out vec4 previousClip;
                    out vec4 currentClip;
                    out vec3 objPos;
                """

                fragmentPreamble = """
                    in vec4 previousView;
                    in vec4 previousClip;
                    in vec4 currentClip;
                    in vec3 objPos;
                """

                // Each instance follows route instance%3000 and moves 10 samples per second,
                // offset along the route by its own index. Example: instance 5 at time 2.35 gives
                // fi 23.5, samples 28, 29 and 30, and f 0.5; the previous-frame pass uses fi minus
                // 1/3, which gives sample 28 with pf about 0.17. Segment directions and their
                // perpendiculars are blended by smoothstep to orient the box, the local y axis
                // follows the route, and the box length shrinks to zero near samples 0 and 255.
                // Lateral and height offsets come from cos(instance), so each box keeps a fixed
                // lane.
                vertexTransform = """



                    int path = (instance%3000);
                    float fi = p_time*10.0;
                    float pfi = fi - 10.0/30.0;

                    int index0 = int(instance+int(fi)  )%256;
                    int index1 = min(255, index0 + 1);
                    int index2 = min(255, index0 + 2);
                    float f = fi - int(fi);

                    int pindex0 = int(instance+int(pfi)  )%256;
                    int pindex1 = min(255, pindex0 + 1);
                    int pindex2 = min(255, pindex0 + 2);
                    float pf = pfi - int(pfi);


                    vec3 ipos0 = texelFetch(p_positions, path*256+index0 ).xyz;// + vec3(0.0, 0.0, 10.0);
                    vec3 ipos1 = texelFetch(p_positions, path*256+index1 ).xyz;// + vec3(0.0, 0.0, 10.0);
                    vec3 ipos2 = texelFetch(p_positions, path*256+index2 ).xyz;// + vec3(0.0, 0.0, 10.0);

                    vec3 pipos0 = texelFetch(p_positions, path*256+pindex0 ).xyz;// + vec3(0.0, 0.0, 10.0);
                    vec3 pipos1 = texelFetch(p_positions, path*256+pindex1 ).xyz;// + vec3(0.0, 0.0, 10.0);
                    vec3 pipos2 = texelFetch(p_positions, path*256+pindex2 ).xyz;// + vec3(0.0, 0.0, 10.0);


                    vec2 d0 = ipos1.xy - ipos0.xy;
                    vec2 n0 = vec2(-d0.y, d0.x);

                    vec2 d1 = ipos2.xy - ipos1.xy;
                    vec2 n1 = vec2(-d1.y, d1.x);

                    vec2 pd0 = pipos1.xy - pipos0.xy;
                    vec2 pn0 = vec2(-pd0.y, pd0.x);

                    vec2 pd1 = pipos2.xy - pipos1.xy;
                    vec2 pn1 = vec2(-pd1.y, pd1.x);



                    float sf = smoothstep(0.0, 1.0, f);
                    vec2 d = (1.0-sf) * d0 + sf * d1;
                    vec2 n = (1.0-sf) * n0 + sf * n1;

                    float psf = smoothstep(0.0, 1.0, pf);
                    vec2 pd = (1.0-psf) * pd0 + psf * pd1;
                    vec2 pn = (1.0-psf) * pn0 + psf * pn1;



                    mat3 tbn = mat3( vec3(normalize(n), 0.0), vec3(normalize(d), 0.0), vec3(0.0, 0.0, 1.0));
                    mat3 ptbn = mat3( vec3(normalize(pn), 0.0), vec3(normalize(pd), 0.0), vec3(0.0, 0.0, 1.0));


                    float ifi = mod(instance + fi,256.0);
                    x_position.z+=0.75/4.0;
                    x_position.y *= smoothstep(0.0, 2.0, ifi) * smoothstep(255,253, ifi);
                    objPos = x_position;
                    x_position = tbn * x_position;
                    vec3 pposition = ptbn * objPos;


                    x_position += ipos0 * (1.0-f) + ipos1 * f;
                    x_position.xy += cos(instance)*n*2.0;
                    x_position.z += cos(instance)*10.0 + 20.0;

                    pposition += pipos0 * (1.0-pf) + pipos1 * pf;
                    pposition.xy += cos(instance)*pn*2.0;
                    pposition.z += cos(instance)*10.0 + 20.0;


                    currentClip = projectionMatrix * x_viewMatrix *   vec4(x_position, 1.0);


                    previousView = (p_previousViewMatrix * vec4( pposition, 1.0));
                    vec4 pclip = projectionMatrix * previousView;
                    previousClip = pclip;

                """

                // Velocity uses 0.5 instead of the 0.05 of the building pass, ten times larger.
                // The half of the box with local y above 0 gets extra brightness, and the fill is
                // scaled per instance by cos(v_instance) and dimmed with distance as for
                // buildings.
                fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 0.0;
                    o_velocity.xy = (currentClip/currentClip.w - previousClip/previousClip.w).xy*vec2(1280, 720)*0.5;
                    x_fill.rgb += vec3(4.0) * max(0.0, objPos.y);
                    //x_fill.rgb += (object.normal.z) * vec3(1.0, 1.05, 1.1) * (0.5+0.5*cos(object.position.x*0.01+0.01*object.position.y));
                    //x_fill.rgb *= (sin(object.position.z*4.0)*0.5+0.5);
                    //x_fill.rgb *= cos(v_objectId+object.position.z*4.0)*0.5+0.5;
                    x_fill.rgb *= cos(v_instance)*0.5+0.5;;
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);

                    """
                output("position", gbuffer.colorBufferIndex("position"))
                output("normal", gbuffer.colorBufferIndex("normal"))
                output("velocity", gbuffer.colorBufferIndex("velocity"))
                parameter("previousViewMatrix", previousViewMatrix)
                // Binds the baked route table to the p_positions sampler read by texelFetch.
                parameter("positions", routeTable)
            }

            // Stored after both styles have captured the old value, so the next frame gets this
            // frame's view as its previous one.
            previousViewMatrix = drawer.view
            drawer.fill = ColorRGBa.PINK.toLinear()
            // Draws instances of the box vertices only, with no per-instance attribute buffers.
            drawer.vertexBufferInstances(listOf(box), emptyList(), DrawPrimitive.TRIANGLES, boxTransforms.vertexCount, 0, boxVertexCount)
            fill = ColorRGBa.BLACK
        }
        // Turns the G-buffer attachments into the final image in result, which is then drawn full
        // screen.
        postProcessor.apply(gbuffer, result)

        drawer.image(result)
        frame++


        drawer.fontMap = font
        drawer.fill = ColorRGBa(1.0, 0.5, 0.0)
        drawer.text("aperture: ${camera.aperture}", 40.0, 100.0)
        drawer.text("exposure: ${camera.exposure}", 40.0, 120.0)
        drawer.text("focal plane: ${camera.focalPlane}", 40.0, 140.0)
        drawer.text("focal length: ${camera.focalLength}", 40.0, 160.0)
        drawer.text("fov: ${camera.fov}", 40.0, 180.0)
        drawer.text("center: ${camera.centerX} ${camera.centerY}", 40.0, 200.0)
        drawer.text("tween: ${activeTweenMode.name}", 40.0, 220.0)
        drawer.text("interval: ${activeInterval}", 40.0, 240.0)
        if (cameraKeyFramer.keys.size > 0) {
            val last = cameraKeyFramer.keys.last()
            drawer.text("last: ${last.time}", 40.0, 260.0)
            drawer.text("distance from last: ${(camera.position - last.position).length}", 40.0, 280.0)
            // Dot product of the normalized quaternions: 1 or -1 means the same orientation as the
            // last key, and values near 0 a large rotation.
            drawer.text("rotation from last: ${camera.cameraQuat.normalized.dot(last.orientation.normalized)}", 40.0, 300.0)
        }

        // Keys are plotted 16 per row near the right edge, one 16-pixel cell per time unit. A key
        // at time 18 goes to x = width - 268 and y = 116.
        val circles = cameraKeyFramer.keys.map {

            val x = it.time % 16.0 * 16.0 + (width-300)
            val y = floor(it.time/16.0) * 16.0 + 100.0
            Vector2(x, y)

        }

        drawer.circles(circles, 6.0)

    }
}
