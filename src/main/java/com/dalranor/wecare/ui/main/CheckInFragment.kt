/*
 * Lets the user record a check-in or check-out. A tap on one of two rows sets checkIn, and once
 * location permission is granted, fused location updates fill latitude and longitude. The plain
 * and availability buttons need both a type and a location, then show MapDialog; closing it stores
 * the note and sends a TimbraturePost through CheckinViewModel. The QR button needs only a type
 * and opens BarcodeScannerFragment, through the dialog first when a location is known. A value
 * later delivered through SharedViewModel's data events also ends in doCheckIn, and
 * CheckinViewModel's loading, error and success LiveData drive the spinner and snack bars.
 */
package com.dalranor.wecare.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.dalranor.wecare.BaseFragment
import com.dalranor.wecare.R
import com.dalranor.wecare.model.post.TimbraturePost
import com.dalranor.wecare.utility.PreferenceManager
import com.dalranor.wecare.utility.SharedViewModel

class CheckInFragment : BaseFragment() {

    private var sharedViewModel: SharedViewModel? = null
    private var checkIn: Int = 0 //  0=not selected, 1=checkin, 2=checkout
    /**
     * Stays null until the first location result, and the buttons treat latitude == null as "no
     * location"; longitude is set in the same step, so the !! in showLocationDialog holds once
     * latitude is set.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Set only when the map dialog closes, and sent with every later post, so a QR check-in that
     * skips the dialog carries the last note entered or null.
     */
    private var note: String? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationManager: LocationManager? = null

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's own
     * request.
     */
    private val PERMISSION_REQUEST_CODE = 100

    /**
     * Scoped to this fragment with ViewModelProvider(this), unlike sharedViewModel, which is
     * scoped to the activity.
     */
    val checkinViewModel: CheckinViewModel by lazy {
        ViewModelProvider(this).get(CheckinViewModel::class.java)
    }

