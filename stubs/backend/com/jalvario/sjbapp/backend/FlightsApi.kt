package com.jalvario.sjbapp.backend

import com.jalvario.sjbapp.data.CombineBookingResponse
import com.jalvario.sjbapp.data.FlightLeg
import com.jalvario.sjbapp.data.FlightResult
import com.jalvario.sjbapp.data.FlightSearchResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import kotlin.math.roundToInt

/** An airport, its name, city and country in the app's languages. */
@Serializable
private class StubAirport(
    val code: String,
    val name: Map<String, String>,
    val city: Map<String, String>,
    val country: Map<String, String>,
)

/** A flight of the timetable: it leaves every day at [dep] (HH:mm) and flies [minutes]; [price] in CZK. */
@Serializable
private class StubSegment(
    val airline: String,
    @SerialName("airline_name") val airlineName: String,
    @SerialName("flight_number") val flightNumber: String,
    val aircraft: String,
    val from: String,
    val to: String,
    val dep: String,
    val minutes: Long,
    val price: Int,
)

/** What one search asks besides its route and date. */
private class Ask(val id: String, val stops: String, val currency: String, val minLayover: Long, val maxLayover: Long, val lang: String)

/**
 * The flight search: api/search builds direct and one-change itineraries on any date from a small
 * timetable (data/flights-timetable.json, airports in data/airports.json), priced in the asked
 * currency, and keeps each answer under its search_id; api/combine_booking books an outbound and a
 * return of a kept search together.
 */
object FlightsApi : Area {
    private const val CZK_PER_EUR = 25.0
    private val airports = mutableMapOf<String, StubAirport>()
    private val timetable = mutableListOf<StubSegment>()
    /** search_id -> its outbound and return itineraries, in the order answered. */
    private val searches = mutableMapOf<String, Pair<List<FlightResult>, List<FlightResult>>>()

    override fun reset() {
        airports.clear(); timetable.clear(); searches.clear()
        stubJson.decodeFromString(ListSerializer(StubAirport.serializer()), File(StubBackend.dataDir, "airports.json").readText())
            .associateByTo(airports) { it.code }
        timetable += stubJson.decodeFromString(ListSerializer(StubSegment.serializer()), File(StubBackend.dataDir, "flights-timetable.json").readText())
    }

    override fun register(routes: Routes) {
        routes.post("api/search") { call ->
            val origin = call.str("origin").orEmpty().trim().uppercase()
            val destination = call.str("destination").orEmpty().trim().uppercase()
            val date = date(call.str("date"), "date")
            val tripType = call.str("trip_type") ?: "oneway"
            val currency = call.str("currency") ?: "CZK"
            if (currency !in listOf("CZK", "EUR")) throw HttpError(400, "unsupported currency $currency")
            val ask = Ask(
                UUID.randomUUID().toString(), call.str("stops") ?: "0", currency,
                call.str("min_layover")?.toLongOrNull() ?: 60, call.str("max_layover")?.toLongOrNull() ?: 720, call.lang(),
            )
            val outbound = itineraries(origin, destination, date, ask, "outbound")
            val returns = if (tripType == "return") itineraries(destination, origin, date(call.str("return_date"), "return_date"), ask, "return") else null
            searches[ask.id] = outbound to returns.orEmpty()
            ok(stubJson.encodeToJsonElement(FlightSearchResponse.serializer(), FlightSearchResponse(tripType, outbound, returns, ask.id)))
        }
        routes.post("api/combine_booking") { call ->
            val id = call.str("search_id") ?: throw HttpError(400, "search_id is required")
            val (outbound, returns) = searches[id] ?: throw HttpError(404, "search not found")
            val out = call.str("outbound_index")?.toIntOrNull()?.let { outbound.getOrNull(it) } ?: throw HttpError(400, "no such outbound flight")
            val ret = call.str("return_index")?.toIntOrNull()?.let { returns.getOrNull(it) } ?: throw HttpError(400, "no such return flight")
            val booking = CombineBookingResponse(
                "${baseUrl()}book/$id/${outbound.indexOf(out)}-${returns.indexOf(ret)}", out.currency, out.price, ret.price, out.price + ret.price,
            )
            ok(stubJson.encodeToJsonElement(CombineBookingResponse.serializer(), booking))
        }
    }

    private fun baseUrl() = System.getProperty("sjbapp.baseUrl") ?: "/"

    private fun date(raw: String?, key: String): LocalDate =
        runCatching { LocalDate.parse(raw) }.getOrElse { throw HttpError(400, "$key must be YYYY-MM-DD") }

    /** Stops "0" gives direct flights, "1" those with one change, anything else both; cheapest first. */
    private fun itineraries(from: String, to: String, date: LocalDate, ask: Ask, direction: String): List<FlightResult> {
        val direct = timetable.filter { it.from == from && it.to == to }.map { listOf(it) }
        val oneChange = timetable.filter { it.from == from && it.to != to }
            .flatMap { first -> timetable.filter { it.from == first.to && it.to == to }.map { listOf(first, it) } }
        val trips = when (ask.stops) {
            "0" -> direct
            "1" -> oneChange
            else -> direct + oneChange
        }
        return trips.mapNotNull { fly(it, date, ask) }.sortedBy { it.price }
            .mapIndexed { i, trip -> trip.copy(bookingUrl = "${baseUrl()}book/${ask.id}/$direction/$i") }
    }

    /**
     * [trip] flown from [date]: each next flight on the first day it leaves at least minLayover after
     * the landing before it; null when a change would take longer than maxLayover.
     */
    private fun fly(trip: List<StubSegment>, date: LocalDate, ask: Ask): FlightResult? {
        val legs = mutableListOf<FlightLeg>()
        val layovers = mutableListOf<Int>()
        var landed: LocalDateTime? = null
        for (segment in trip) {
            var dep = date.atTime(LocalTime.parse(segment.dep))
            if (landed != null) {
                while (dep < landed.plusMinutes(ask.minLayover)) dep = dep.plusDays(1)
                val wait = Duration.between(landed, dep).toMinutes()
                if (wait > ask.maxLayover) return null
                layovers += wait.toInt()
            }
            val arr = dep.plusMinutes(segment.minutes)
            legs += leg(segment, dep, arr, ask.lang)
            landed = arr
        }
        val czk = trip.sumOf { it.price }
        val price = if (ask.currency == "EUR") (czk / CZK_PER_EUR).roundToInt() else czk
        val minutes = Duration.between(LocalDateTime.parse(legs.first().dep), landed).toMinutes().toInt()
        return FlightResult(legs, price, ask.currency, trip.size - 1, minutes, layovers)
    }

    private fun leg(segment: StubSegment, dep: LocalDateTime, arr: LocalDateTime, lang: String): FlightLeg {
        val from = airports.getValue(segment.from)
        val to = airports.getValue(segment.to)
        fun Map<String, String>.inLang() = get(lang) ?: getValue("en")
        return FlightLeg(
            airline = segment.airline, airlineName = segment.airlineName, flightNumber = segment.flightNumber, aircraft = segment.aircraft,
            from = from.code, fromName = from.name.inLang(), fromCity = from.city.inLang(), fromCountry = from.country.inLang(),
            to = to.code, toName = to.name.inLang(), toCity = to.city.inLang(), toCountry = to.country.inLang(),
            dep = dep.toString(), arr = arr.toString(),
        )
    }
}
