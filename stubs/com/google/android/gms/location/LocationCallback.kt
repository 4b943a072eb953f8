// Stand-in for Google Play services' fused location provider (play-services-location):
// what a client overrides to receive updates.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {
    }
}