    /**
     * Within one result the last location in the list wins; updates are then removed, so each
     * getLastLocation call yields at most one fix.
     */
    private val locationListener = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            showSnackBarMessage("Location loaded", true)
            for (location in locationResult.locations) {
                latitude = location.latitude
                longitude = location.longitude
            }
            stopLocationUpdate()
        }
    }

    /**
     * Relies on onViewCreated having created the client; both callers, the location callback and
     * onDestroyView, run after it.
     */
    private fun stopLocationUpdate() {
        fusedLocationClient!!.removeLocationUpdates(locationListener)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity-scoped, so fragments in the same activity get this same instance and can pass
        // events through its data.
        sharedViewModel = requireActivity().let {
            ViewModelProvider(it).get(SharedViewModel::class.java)
        }
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_check_in, container, false)
    }

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before the permission check because getLastLocation, reached from here or from
        // onRequestPermissionsResult, uses it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        view.findViewById<TextView>(R.id.tv_title).text = " Timbrature"
        val tvCheckin = view.findViewById<TextView>(R.id.tv_checkin)
        val tvCheckout = view.findViewById<TextView>(R.id.tv_checkout)

        // The selected row turns red and the other grey; 1 marks check-in and 2 check-out.
        view.findViewById<View>(R.id.ll_checkin).setOnClickListener {
            tvCheckin.setTextColor(resources.getColor(R.color.colorRed))
            tvCheckout.setTextColor(resources.getColor(R.color.darkGrey))
            checkIn = 1
        }

        view.findViewById<View>(R.id.ll_checkout).setOnClickListener {
            checkIn = 2
            tvCheckin.setTextColor(resources.getColor(R.color.darkGrey))
            tvCheckout.setTextColor(resources.getColor(R.color.colorRed))
        }

        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // A request is made only when both fine and coarse location are denied; if either is
        // already granted, updates start at once. The fragment's requestPermissions routes the
        // answer to this fragment's onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                PERMISSION_REQUEST_CODE
            )
        } else {
            getLastLocation()
        }

        // These flags are stored by HomeViewModel.onGetMenuSuccess; any value other than 1 hides
        // the button.
        val isQrOn = PreferenceManager.getInstance().getInt("qr_code")
        val isOnCallOn = PreferenceManager.getInstance().getInt("show_availability_btn")
        view.findViewById<View>(R.id.btn_checkin_with_qr).visibility = if (isQrOn == 1) VISIBLE else GONE
        view.findViewById<View>(R.id.btn_availability).visibility = if (isOnCallOn == 1) VISIBLE else GONE

        // The type is checked before the location. For example, with "ingresso" chosen but no fix
        // yet, only the toast appears and nothing is sent.
        view.findViewById<View>(R.id.btn_checkin).setOnClickListener {
            if (checkIn == 0) {
                showSnackBarMessage("Seleziona la tipologia (ingresso / uscita)", false); return@setOnClickListener
            }
            if (latitude == null) {
                showToast("Dati sulla localizzazione non disponibili. Timbrare con codice QR o riprovare."); return@setOnClickListener
            }
            showLocationDialog(false)
        }

        view.findViewById<View>(R.id.btn_availability).setOnClickListener {
            if (checkIn == 0) {
                showSnackBarMessage("Seleziona la tipologia (ingresso / uscita)", false); return@setOnClickListener
            }
            if (latitude == null) {
                showToast("Dati sulla localizzazione non disponibili. Timbrare con codice QR o riprovare."); return@setOnClickListener
            }
            // onCall = 1 marks an availability entry; the plain check-in button leaves it null.
            showLocationDialog(false, 1)
        }

        view.findViewById<View>(R.id.btn_checkin_with_qr).setOnClickListener {
            if (checkIn == 0) {
                showSnackBarMessage("Seleziona la tipologia (ingresso / uscita)", false); return@setOnClickListener
            }

            if (latitude != null) { // confirm the position on the map before scanning
                showLocationDialog(true)
            } else {                // no location available, scan directly
                openQrScanFragment()
            }
        }

        checkinViewModel.loadingVisibility.observe(viewLifecycleOwner, { isVisible ->
            if (isVisible) {
                view.findViewById<View>(R.id.loading).visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.loading).visibility = GONE
            }
        })

        checkinViewModel.errorMessage.observe(viewLifecycleOwner, { message ->
            showSnackBarMessage(message, false)
        })

        checkinViewModel.successMessage.observe(viewLifecycleOwner, { message ->
            showSnackBarMessage(message, true)
        })

        view.findViewById<View>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Only non-null content from getContentIfNotHandled triggers a post; it is passed as the
        // barcode, with onCall left null.
        sharedViewModel?.data?.observe(viewLifecycleOwner, Observer { event ->
            event.getContentIfNotHandled()?.let {
                doCheckIn(it)
            }
        })
    }

    /**
     * Requests repeating updates at a 1000 ms interval; the listener removes them after its first
     * result.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        showSnackBarMessage("Ricevo la posizione", true)
        val locationRequest = LocationRequest.create()
        locationRequest.interval = 1000

        fusedLocationClient!!.requestLocationUpdates(locationRequest, locationListener, null)
    }

    /**
     * latitude!! and longitude!! depend on every caller having checked latitude != null first.
     */
    private fun showLocationDialog(scanQrCode: Boolean, onCall: Int? = null) {
        val mapDialog = MapDialog(requireActivity(), latitude!!, longitude!!)
        mapDialog.show()
        mapDialog.setMapCloseListener(object : OnMapCloseListener {
            override fun mapCloseButtonClick(mNote: String) {
                note = mNote
                if (scanQrCode) {
                    openQrScanFragment()
                } else {
                    doCheckIn(null, onCall)
                }
            }
        })
    }

    /**
     * Added on top of this fragment in R.id.container with a back-stack entry, so Back returns
     * here with checkIn and the location kept.
     */
    private fun openQrScanFragment() {
        requireActivity().supportFragmentManager
            .beginTransaction()
            .add(R.id.container, BarcodeScannerFragment.newInstance(), "BarcodeScannerFragment")
            .addToBackStack("BarcodeScannerFragment")
            .commit()
    }

    /**
     * checkIn goes out as "1" or "2". If the QR path skipped the dialog, latitude and longitude
     * are still null and are sent as the text "null". The !! throws if no user_id is stored.
     */
    private fun doCheckIn(barcode: String?, onCall: Int? = null) {
        val userId = PreferenceManager.getInstance().getString("user_id")!!
        val post = TimbraturePost(userId, checkIn.toString(), latitude.toString(), longitude.toString(),
            "0", barcode, note, onCall)
        checkinViewModel.doCheckIn(post)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only grantResults[0] decides, which is the fine-location answer because it was
            // requested first.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocation()
            } else {
                Toast.makeText(requireContext(), "Location permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the callback so it no longer fires and writes fields after the view is gone.
        stopLocationUpdate()
        sharedViewModel = null
    }

    companion object {
        /**
         * Arguments are an empty Bundle; onCreate reads nothing from them.
         */
        @JvmStatic
        fun newInstance() =
            CheckInFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
