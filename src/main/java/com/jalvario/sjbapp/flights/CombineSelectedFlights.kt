package com.jalvario.sjbapp.flights

import android.annotation.SuppressLint
import androidx.compose.runtime.MutableState

import com.jalvario.sjbapp.data.CombineBookingResponse
import com.jalvario.sjbapp.data.FlightSearchResponse
import com.jalvario.sjbapp.settings.AppSettings

/**
 * Combines the selected outbound flight with the return flight at [returnIndex].
 * An outbound flight must already be selected.
 */
@SuppressLint("AutoboxingStateCreation")
internal suspend fun combineSelectedFlights(
    returnIndex: Int,
    outboundIndex: MutableState<Int?>,
    response: FlightSearchResponse,
    settings: AppSettings,
    isCombining: MutableState<Boolean>,
    combineResult: MutableState<CombineBookingResponse?>,
    combineError: MutableState<String?>
) {
    // The outbound index is required here: if no outbound flight is selected, the non-null
    // assertion throws NullPointerException before combine is called.
    combine(response, settings, combineError, isCombining, combineResult, outboundIndex.value!!, returnIndex)
}
