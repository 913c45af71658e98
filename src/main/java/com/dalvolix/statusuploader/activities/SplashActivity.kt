package com.dalvolix.statusuploader.activities

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dalvolix.statusuploader.PermissionManager
import com.dalvolix.statusuploader.R

class SplashActivity : AppCompatActivity() {

    companion object {
    private const val PERMISSION_REQUEST_CODE = 6
        val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        fun displayHintDialog(context: Context, title: String, message: String, buttonText: String? = null, buttonOnlick: DialogInterface.OnClickListener? = null) {
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
            // The button is added only when both its label and its listener are given; otherwise
            // the dialog shows with no positive button.
            if ((null != buttonText) && (null != buttonOnlick)) {
                builder.setPositiveButton(buttonText, buttonOnlick)
            }
            builder.create().show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both storage permissions must be held before moving on; holding only one still goes
        // through the request path.
        if (PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            PermissionManager.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            doAfterRequest()
        } else {
            PermissionManager.requestPermissions(this, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Rechecks live permission state instead of reading grantResults, so the outcome does not
        // depend on the order of the arrays passed back.
        if (PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            PermissionManager.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            doAfterRequest()
        } else if (shouldShowRequestPermissionRationale(REQUIRED_PERMISSIONS[0]) ||
                   shouldShowRequestPermissionRationale(REQUIRED_PERMISSIONS[1])) {
            displayHintDialog(this, "Permissions are required", "For ${getString(R.string.app_name)} to access files, you need to grant STORAGE access permissions to it.\n\nready to do that? Please click \"Allow\" in the next screen", "Proceed") { _, _ ->
                requestPermissions(REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE)
            }
        } else {
            // With no rationale, only a denial for this request code is routed to app settings;
            // other request codes fall through silently.
            when (requestCode) {
                PERMISSION_REQUEST_CODE -> askForPermissionsInSettings()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The settings screen returns no meaningful result code, so permissions are rechecked
        // directly when the user comes back.
        if ((requestCode == PERMISSION_REQUEST_CODE) &&
            PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            PermissionManager.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            doAfterRequest()
        } else {
            when (requestCode) {
                PERMISSION_REQUEST_CODE -> askForPermissionsInSettings()
            }
        }
    }

    private fun doAfterRequest() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack so Back from MainActivity does not
        // return here.
        finish()
    }

    private fun askForPermissionsInSettings() {
        displayHintDialog(this, "Permissions are required", "For ${getString(R.string.app_name)} to access files, you need to grant STORAGE access permissions to it.\n\nready to do that? Please allow file STORAGE permissions to ${getString(R.string.app_name)} in the settings", "Go to settings") { dialogInterface, i -> 
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            // Uses the same request code so onActivityResult treats the return from settings as
            // another permission check.
            startActivityForResult(intent, PERMISSION_REQUEST_CODE)
        }
    }
}
