/*
 * Declares the app's HTTP API as Retrofit suspend functions, covering public note, airport, map
 * and flight endpoints plus community endpoints that mostly sit under community/api/me. Retrofit
 * builds the implementation from the annotations. The paths have no leading slash, so each is
 * resolved against the base URL. Calls that need a user take the full Authorization header value
 * as a string. A non-2xx reply surfaces as an HttpException, which friendlyErrorMessage turns into
 * display text.
 */
package com.jalvario.sjbapp.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every method is a suspend function, so it must be called from a coroutine, and Retrofit maps
 * each parameter by its annotation.
 */
interface ApiService {
    /**
     * Authorization is optional here: a null value makes Retrofit leave the header out, so the
     * request goes out without it.
     */
    @GET("api/notes/{slug}")
    suspend fun getNoteDetail(
        @Path("slug") slug: String,
        @Query("lang") lang: String,
        @Header("Authorization") authorization: String? = null,
    ): ApiNoteDetail

    /**
     * A null type is left out of the query string, so the listing is then filtered by language and
     * country only.
     */
    @GET("api/notes")
    suspend fun getNotes(
        @Query("lang") lang: String,
        @Query("country") country: String,
        @Query("type") type: String? = null,
    ): ApiNotesListResponse

    /**
     * Same endpoint as getNotes, but it sends only lang and leaves country and type off the
     * request.
     */
    @GET("api/notes")
    suspend fun getAllNotes(
        @Query("lang") lang: String,
    ): ApiNotesListResponse

    /**
     * type is optional in the same way as in getNotes.
     */
    @GET("api/notes/regions")
    suspend fun getNotesRegions(
        @Query("lang") lang: String,
        @Query("type") type: String? = null,
    ): ApiNotesRegionsResponse

    @GET("api/notes/map")
    suspend fun getNotesMap(): ApiNotesMapResponse

    @GET("api/airports/search")
    suspend fun searchAirports(
        @Query("q") query: String,
    ): ApiAirportsSearchResponse

    @POST("api/push/register")
    suspend fun registerPushToken(
        @Body body: PushTokenBody,
    ): ApiOkResponse

    @POST("api/push/unregister")
    suspend fun unregisterPushToken(
        @Body body: PushTokenBody,
    ): ApiOkResponse

    /**
     * GET, POST and DELETE on community/api/me are split across getCommunityMe,
     * updateCommunityProfile and deleteCommunityAccount, and each one needs the Authorization
     * header.
     */
    @GET("community/api/me")
    suspend fun getCommunityMe(
        @Header("Authorization") auth: String,
        @Query("lang") lang: String,
    ): ApiCommunityMe

    @GET("community/api/me/activities")
    suspend fun getMyActivities(
        @Header("Authorization") auth: String,
    ): ApiActivityListResponse

    @GET("community/api/me/activities/{id}")
    suspend fun getActivityDetail(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): ApiActivityDetail

    @GET("community/api/map")
    suspend fun getCommunityMap(
        @Query("lang") lang: String,
    ): ApiMapResponse

    @GET("community/api/leaderboard")
    suspend fun getLeaderboard(): ApiLeaderboardResponse

    @GET("community/api/popular-places")
    suspend fun getPopularPlaces(
        @Query("lang") lang: String,
    ): ApiPopularPlacesResponse

    @GET("community/api/users/{id}")
    suspend fun getCommunityUserProfile(
        @Path("id") userId: String,
        @Query("lang") lang: String,
    ): ApiCommunityUserProfile

    @POST("community/api/me")
    suspend fun updateCommunityProfile(
        @Header("Authorization") auth: String,
        @Body body: ApiUpdateProfileRequest,
    ): ApiCommunityMe

    /**
     * Sent with no body; the activity id in the path is the only input besides the header.
     */
    @POST("community/api/me/activities/{id}/like")
    suspend fun toggleActivityLike(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): ApiToggleLikeResponse

    @POST("community/api/me/activities/{id}/comments")
    suspend fun addActivityComment(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ApiAddCommentRequest,
    ): ApiActivityComment

    /**
     * Needs both the activity id and the comment id, each placed in its own path segment.
     */
    @DELETE("community/api/me/activities/{id}/comments/{commentId}")
    suspend fun deleteActivityComment(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Path("commentId") commentId: String,
    ): ApiOkResponse

    @POST("community/api/me/activities")
    suspend fun createActivity(
        @Header("Authorization") auth: String,
        @Body body: ApiCreateActivityRequest,
    ): ApiActivitySummary

    /**
     * Uses PATCH on the same path that deleteActivity targets with DELETE, and returns an
     * ApiActivitySummary as createActivity does.
     */
    @PATCH("community/api/me/activities/{id}")
    suspend fun updateActivity(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ApiUpdateActivityRequest,
    ): ApiActivitySummary

