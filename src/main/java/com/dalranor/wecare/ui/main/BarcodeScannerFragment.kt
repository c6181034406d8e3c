/*
 * A camera scanner screen built in code. decodeSingle delivers one result, which is wrapped in an
 * Event for the screen below before this fragment pops itself. The camera runs only between
 * onResume and onPause.
 */
package com.dalranor.wecare.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.dalranor.wecare.utility.Event
import com.dalranor.wecare.utility.SharedViewModel

// The first code read goes to the activity's SharedViewModel.
class BarcodeScannerFragment : Fragment() {

    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): DecoratedBarcodeView {
        barcodeView = DecoratedBarcodeView(requireContext())
        barcodeView.decodeSingle {
            // Scoping the ViewModel to the activity gives every fragment of that activity the same
            // instance, so the opener can observe this value.
            ViewModelProvider(requireActivity()).get(SharedViewModel::class.java).data.value = Event(it.text)
            parentFragmentManager.popBackStack()
        }
        return barcodeView
    }

    override fun onResume() {
        super.onResume()
        // Starts the preview and decoding; the matching pause is in onPause.
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    companion object {
        fun newInstance() = BarcodeScannerFragment()
    }
}
