package com.jalvario.sjbapp.notes

// Default content type for the country list items: always null.
internal object CountryItemsDefaultContentType : (Any?) -> Nothing? {
  /**
   * Returning null for every item means all rows share one content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
