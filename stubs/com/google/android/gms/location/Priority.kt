// Stand-in for Google Play services' fused location provider (play-services-location),
// which gets no fix without Play services on the phone: the accuracy a request asks for.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
