/*
 * Recursively prints a composition tree, one line with its transform per group or shape, and
 * launches Sketch021 with the default configuration.
 */
@file:JvmName("Sketch021Kt")

package studio.rallania.sketches

import org.openrndr.Application
import org.openrndr.Configuration
import org.openrndr.shape.CompositionNode
import org.openrndr.shape.GroupNode
import org.openrndr.shape.ShapeNode

/**
 * Nodes that are neither groups nor shapes print nothing.
 */
fun printNode(node: CompositionNode) {
    if (node is GroupNode) {
        println("group: ${node.transform}")
        node.children.forEach {
            printNode(it)
        }
    } else if (node is ShapeNode) {
        println("shape ${node.transform}")
    }
}

fun main(args: Array<String>) {
    Application.run(Sketch021(), Configuration())
}
