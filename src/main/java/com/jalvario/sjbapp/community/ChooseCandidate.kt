/*
 * Routes a picked place candidate by kind: BASE goes to PlacesSection.confirmBaseCandidate, and
 * every other kind goes to PlacesSection.applyResolvedLeg together with the transport, pending
 * chain action, chain legs and starting base id.
 */
package com.jalvario.sjbapp.community

import androidx.compose.runtime.MutableState
import com.jalvario.sjbapp.data.ApiChainLeg
import com.jalvario.sjbapp.data.ApiPlaceCandidate
import com.jalvario.sjbapp.settings.AppSettings

/** Resolved candidate handler: base assignment or chain leg. */
suspend fun chooseCandidate(kind: PlaceKind, chosen: ApiPlaceCandidate, auth: CommunityAuth, settings: AppSettings, query: MutableState<String>, selectedTransport: MutableState<String>, pendingChainAction: MutableState<ChainAction>, chainLegs: MutableState<List<ApiChainLeg>>, effectiveFromBaseId: String?) {
    if (kind == PlaceKind.BASE) {
        PlacesSection.confirmBaseCandidate(auth, settings, query, chosen)
    } else {
        // Only this branch uses effectiveFromBaseId, the transport and the chain state; the BASE
        // branch ignores them.
        PlacesSection.applyResolvedLeg(selectedTransport, pendingChainAction, chainLegs, query, auth, settings, effectiveFromBaseId, chosen)
    }
}
