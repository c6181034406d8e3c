/*
 * A dialog showing a marker at the given coordinates together with a note field. Pressing close
 * dismisses the dialog and hands the typed note to the registered listener. The listener has to be
 * set before that press, or the note goes nowhere.
 */
package com.dalranor.wecare.ui.main

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.dalranor.wecare.R

interface OnMapCloseListener {
    fun mapCloseButtonClick(mNote: String)
}

class MapDialog(activity: Activity, private val latitude: Double, private val longitude: Double) : Dialog(activity) {

    private var mapCloseListener: OnMapCloseListener? = null

    fun setMapCloseListener(listener: OnMapCloseListener) {
        mapCloseListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_map)
        val mapView = findViewById<MapView>(R.id.map_view)
        // MapView needs its host's lifecycle calls forwarded; here it is created and resumed as
        // soon as the dialog is.
        mapView.onCreate(savedInstanceState)
        mapView.onResume()
        mapView.getMapAsync { it.addMarker(MarkerOptions().position(LatLng(latitude, longitude))) }
        findViewById<View>(R.id.btn_close).setOnClickListener {
            dismiss()
            // The note is read after dismiss, but the views still exist, so the text is intact; an
            // empty field gives an empty string.
            mapCloseListener?.mapCloseButtonClick(findViewById<EditText>(R.id.et_note).text.toString())
        }
    }
}
