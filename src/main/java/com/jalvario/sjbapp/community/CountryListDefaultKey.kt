package com.jalvario.sjbapp.community

/**
 * Returns null for every item, so no stable key is supplied.
 */
internal object CountryListDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
