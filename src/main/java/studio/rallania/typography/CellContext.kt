package studio.rallania.typography

/**
 * One cell of drawGrid: column i, row j, its corner and size.
 */
data class CellContext(val i: Int, val j: Int, val x: Double, val y: Double, val width: Double, val height: Double)
