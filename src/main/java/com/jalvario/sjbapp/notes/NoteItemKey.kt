package com.jalvario.sjbapp.notes

// Maps a list index to the key of the item at that index.
internal class NoteItemKey(
  private val key: kotlin.jvm.functions.Function1<Any?, Any?>,
  private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
  /**
   * Throws IndexOutOfBoundsException if i is outside the bounds of items.
   */
  override fun invoke(i: Int): Any? = key(items[i])
}
