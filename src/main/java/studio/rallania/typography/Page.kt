/*
 * Wraps a page of text as a read-only list of its lines.
 */
package studio.rallania.typography

class Page(val lines: List<String>) {

}
