/*
 * Returns the key for the item at a given index by calling key on that item.
 */
package com.jalvario.sjbapp.community

private class RegionListKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