    @DELETE("community/api/me/activities/{id}")
    suspend fun deleteActivity(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): ApiOkResponse

    /**
     * Place calls for bases and routes mirror each other: add and edit send an
     * ApiPlaceQueryRequest, the confirm variants send an ApiPlaceConfirmRequest, and all of them
     * return ApiPlaceSearchResponse.
     */
    @POST("community/api/me/places/suggest")
    suspend fun suggestPlaces(
        @Header("Authorization") auth: String,
        @Body body: ApiPlaceSuggestRequest,
    ): ApiPlaceSuggestResponse

    @POST("community/api/me/bases/confirm")
    suspend fun confirmBase(
        @Header("Authorization") auth: String,
        @Body body: ApiPlaceConfirmRequest,
    ): ApiPlaceSearchResponse

    @POST("community/api/me/routes/confirm")
    suspend fun confirmRoute(
        @Header("Authorization") auth: String,
        @Body body: ApiPlaceConfirmRequest,
    ): ApiPlaceSearchResponse

    /**
     * Edit confirmations put the existing base or route id in the path, unlike confirmBase and
     * confirmRoute.
     */
    @POST("community/api/me/bases/{id}/edit/confirm")
    suspend fun confirmEditBase(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ApiPlaceConfirmRequest,
    ): ApiPlaceSearchResponse

    @POST("community/api/me/routes/{id}/edit/confirm")
    suspend fun confirmEditRoute(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ApiPlaceConfirmRequest,
    ): ApiPlaceSearchResponse

    @POST("community/api/me/bases")
    suspend fun addBase(
        @Header("Authorization") auth: String,
        @Body body: ApiPlaceQueryRequest,
    ): ApiPlaceSearchResponse

    @POST("community/api/me/routes")
    suspend fun addRoute(
        @Header("Authorization") auth: String,
        @Body body: ApiPlaceQueryRequest,
    ): ApiPlaceSearchResponse

    @DELETE("community/api/me/bases/{id}")
    suspend fun deleteBase(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): ApiOkResponse

    @POST("community/api/me/bases/{id}/edit")
    suspend fun editBase(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ApiPlaceQueryRequest,
    ): ApiPlaceSearchResponse

    @DELETE("community/api/me/routes/{id}")
    suspend fun deleteRoute(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): ApiOkResponse

    @POST("community/api/me/routes/{id}/edit")
    suspend fun editRoute(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ApiPlaceQueryRequest,
    ): ApiPlaceSearchResponse

    /**
     * Unlike addRoute, this answers with ApiResolveResponse, whose status may come with a single
     * candidate, a candidate list, or neither.
     */
    @POST("community/api/me/routes/resolve")
    suspend fun resolveRoute(
        @Header("Authorization") auth: String,
        @Body body: ApiPlaceQueryRequest,
    ): ApiResolveResponse

    /**
     * Takes an ApiChainRequest and returns its own ApiChainResponse instead of the shared place
     * search response.
     */
    @POST("community/api/me/routes/chain")
    suspend fun addRouteChain(
        @Header("Authorization") auth: String,
        @Body body: ApiChainRequest,
    ): ApiChainResponse

    /**
     * Public endpoint with no parameters and no Authorization header.
     */
    @GET("api/community-highlights")
    suspend fun getCommunityHighlights(): ApiCommunityHighlightsResponse

    /**
     * Flight search and booking combination are POSTs with request bodies and no Authorization
     * header.
     */
    @POST("api/search")
    suspend fun searchFlights(
        @Body body: FlightSearchRequest,
    ): FlightSearchResponse

    @POST("api/combine_booking")
    suspend fun combineBooking(
        @Body body: CombineBookingRequest,
    ): CombineBookingResponse

    /**
     * POST and DELETE share this path, and the slug is the same kind of note key that
     * getNoteDetail uses.
     */
    @POST("community/api/me/notes/{slug}/review")
    suspend fun submitNoteReview(
        @Header("Authorization") auth: String,
        @Path("slug") slug: String,
        @Body body: ApiSubmitReviewRequest,
    ): ApiSubmitReviewResponse

    @DELETE("community/api/me/notes/{slug}/review")
    suspend fun deleteNoteReview(
        @Header("Authorization") auth: String,
        @Path("slug") slug: String,
    ): ApiDeleteReviewResponse

    /**
     * Sent with no body, so the Authorization header is the only input.
     */
    @POST("community/auth/link/start")
    suspend fun startLink(
        @Header("Authorization") auth: String,
    ): ApiLinkStartResponse

    /**
     * Logout and account deletion take only the Authorization header.
     */
    @POST("community/auth/mobile/logout")
    suspend fun communityLogout(
        @Header("Authorization") auth: String,
    ): ApiOkResponse

    @DELETE("community/api/me")
    suspend fun deleteCommunityAccount(
        @Header("Authorization") auth: String,
    ): ApiOkResponse
}
