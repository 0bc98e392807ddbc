package com.jalvario.sjbapp.activity

import android.graphics.Bitmap

// A photo placed on the activity map at the given position, with its thumbnail.
data class ActivityMapPhoto(
    val index: Int,
    val lat: Double,
    val lon: Double,
    val thumbnail: Bitmap
)
