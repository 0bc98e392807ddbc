/*
 * Signs out by delegating to CommunityAuth.signOut and returning its result.
 */
package com.jalvario.sjbapp.community

suspend fun signOutFromProfile(auth: CommunityAuth) = auth.signOut()
