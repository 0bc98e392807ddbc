package com.jalvario.sjbapp.community

/**
 * Returns null for every item, so all items share one content type.
 */
internal object RegionListDefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
