package com.jalvario.sjbapp.data

/**
 * COMMUNITY_BASE_URL depends on BASE_URL ending in a slash, so the community path becomes a
 * subfolder instead of being glued onto the last segment.
 */
object ApiConfig {
    // Flip this to true and set the IP when running a local server for testing
    const val USE_LOCAL_SERVER = false
    // Local IP of the machine running the local server
    // e.g. "192.168.1.100"
    private val LOCAL_IP = "192.168.1.27"

    // --- AUTOMATIC ROUTING ---
    // A run or test points the app at its own server with -Dsjbapp.baseUrl=http://127.0.0.1:PORT/
    val BASE_URL = System.getProperty("sjbapp.baseUrl") ?: if (USE_LOCAL_SERVER) {
        "http://$LOCAL_IP/sjb/"   // Local dev server
    } else {
        "https://www.transitlog.example/" // Production server
    }

    // Community endpoints live in the community/ subfolder
    val COMMUNITY_BASE_URL: String = "${BASE_URL}community/"
}
