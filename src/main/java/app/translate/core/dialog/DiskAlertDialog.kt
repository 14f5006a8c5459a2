package app.translate.core.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

/**
 * Tells the user that storage is too full to go on; its button asks the activity to finish.
 */
class DiskAlertDialog : DialogFragment() {

    interface DiskAlertCallback {
        fun finishActivity()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.disk_alert_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                (activity as? DiskAlertCallback)?.finishActivity()
            }
            .create()
    }
}
