/*
 * Routes activity results to the module: the request code the module used when starting a picker
 * or the camera selects the matching handler, which gets the result code and, for every handler
 * except the camera's, the returned Intent. Unknown request codes are ignored, and new intents do
 * nothing.
 */
package net.dordevio.autolog

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener

class AppInfoActivityEventListener(private val module: AppInfoModule) : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      AppInfoModule.NOTE_PHOTO_PICKER_REQUEST_CODE -> module.handlePickedPhotoResult(resultCode, data)
      AppInfoModule.NOTE_PHOTO_CAPTURE_REQUEST_CODE -> module.handleCapturedPhotoResult(resultCode)
      AppInfoModule.CSV_FILE_PICKER_REQUEST_CODE -> module.handlePickedCsvFileResult(resultCode, data)
      AppInfoModule.JSON_FILE_PICKER_REQUEST_CODE -> module.handlePickedJsonFileResult(resultCode, data)
      AppInfoModule.BACKUP_ARCHIVE_PICKER_REQUEST_CODE -> module.handlePickedBackupArchiveResult(resultCode, data)
    }
  }

  override fun onNewIntent(intent: Intent) = Unit
}
