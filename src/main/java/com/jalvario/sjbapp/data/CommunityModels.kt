/*
 * Builds a sorted region → country → card tree from community places: each region's places merge
 * into one card per two-decimal coordinate cell, then cards group by country and sort by lowercase
 * city.
 */
package com.jalvario.sjbapp.data

// tree: region -> [ (country, [MergedPlaceCard...]) ... ] sorted
fun List<ApiCommunityPlace>.groupedByRegionMerged(): List<Pair<String, List<Pair<String, List<MergedPlaceCard>>>>> {
    val byRegion = this.groupBy { it.region }
    return byRegion.keys.sorted().map { region ->
        val regionItems = byRegion.getValue(region)
        // merge by ~0.01 grid
        val merged = regionItems
            .groupBy { p ->
                val rlat = (Math.round(p.lat * 100.0) / 100.0)
                val rlon = (Math.round(p.lon * 100.0) / 100.0)
                "${rlat},${rlon}"
            }
            .values
            .map { group ->
                val first = group.first()
                val ts = buildList {
                    // Keeps first-seen order while skipping nulls and repeated modes.
                    group.forEach { p -> if (p.transport != null && !contains(p.transport)) add(p.transport) }
                }
                // Identity and note fields come from the group's first place; entries keeps every
                // merged place.
                MergedPlaceCard(
                    id = first.id,
                    city = first.city,
                    country = first.country,
                    region = first.region,
                    noteSlug = first.noteSlug,
                    notePhoto = first.notePhoto,
                    transportModes = ts,
                    entries = group
                )
            }

        // group by country inside region
        val byCountry = merged.groupBy { it.country }
        val countriesSorted = byCountry.keys.sorted().map { country ->
            val cities = byCountry.getValue(country).sortedBy { it.city.lowercase() }
            country to cities
        }
        region to countriesSorted
    }
}
