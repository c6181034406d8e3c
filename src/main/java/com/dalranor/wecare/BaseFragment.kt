/*
 * Shows a message over the current activity, either as a long Snackbar on its content view
 * coloured by outcome or as a long Toast.
 */
package com.dalranor.wecare

import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

open class BaseFragment : Fragment() {

    fun showSnackBarMessage(message: String, success: Boolean) {
        // requireActivity throws when the fragment is not attached, so call this only while it is.
        Snackbar.make(requireActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).apply {
            // Success uses a stock dark green and failure the app's colorRed.
            view.setBackgroundColor(resources.getColor(if (success) android.R.color.holo_green_dark else R.color.colorRed))
        }.show()
    }

    fun showToast(message: String) = Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
}
