package com.jalvario.sjbapp.notes

// Maps a list index to the key of the item at that index.
internal class CountryItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Throws IndexOutOfBoundsException if i is outside the bounds of items.
   */
  override fun invoke(i: Int): Any? = key(items[i])
}
