/*
 * Binds one region pair to its click callback, so calling it with no arguments reports that
 * region.
 */
package com.jalvario.sjbapp.community

import com.jalvario.sjbapp.data.MergedPlaceCard

internal class RegionClickAction(
    private val onRegionClick: (Pair<String, List<Pair<String, List<MergedPlaceCard>>>>) -> Unit,
    private val region: Pair<String, List<Pair<String, List<MergedPlaceCard>>>>,
) : () -> Unit {
    override fun invoke() {
        onRegionClick(region)
    }
}
