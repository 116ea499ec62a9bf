/*
 * Pairs each page with the next page; n pages give n-1 interpages.
 */
package studio.rallania.typography

class Interbook(val pages : List<Page>) {
    val interpages = (0 until pages.size - 1).map {
            Interpage(pages[it],pages[it+1])
    }
}
