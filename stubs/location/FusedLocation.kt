// Stand-in for Google Play services' fused location, absent from this host: the called members, on the GPS provider.
package com.google.android.gms.location

import android.app.Activity
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object LocationServices {
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class LocationRequest {
    var interval = 0L

    companion object {
        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback : LocationListener {
    open fun onLocationResult(locationResult: LocationResult) {}

    override fun onLocationChanged(location: Location) = onLocationResult(LocationResult(listOf(location)))
}

class FusedLocationProviderClient(activity: Activity) {
    private val locationManager = activity.getSystemService(LocationManager::class.java)

    /**
     * This returns the LocationManager call's Unit, unlike Play services, whose client returns a
     * Task.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) =
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, callback, looper ?: Looper.getMainLooper())

    fun removeLocationUpdates(callback: LocationCallback) = locationManager.removeUpdates(callback)
}
