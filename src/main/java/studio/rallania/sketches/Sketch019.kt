/*
 * Renders a deferred city scene with OPENRNDR. Setup loads route polylines, a map of building
 * footprints and a font, bakes each route into 256 samples in a float buffer texture, and builds
 * two meshes: one for the ground slab and buildings, and a small box drawn as many instances. Each
 * draw writes albedo, view-space position, normal and screen velocity into the g-buffer, hands it
 * with the camera's lens settings to the post processor, then overlays text and a keyframe chart.
 * Velocity compares each vertex under this frame's view with the view stored from the previous
 * frame, so that field must be updated only after the shade styles are built. Keyboard, mouse and
 * file-drop listeners edit a list of camera keyframes, and replay drives the camera from that
 * list.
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

class Sketch019 : Program() {
    /**
     * Holds the ground slab and the extruded building footprints in room for 600000 vertices;
     * vertexCount keeps how many of them put actually wrote.
     */
    lateinit var randomMesh: VertexBuffer
    lateinit var transforms: VertexBuffer


    /**
     * Template mesh for one box instance; boxVertexCount is the vertex count put returned for it.
     */
    lateinit var box: VertexBuffer
    /**
     * Its vertexCount of 400000 is passed as the instance count when the boxes are drawn, and the
     * box vertex shader places each instance from the route table by its instance index.
     */
    lateinit var boxTransforms: VertexBuffer
    var boxVertexCount: Int = 0

    var vertexCount: Int = 0
    lateinit var postProcessor: PostProcessor
    lateinit var result: ColorBuffer
    lateinit var gbuffer: RenderTarget


    /**
     * Texel path*256+i holds the point of route number path at parameter i/255, with z and w zero;
     * the box vertex shader reads it with texelFetch.
     */
    lateinit var routeTable: BufferTexture

    val camera = FirstPersonCamera()
    /**
     * View matrix of the prior frame; it starts as identity, so first-frame velocities are
     * measured against identity.
     */
    var previousViewMatrix = Matrix44.IDENTITY


    val cameraKeyFramer = CameraKeyframer()

    /**
     * Tween mode and time step given to each new keyframe; p and o cycle the mode, and l and k
     * change the step by one.
     */
    var activeTweenMode = TweenMode.EXPO_STAIR_4
    var activeInterval = 1.0
    /**
     * While true, draw overwrites the camera from the keyframer, using the time elapsed since
     * replayStart.
     */
    var replayAnimation = false
    var replayStart = 0.0

    lateinit var font: FontImageMap
    lateinit private var routes: List<ShapeContour>

    override fun setup() {
        font = FontImageMap.fromUrl("file:data/fonts/IBMPlexMono-Bold.ttf", 16.0)
        result = colorBuffer(width, height)

        // Each list in the parsed values becomes an open contour; readText throws if the file is
        // not there.
        val routePoints = Gson().fromJson<RouteList>(File("data/routes-small-400-3.json").readText(), RouteList::class.java)
        routes = routePoints.values.map {
            ShapeContour.fromPoints(it, false)
        }
        // One RGBA float32 texel per sample gives 256 texels per route; for example, 3 routes need
        // 768 texels.
        routeTable = BufferTexture.create(routes.size * 256, ColorFormat.RGBa, ColorType.FLOAT32)
        // 256 samples per route, each position padded to four components
        routeTable.put {
            for (contour in routes) {
                for (i in 0 until 256) {
                    // i/255 runs t from 0.0 to 1.0 inclusive, so sample 0 is the route start and
                    // sample 255 its end.
                    val position = contour.position((i.toDouble() / 255.0))
                    write(position)
                    write(0.0f, 0.0f)
                }
            }
        }
        // Albedo, position and normal are half-float RGBA and velocity is half-float RG; both
        // shade styles bind position, normal and velocity to these attachments by name.
        gbuffer = renderTarget(width, height) {
            colorBuffer("albedo", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("position", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("normal", ColorFormat.RGBa, ColorType.FLOAT16)
            colorBuffer("velocity", ColorFormat.RG, ColorType.FLOAT16)
            depthBuffer()
        }


        postProcessor = PostProcessor(width, height)

        // Its bounds size the ground slab, and each entry of its buildings list becomes an
        // extruded footprint.
        val map = loadMapScene(File("output.json"))

        box = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            attribute("objectId", 1, VertexElementType.FLOAT32)
            attribute("up", 3, VertexElementType.FLOAT32)
        }, 80)

        // Rectangle 0.375 wide (x from -0.1875 to 0.1875) and 3.0 long (y from -1.5 to 1.5),
        // extruded 0.375; the shader maps local y onto the route tangent, so the long side follows
        // the path.
        boxVertexCount = box.put {
            contour {
                moveTo(Vector2(-0.5 * 0.375, -0.5 * 3.0))
                lineTo(cursor + Vector2(0.5 * 0.375 + 0.5 * 0.375, 0.0))
                lineTo(cursor + Vector2(0.0, 3.0))
                lineTo(cursor - Vector2(0.5 * 0.375 + 0.5 * 0.375, 0.0))
                lineTo(cursor - Vector2(0.0, 3.0))
            }.extrudeContour(0.375, 0.0, this, closed = false)

        }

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
            contour {
                // Ground outline is the map bounds grown by 200 on every side; bounds of 1000 by
                // 800 give a 1400 by 1200 rectangle, extruded 300.
                moveTo(map.bounds.corner - Vector2(200.0, 200.0))
                lineTo(cursor + Vector2(map.bounds.width + 400.0, 0.0))
                lineTo(cursor + Vector2(0.0, map.bounds.height + 400.0))
                lineTo(cursor + Vector2(-(map.bounds.width + 400.0), 0.0))
                lineTo(cursor + Vector2(0.0, -(map.bounds.height + 400.0)))
            }.extrudeContour(300.0, 0.0, this, closed = false)

            // A fixed seed makes the building heights, between 5 and 55, the same on every run.
            val random = Random(303808909)
            map.buildings.forEachIndexed { index, it ->
                val shape = ShapeContour.fromPoints(it, true)
                // Buildings pass index + 1 as the second argument (1, 2, 3 and so on), where the
                // ground passed 0.0.
                shape.extrudeContour(5.0 + random.nextDouble() * 50.0, index + 1.0, this, closed = true)
            }

        }

        transforms = vertexBuffer(vertexFormat {
            attribute("transform", 16, VertexElementType.FLOAT32)
        }, 1000)

        camera.position = Vector3(0.0, 200.0, 100.0)

        camera.update()

        mouse.scrolled.listen {
            camera.mouseScrolled(it)
        }

        mouse.moved.listen {
            camera.mouseMoved(it)
        }

        // Dropping a JSON array of CameraKey replaces the whole key list; only the first dropped
        // file is read, and first() throws if the drop carries none.
        window.drop.listen {
            val json = it.files.first().readText()
            val parsed = Gson().fromJson<Array<CameraKey>>(json, Array<CameraKey>::class.java)
            val keys = parsed.toList()
            cameraKeyFramer.keys.clear()
            cameraKeyFramer.keys.addAll(keys)
        }

        keyboard.keyDown.filter {
            it.name == "a"
        }.listen {
            // With no keys, last is -activeInterval, so the first key lands at time 0; later keys
            // follow at the newest key's time plus the interval, so an interval of 1 gives 0, 1,
            // 2.
            val last = if (cameraKeyFramer.keys.size > 0) cameraKeyFramer.keys.last().time
            else -activeInterval
            // Snapshot of every camera and lens setting shown in the overlay, plus the active
            // tween mode.
            cameraKeyFramer.keys += CameraKey(camera.position, camera.cameraQuat,
                    camera.fov, camera.aperture, camera.focalPlane, camera.focalLength,
                    camera.exposure, camera.centerX, camera.centerY, last + activeInterval, activeTweenMode)
        }

        keyboard.keyDown.filter {
            it.name == "c"
        }.listen {
            cameraKeyFramer.keys.clear()
            replayAnimation = false
        }

        keyboard.keyDown.filter {
            it.name == "l"
        }.listen {
            activeInterval = activeInterval + 1.0
        }

        keyboard.keyDown.filter {
            it.name == "k"
        }.listen {
            activeInterval = activeInterval - 1.0
        }

        keyboard.keyDown.filter {
            it.name == "p"
        }.listen {
            // Steps to the next mode, wrapping from the last mode back to the first.
            activeTweenMode = TweenMode.values()[(activeTweenMode.ordinal + 1) % TweenMode.values().size]
        }

        keyboard.keyDown.filter {
            it.name == "o"
        }.listen {
            // Kotlin's % keeps the sign of the dividend, so from ordinal 0 the result of -1 % n is
            // -1; adding n and taking % again yields n - 1, the last mode.
            activeTweenMode = TweenMode.values()[((activeTweenMode.ordinal - 1) % TweenMode.values().size + TweenMode.values().size) % TweenMode.values().size]
        }

        keyboard.keyDown.filter {
            it.name == "x"
        }.listen {
            if (cameraKeyFramer.keys.size > 0) {
                // Removes only the newest key and does nothing on an empty list.
                cameraKeyFramer.keys.removeAt(cameraKeyFramer.keys.lastIndex)
            }
        }

        keyboard.keyDown.filter {
            it.name == "r"
        }.listen {
            // Turning replay on records the start time, so playback begins at keyframer time 0.
            replayAnimation = !replayAnimation
            if (replayAnimation) {
                replayStart = seconds
            }
        }

        keyboard.keyDown.filter {
            it.name == "q"
        }.listen {
            if (cameraKeyFramer.keys.size > 0) {
                // q and w copy the orientation or the position of the newest key back into the
                // live camera.
                camera.cameraQuat = cameraKeyFramer.keys.last().orientation
            }
        }

        keyboard.keyDown.filter {
            it.name == "w"
        }.listen {
            if (cameraKeyFramer.keys.size > 0) {
                camera.position = cameraKeyFramer.keys.last().position
            }
        }

        keyboard.keyDown.filter {
            it.name == "s"
        }.listen {
            val dt = LocalDateTime.now()

            // The name uses month, day, hour and minute, so two saves within the same minute write
            // to the same file in the working directory.
            val f = File("camera-recording-${dt.month.value}-${dt.dayOfMonth}_${dt.hour}-${dt.minute}.json")
            val s = GsonBuilder().setPrettyPrinting().create().toJson(cameraKeyFramer.keys)
            f.writeText(s)
        }
    }


    var frame = 0
    override fun draw() {
        // Everything up to the end of this block renders into the g-buffer attachments, not to the
        // window.
        drawer.isolatedWithTarget(gbuffer) {
            if (replayAnimation) {
                // Keyframer time is the seconds since replay started, times 59/30; camera.update()
                // runs only after every field has been copied.
                val keyFrame = cameraKeyFramer.frame((seconds - replayStart) * (59.0 / 30.0))
                camera.position = keyFrame.position
                camera.cameraQuat = keyFrame.orientation
                camera.fov = keyFrame.fov
                camera.aperture = keyFrame.aperture
                camera.focalLength = keyFrame.focalLength
                camera.focalPlane = keyFrame.focalPlane
                camera.exposure = keyFrame.exposure
                camera.centerX = keyFrame.centerX
                camera.centerY = keyFrame.centerY

                camera.update()
            }
            drawer.background(ColorRGBa.PINK)
            // The projection set here is replaced by the next statement, which shifts the frustum
            // by 0.1 times centerX and centerY; near is 0.1 and far is 1400.
            drawer.perspective(camera.fov, width * 1.0 / height, 0.1, 1400.0)
            drawer.projection = perspectiveDegrees(camera.fov, width * 1.0 / height, 0.1, 1400.0,
                    camera.centerX * 0.1, camera.centerY * 0.1)

            drawer.view = camera.viewMatrix

            // Moves both meshes by -500 in x and y under the camera view.
            drawer.translate(-500.0, -500.0, 0.0)
            // The post processor receives the same projection and lens values the frame was drawn
            // with.
            postProcessor.projection = drawer.projection
            postProcessor.aperture = camera.aperture
            postProcessor.focalLength = camera.focalLength
            postProcessor.focalPlane = camera.focalPlane
            postProcessor.exposure = camera.exposure

            drawer.fill = ColorRGBa.WHITE.shade(0.05)


            drawer.depthWrite = true
            drawer.depthTestPass = DepthTestPass.LESS_OR_EQUAL
            // Scene style: projects each vertex twice, once with last frame's view into
            // previousClip and once with this frame's view into currentClip, and writes view-space
            // position and normal to the g-buffer.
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
                // Velocity is the NDC difference times 1280 by 720 times 0.05, so an NDC x shift
                // of 0.01 gives 0.64. Fill is striped by cos(objectId + z*4), a height period of
                // about 1.57 with a phase per object. It is then divided by max(1, -z/10 - 20),
                // which leaves it unchanged up to 210 units ahead of the camera and divides it by
                // 20 at 400.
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
                // The value is read when the style is built, so it still holds last frame's view
                // here.
                parameter("previousViewMatrix", previousViewMatrix)

            }
            // Draws only the vertices put wrote, not the full buffer capacity.
            drawer.vertexBuffer(randomMesh, DrawPrimitive.TRIANGLES, 0, vertexCount)

            // Box style: it stays set for the instanced box draw below.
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
                // Each instance rides route instance % 3000 at sample (instance + floor(time*10))
                // % 256, so instance 5 at time 2.35 uses samples 28 and 29 with f = 0.5. The
                // tangents and perpendiculars of the next two segments are blended by
                // smoothstep(f) into a basis that sends local x along the perpendicular, y along
                // the tangent and z up. Length along y fades to zero over two samples at each
                // route end. Height is 20 + 10cos(instance). The same steps at time*10 - 10/30
                // give the previous-frame position used for velocity.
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
                // Velocity is scaled by 0.5 here, ten times the scene style's scale. Fill gains 4
                // per unit of faded local y, brightening the half of the box that faces the
                // direction of travel. It is then scaled per instance by 0.5 + 0.5cos(instance)
                // and faded with distance as in the scene style.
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
                // The route table is exposed to the shader as p_positions.
                parameter("positions", routeTable)

            }
            // Stored only after both styles captured the old value; assigning it earlier would
            // make the previous and current views equal, and camera motion would then add no
            // velocity.
            previousViewMatrix = drawer.view

            drawer.fill = ColorRGBa.PINK.toLinear()
            // Instanced draw using the box style still set on the drawer, with
            // boxTransforms.vertexCount as the number of instances.
            drawer.vertexBufferInstances(listOf(box), emptyList(), DrawPrimitive.TRIANGLES, boxTransforms.vertexCount, 0, boxVertexCount)
            fill = ColorRGBa.BLACK
        }

        // The post processor reads the finished g-buffer into result, and result then fills the
        // window.
        postProcessor.apply(gbuffer, result)
        drawer.image(result)
        frame++

        drawer.fontMap = font
        // The overlay is drawn after the post pass, so the post processor does not affect it.
        drawer.fill = ColorRGBa(1.0, 0.5, 0.0)
        drawer.text("aperture: ${camera.aperture}", 40.0, 100.0)
        drawer.text("exposure: ${camera.exposure}", 40.0, 120.0)
        drawer.text("focal plane: ${camera.focalPlane}", 40.0, 140.0)
        drawer.text("focal length: ${camera.focalLength}", 40.0, 160.0)
        drawer.text("fov: ${camera.fov}", 40.0, 180.0)
        drawer.text("center: ${camera.centerX} ${camera.centerY}", 40.0, 200.0)
        drawer.text("tween: ${activeTweenMode.name}", 40.0, 220.0)
        drawer.text("interval: $activeInterval", 40.0, 240.0)
        // Distance and rotation are measured against the newest key; rotation is the dot product
        // of the normalized quaternions, with magnitude 1 when the orientations match.
        if (cameraKeyFramer.keys.size > 0) {
            val last = cameraKeyFramer.keys.last()
            drawer.text("last: ${last.time}", 40.0, 260.0)
            drawer.text("distance from last: ${(camera.position - last.position).length}", 40.0, 280.0)
            drawer.text("rotation from last: ${dot(camera.cameraQuat.normalized, last.orientation.normalized)}", 40.0, 300.0)

        }

        // Each key is plotted on a grid of 16 per row, starting 300 px from the right edge; a key
        // at time 18 goes to x = width - 268, y = 116.
        drawer.circles(cameraKeyFramer.keys.map {
            val x = it.time % 16 * 16.0 + (width - 300)
            val y = floor(it.time / 16) * 16.0 + 100.0
            Vector2(x, y)
        }, 6.0)
    }
}
