/*
 * Turns a content-type function that takes an item into one that takes the item's index in items.
 */
package com.jalvario.sjbapp.community

internal class RegionListContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
