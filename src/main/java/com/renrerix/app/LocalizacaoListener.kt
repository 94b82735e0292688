/*
 * Takes a location fix, stores it on the activity as longitude, latitude, and passes latitude,
 * longitude to a callback.
 */
package com.renrerix.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

class LocalizacaoListener(
    private val manager: LocationManager,
    private val activity: MapActivity,
    private val callback: (Double, Double) -> Unit,
) : LocationListener {
        override fun onLocationChanged(loc: Location) {
            // Unregisters itself first, so later fixes don't run the callback again.
            manager.removeUpdates(this)
            activity.minhaPos = doubleArrayOf(loc.longitude, loc.latitude)
            callback(loc.latitude, loc.longitude)
        }
        @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    }
