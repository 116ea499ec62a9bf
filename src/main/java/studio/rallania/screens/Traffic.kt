/*
 * Loads route polylines from a compressed JSON file, resamples each one into a GPU buffer texture,
 * and draws many copies of a single extruded box that travel along those routes. The init block
 * fills routeTable and the box vertex buffer once. draw then installs a shade style whose vertex
 * stage reads routeTable by instance number and time, and renders style.trafficCount instances
 * into a g-buffer. Each instance writes its position, its normal and a screen-space velocity found
 * by comparing the current view with the previous frame's view.
 */
package studio.rallania.screens

import java.io.File
import org.openrndr.color.ColorRGBa
import org.openrndr.draw.BufferTexture
import org.openrndr.draw.ColorFormat
import org.openrndr.draw.ColorType
import org.openrndr.draw.DrawPrimitive
import org.openrndr.draw.Drawer
import org.openrndr.draw.RenderTarget
import org.openrndr.draw.VertexBuffer
import org.openrndr.draw.VertexElementType
import org.openrndr.draw.shadeStyle
import org.openrndr.draw.vertexBuffer
import org.openrndr.draw.vertexFormat
import org.openrndr.math.Matrix44
import org.openrndr.math.Vector2
import org.openrndr.shape.ShapeContour
import org.openrndr.shape.contour
import studio.rallania.io.jsonFromLZMA
import studio.rallania.modeling.extrudeContour
import studio.rallania.sketches.RouteList

class Traffic {
    val routeTable: BufferTexture
    val box: VertexBuffer
    val boxVertexCount: Int

    init {
        val routePoints = jsonFromLZMA(
            File("data/routes.json.lzma"),
            RouteList::class.java
        )

        // Each route becomes an open contour, so sampling runs from its first point to its last
        // without closing back to the start.
        val routes = routePoints.values.map {
            ShapeContour.fromPoints(it, false)
        }

        // every route is sampled at 256 points, each stored as xy followed by two zero components
        routeTable = BufferTexture.create(routes.size * 256, ColorFormat.RGBa, ColorType.FLOAT32).apply {
            put {
                routes.forEach {
                    // n runs from 0 to 255, so t = n/255 hits both ends: sample 0 is the route
                    // start and sample 255 is its end, and route k fills texels k*256 through
                    // k*256+255.
                    repeat(256) { n ->
                        val p = it.position(n / 255.0)
                        write(p)
                        write(0f, 0f)
                    }
                }
            }
        }

        // The box footprint is 0.375 wide and 3.0 long and is centred on the origin, with 0.375
        // passed to extrudeContour as f.
        val w = 0.75 / 2.0
        val h = 3.0
        val f = 0.75 / 2.0

        // Room for 80 vertices is reserved; boxVertexCount keeps the number that put actually
        // wrote, and only that many are drawn.
        box = vertexBuffer(vertexFormat {
            position(3)
            normal(3)
            attribute("objectId", 1, VertexElementType.FLOAT32)
            attribute("up", 3, VertexElementType.FLOAT32)
        }, 8 * 10)
        boxVertexCount = box.put {
            extrudeContour(
                contour {
                    // The path starts at (-0.1875, -1.5) and walks the rectangle's edges back to
                    // that point through cursor-relative steps.
                    moveTo(-Vector2(w/2.0, h/2.0))
                    lineTo(cursor + Vector2(w, 0.0))
                    lineTo(cursor + Vector2(0.0, h))
                    lineTo(cursor - Vector2(w, 0.0))
                    lineTo(cursor - Vector2(0.0, h))
                },
                f,
                0.0,
                this,
                false
            )
        }

    }

    /**
     * It is read on each draw call, so replacing it changes the instance count from the next frame
     * on.
     */
    var style: TrafficStyle = TrafficStyle()

    /**
     * previousViewMatrix is compared against the current view to produce velocity; pushStyle and
     * popStyle keep the shade style and fill changes from leaking out.
     */
    fun draw(drawer: Drawer, gbuffer: RenderTarget, time: Double, previousViewMatrix: Matrix44) {
        drawer.pushStyle()


        drawer.shadeStyle = shadeStyle {
            parameter("time", time)

            vertexPreamble =
                """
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

                // Each instance follows route instance%3000, starts at sample instance%256 and
                // advances 10 samples per unit of time; pfi sits 10/30 of a sample back for the
                // previous-frame position. For example, at time 1.0 instance 5 gets fi 10, index0
                // 15 and f 0, while pfi is about 9.67, pindex0 is 14 and pf is about 0.67. Segment
                // directions are blended by smoothstep into a frame whose x is the side normal, y
                // the travel direction and z up. The box length fades to zero where ifi is below 2
                // or above 253, so it does not pop when it wraps.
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

            // Velocity is the NDC difference scaled by 1280x720 and 0.05; colour varies per
            // instance through cos(v_instance) and is divided down once view depth passes 210, so
            // z = -410 gives a divisor of 21.
            fragmentTransform = """
                    o_position.xyz = view.position;
                    o_position.w = 1.0;
                    o_normal.xyz = view.normal;
                    o_normal.w = 0.0;
                    o_velocity.xy = (currentClip/currentClip.w - previousClip/previousClip.w).xy*vec2(1280, 720)*0.05;
                    //x_fill.rgb += vec3(4.0) * max(0.0, objPos.y);
                    //x_fill.rgb += (object.normal.z) * vec3(1.0, 1.05, 1.1) * (0.5+0.5*cos(object.position.x*0.01+0.01*object.position.y));
                    //x_fill.rgb *= (sin(object.position.z*4.0)*0.5+0.5);
                    //x_fill.rgb *= cos(v_objectId+object.position.z*4.0)*0.5+0.5;
                    x_fill.rgb *= cos(v_instance)*0.5+0.5;;
                    x_fill.rgb /= max(1.0, -(view.position.z/10.0)-20.0);

                    """
            // The render target needs attachments named position, normal and velocity to receive
            // these outputs.
            output("position", gbuffer.colorBufferIndex("position"))
            output("normal", gbuffer.colorBufferIndex("normal"))
            output("velocity", gbuffer.colorBufferIndex("velocity"))

            parameter("previousViewMatrix", previousViewMatrix)
            parameter("positions", routeTable)
        }
        // Pink is shaded by 8 in linear space, then each channel is raised by 1, so the fill goes
        // above 1.0 before the per-instance darkening.
        drawer.fill = ColorRGBa.PINK.toLinear().shade(8.0)
        val fill = drawer.fill!!
        drawer.fill = ColorRGBa(fill.r + 1.0, fill.g + 1.0, fill.b + 1.0)
        // No instance attribute buffers are passed, so each instance's placement comes only from
        // its instance index in the vertex stage.
        drawer.vertexBufferInstances(listOf(box), emptyList(), DrawPrimitive.TRIANGLES, style.trafficCount, 0, boxVertexCount)
        drawer.popStyle()
    }
}
