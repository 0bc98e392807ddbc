package com.jalvario.sjbapp.notes

// Maps a list index to the content type of the item at that index.
internal class RegionItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Index must lie within items; the item itself is passed through unchanged.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}
