package com.jalvario.sjbapp.notes

// Default content type for the note list items: always null.
internal object NoteItemsDefaultContentType : (Any?) -> Nothing? {
  /**
   * Returning null for every item means all rows share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
