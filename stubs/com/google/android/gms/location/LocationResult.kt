// Stand-in for Google Play services' fused location provider (play-services-location):
// the fixes one update delivers.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
