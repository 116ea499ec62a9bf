/*
 * Computes the Levenshtein edit distance between two strings and turns it into an animation
 * sequence of intermediate strings. The constructor fills a dynamic-programming table and then
 * calls findSteps. findSteps asks findPath for a route back through the table, then replays that
 * route forward on a working copy of left, recording each delete, insert or real substitution as a
 * Step. step maps a progress value in 0..1 to one of those recorded strings, so callers can morph
 * left into right over time.
 */
package studio.rallania.typography

import kotlin.math.min

class StringDistance(var left: String, var right: String) {
    /**
     * table[i][j] is the edit distance between the first i characters of left and the first j of
     * right, so the size is one larger on each axis.
     */
    var table: Array<IntArray> = Array(left.length+1) { i -> IntArray(right.length+1) }

    enum class Op {
        NONE,
        DELETE,
        INSERT,
        SUBSTITUTE
    }

    class Step {
        var cursor = 0
        var op : Op? = null
        var from = ' '
        var to = ' '
        var oldData : String? = null
        var data : String? = null
    }

    var steps = mutableListOf<Step>()

    /**
     * Row 0 and column 0 hold the cost of building a prefix from nothing, then each cell takes the
     * cheapest of delete, insert or substitute, or the free diagonal when the characters match.
     */
    init {
        for (i in 0 until left.length+1) {
            table[i][0] = i
        }
        for (i in 0 until right.length+1) {
            table[0][i] = i
        }

        for (j in 1 until right.length+1) {
            for (i in 1 until left.length+1) {
                if (left[i - 1] == right[j - 1]) {
                    table[i][j] = table[i - 1][j - 1]
                } else {
                    table[i][j] = min(min(table[i - 1][j] + 1, table[i][j - 1] + 1), table[i - 1][j - 1] + 1)
                }
            }
        }

        findSteps()
    }

    /**
     * Walks back from the bottom-right cell, preferring a cheaper cell above (delete), then to the
     * left (insert), then the diagonal. It returns the cells from (0,0) to the end. For "cat" to
     * "cut" the path is (0,0),(1,1),(2,2),(3,3).
     */
    fun findPath() : List<IntArray> {
        var i = table.size - 1
        var j = table[0].size - 1
        val path = mutableListOf(intArrayOf(i, j))
        var candidates : MutableList<IntArray> = mutableListOf()

        while(i != 0|| j != 0) {
            candidates = mutableListOf()

            val current = table[i][j]

            if (i > 0 && table[i-1][j] < current) {
                candidates.add(intArrayOf(i-1, j))
            }
            if (j > 0 && table[i][j-1] < current) {
                candidates.add(intArrayOf(i, j-1))
            }
            if (i > 0 && j > 0 && table[i-1][j-1] <= current) {
                candidates.add(intArrayOf(i-1, j-1))
            }
            path.add(candidates[0])
            i = candidates[0][0]
            j = candidates[0][1]
        }
        path.reverse()
        return path
    }
    /**
     * Clamps the index, so t=1.0 with 3 steps gives index 3, clamped to 2, the final string. t=0.5
     * gives index 1.
     */
    fun step(t: Double) : String? {
        var index = (steps.size * t).toInt()
        if (index < 0) {
            index = 0
        }
        if (index >= steps.size) {
            index = steps.size-1
        }
        return steps[index].data
    }

    /**
     * cursor is the position in data where the next edit applies. A delete keeps it in place, and
     * an insert or diagonal move advances it. Diagonal moves over equal characters still advance
     * the cursor but add no step. For "cat" to "cut" the steps are "cat", then the substitution
     * giving "cut", then the closing "cut".
     */
    fun findSteps() {
        var data = left
        val path = findPath()
        var step = Step()

        step.op = Op.NONE
        step.data = left

        steps.add(step)

        var cursor = 0
        var prev = intArrayOf(0, 0)
        for (p in path.subList(1, path.size)) {
            step = Step()
            var changed = false

            val j = p[1]

            val di = p[0]-prev[0]
            val dj = p[1]-prev[1]

            step.cursor = cursor
            step.oldData = data

            if (di == 1 && dj == 0) {
                step.op = Op.DELETE
                step.from = if (cursor < data.length) data[cursor] else 0.toChar()
                data = data.substring(0, cursor) + if (cursor+1 <= data.length) {
                    data.substring(cursor+1)
                } else {
                    ""
                }
                step.data = data
                changed = true
            } else if (dj == 1 && di == 1) {
                val from = if (cursor < data.length) data[cursor] else 0.toChar()
                step.op = Op.SUBSTITUTE
                data = data.substring(0, cursor) + right[j-1] + if (cursor+1 <= data.length) {
                    data.substring(cursor+1)
                } else {
                    ""
                }
                step.data = data
                step.from = from
                step.to = right[j-1]
                cursor += 1
                changed = from != right[j-1]
            } else if (di == 0 && dj == 1) {
                step.op = Op.INSERT

                step.to = right[j-1]
                data = data.substring(0, cursor) + right[j-1] + if (cursor < data.length) data.substring(cursor) else ""

                step.data = data
                changed = true
                cursor += 1
            }
            prev = p
            if (changed) {
                steps.add(step)
            }
        }
        // The closing NONE step makes the last entry exactly right, whatever the replay produced.
        step = Step()
        step.op = Op.NONE
        step.data = right
        steps.add(step)
    }
}
