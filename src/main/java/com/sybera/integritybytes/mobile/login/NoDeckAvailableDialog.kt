/*
 * Shows a dialog that says no decks are available, with OK and Logout buttons, and it cannot be
 * closed by back or by touching outside. Both buttons dismiss the dialog and then pass the click
 * to the host activity, but only if that activity implements DialogInterface.OnClickListener. The
 * listener is captured in onAttach. The companion helper reuses a dialog already registered under
 * its tag, and otherwise shows a new one and commits it at once.
 */
package com.sybera.integritybytes.mobile.login

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.sybera.integritybytes.mobile.R

class NoDeckAvailableDialog : DialogFragment() {

    private var dialogClickListener: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = requireContext()
        // The same keyword name is passed as both format arguments of the string resource.
        val message = context.resources.getString(R.string.No_Decks_Available_Message,
                GoogleAuthSignInViewModel.SHEET_KEYWORD_NAME, GoogleAuthSignInViewModel.SHEET_KEYWORD_NAME)

        val dialogBuilder = AlertDialog.Builder(context)
                .setTitle(R.string.No_Decks_Available)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { di, which ->
                    di?.dismiss()
                    // The `which` value lets the activity tell the buttons apart: BUTTON_POSITIVE
                    // comes from this button and BUTTON_NEGATIVE from Logout below.
                    dialogClickListener?.onClick(di, which)
                }
                .setNegativeButton(R.string.Logout) { di, which ->
                    di?.dismiss()
                    dialogClickListener?.onClick(di, which)
                }
                .setCancelable(false)

        /* Keep the dialog open if the user touches outside of it
     */
        return dialogBuilder.create().apply {
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is reassigned on every attach, so a recreated fragment follows the new
        // activity; a host without the interface leaves it null and the buttons only dismiss.
        dialogClickListener = activity as? DialogInterface.OnClickListener
    }

    companion object {
        private const val TAG = "NoDeckAvailableDialog"

        fun createAndShowAlert(fragmentManager: FragmentManager, clickListener: DialogInterface.OnClickListener): NoDeckAvailableDialog {
            val existingFragment = fragmentManager.findFragmentByTag(TAG)

            var fragment = existingFragment as? NoDeckAvailableDialog
            if (fragment == null) {
                fragment = NoDeckAvailableDialog()
                fragment.show(fragmentManager, TAG)
                // Running pending transactions makes the fragment findable by tag at once, so an
                // immediate second call returns this instance instead of showing a duplicate.
                fragmentManager.executePendingTransactions()
            }
            return fragment
        }
    }

}
