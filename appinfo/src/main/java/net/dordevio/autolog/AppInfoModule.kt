/*
 * Bridges a React Native screen to Android services: app and device constants, clipboard, a date
 * dialog, the system file and photo pickers, the camera, and zip backup export and import. Each
 * picker or camera call stores its Promise in a pending field and starts an activity for a result.
 * The activity event listener later calls the matching handle*Result method, which clears the
 * pending field first and then settles the promise. Photos are copied into app-private storage and
 * returned as maps with file URIs. Backup archives hold one JSON entry plus photo entries, and are
 * both written and read here.
 */
package net.dordevio.autolog

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class AppInfoModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  // Routes activity results back to the handle*Result methods below.
  private val activityEventListener = AppInfoActivityEventListener(this)

  /**
   * Pending promises hold one request per kind; a second call of the same kind is rejected as busy
   * while one is set. The picker and the camera share this field, so only one photo request of
   * either sort can run at a time.
   */
  private var pendingPhotoPromise: Promise? = null
  private var pendingCsvPromise: Promise? = null
  private var pendingJsonPromise: Promise? = null
  private var pendingBackupPromise: Promise? = null
  /**
   * These three are set only by captureNotePhoto and read back in handleCapturedPhotoResult; they
   * are meaningless while pendingPhotoPromise is null.
   */
  private var pendingCapturePhotoFile: File? = null
  private var pendingCapturePhotoId: String? = null
  private var pendingCapturePhotoUri: Uri? = null

  init {
    // Registration must happen at construction so results from activities started by any method
    // below reach this instance.
    reactContext.addActivityEventListener(activityEventListener)
  }

  /**
   * JavaScript sees this module under this name.
   */
  override fun getName(): String = "AppInfo"

  /**
   * React Native reads these constants once, synchronously, when the module is first loaded, so a
   * failure in readAppInfo surfaces here rather than as a rejected promise.
   */
  override fun getConstants(): MutableMap<String, Any> {
    val appInfo = readAppInfo()
    // Heuristic emulator check built from build-string markers; it can miss some emulators and has
    // no device query behind it.
    val isEmulator = Build.FINGERPRINT.startsWith("generic") ||
      Build.FINGERPRINT.contains("emulator") ||
      Build.HARDWARE.contains("ranchu") ||
      Build.HARDWARE.contains("goldfish") ||
      Build.MODEL.contains("sdk_gphone")
    // A device counts as foldable if it reports the hinge-angle sensor feature, or, failing that,
    // if its model name contains "Fold" in any case.
    val isFoldable = reactContext.packageManager.hasSystemFeature("android.hardware.sensor.hinge_angle") ||
      Build.MODEL.contains("Fold", ignoreCase = true)

    // versionCode is sent as a Double because bridge maps carry numbers as doubles; a Long would
    // otherwise not cross the bridge.
    return mutableMapOf(
      "versionName" to appInfo.versionName,
      "versionCode" to appInfo.versionCode.toDouble(),
      "packageName" to appInfo.packageName,
      "isEmulator" to isEmulator,
      "isFoldable" to isFoldable,
    )
  }

  /**
   * Same fields as the constants but read fresh on each call, with failures turned into a
   * rejection instead of an exception.
   */
  @ReactMethod
  fun getAppInfo(promise: Promise) {
    try {
      val appInfo = readAppInfo()
      val result = Arguments.createMap()
      result.putString("versionName", appInfo.versionName)
      result.putDouble("versionCode", appInfo.versionCode.toDouble())
      result.putString("packageName", appInfo.packageName)
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("APP_INFO_UNAVAILABLE", "Unable to read app package information.", error)
    }
  }

  /**
   * Writes a new zip to the cache and offers it through the system share chooser; the promise
   * resolves true once the chooser starts, not when the user finishes sharing.
   */
  @ReactMethod
  fun shareBackupArchive(
    content: String?,
    photos: ReadableArray,
    promise: Promise,
  ) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("BACKUP_ARCHIVE_SHARE_UNAVAILABLE", "Unable to share backup archive without an active activity.")
      return
    }

    // Null, empty and whitespace-only JSON are all rejected before any file is touched.
    val json = content?.trim().orEmpty()
    if (json.isBlank()) {
      promise.reject("BACKUP_ARCHIVE_EMPTY", "Backup archive JSON is empty.")
      return
    }

    try {
      val backupFile = createBackupArchiveFile(json, photos)
      // FileProvider throws if the authority is not configured or the file is outside its declared
      // paths; that lands in the catch and rejects the promise.
      val uri = FileProvider.getUriForFile(
        reactContext,
        "${reactContext.packageName}.fileprovider",
        backupFile,
      )
      val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting ClipData alongside EXTRA_STREAM lets the read-grant flag carry through the
        // chooser to the app the user picks.
        clipData = ClipData.newUri(reactContext.contentResolver, backupFile.name, uri)
      }

      activity.startActivity(
        Intent.createChooser(
          shareIntent,
          "Резервная копия АвтоЛог",
        ),
      )
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("BACKUP_ARCHIVE_SHARE_FAILED", "Unable to create or share backup archive.", error)
    }
  }

  /**
   * Resolves false, without touching the clipboard, for null or blank text; otherwise copies the
   * trimmed text and resolves true.
   */
  @ReactMethod
  fun copyToClipboard(content: String?, promise: Promise) {
    try {
      val text = content?.trim().orEmpty()
      if (text.isBlank()) {
        promise.resolve(false)
        return
      }

      val clipboard = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      clipboard.setPrimaryClip(ClipData.newPlainText("AutoLog", text))
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CLIPBOARD_COPY_FAILED", "Unable to copy text to clipboard.", error)
    }
  }

  /**
   * Opens the document picker for one or more images; the result comes back through
   * handlePickedPhotoResult.
   */
  @ReactMethod
  fun pickNotePhotos(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("NOTE_PHOTO_PICKER_UNAVAILABLE", "Unable to open photo picker without an active activity.")
      return
    }

    // Busy check uses the shared photo field, so an active camera request also blocks the picker.
    if (pendingPhotoPromise != null) {
      promise.reject("NOTE_PHOTO_PICKER_BUSY", "Another photo picker request is already active.")
      return
    }

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "image/*"
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // The promise is stored before launching so the result handler can find it; if launching
    // throws, it is cleared again so later calls are not reported as busy.
    pendingPhotoPromise = promise
    try {
      activity.startActivityForResult(intent, NOTE_PHOTO_PICKER_REQUEST_CODE)
    } catch (error: Exception) {
      pendingPhotoPromise = null
      promise.reject("NOTE_PHOTO_PICKER_FAILED", "Unable to open photo picker.", error)
    }
  }

  /**
   * The camera writes straight into a pre-created file in the note photo directory, named after a
   * fresh photo id, through a FileProvider URI with read and write grants.
   */
  @ReactMethod
  fun captureNotePhoto(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("NOTE_PHOTO_CAMERA_UNAVAILABLE", "Unable to open camera without an active activity.")
      return
    }

    if (pendingPhotoPromise != null) {
      promise.reject("NOTE_PHOTO_CAMERA_BUSY", "Another photo request is already active.")
      return
    }

    var file: File? = null
    try {
      val id = createNotePhotoId()
      val target = File(getNotePhotoDir(), "$id.jpg")
      file = target
      // The empty file exists before the camera runs; handleCapturedPhotoResult deletes it if
      // nothing usable is written.
      if (!target.exists()) {
        target.createNewFile()
      }

      val uri = FileProvider.getUriForFile(
        reactContext,
        "${reactContext.packageName}.fileprovider",
        target,
      )
      val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        clipData = ClipData.newUri(reactContext.contentResolver, "AutoLog note photo", uri)
      }

      // All capture state is stored before startActivityForResult, because the result can only be
      // matched to the file through these fields.
      pendingPhotoPromise = promise
      pendingCapturePhotoFile = target
      pendingCapturePhotoId = id
      pendingCapturePhotoUri = uri
      activity.startActivityForResult(intent, NOTE_PHOTO_CAPTURE_REQUEST_CODE)
    } catch (error: Exception) {
      // Any failure rolls back every pending field and removes the placeholder file, so the next
      // request starts clean.
      pendingPhotoPromise = null
      pendingCapturePhotoFile = null
      pendingCapturePhotoId = null
      pendingCapturePhotoUri = null
      file?.delete()
      promise.reject("NOTE_PHOTO_CAMERA_FAILED", "Unable to open camera.", error)
    }
  }

  /**
   * Opens the document picker for a JSON file; the text arrives through
   * handlePickedJsonFileResult.
   */
  @ReactMethod
  fun pickJsonFile(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("JSON_FILE_PICKER_UNAVAILABLE", "Unable to open JSON file picker without an active activity.")
      return
    }

    if (pendingJsonPromise != null) {
      promise.reject("JSON_FILE_PICKER_BUSY", "Another JSON file picker request is already active.")
      return
    }

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      // The wildcard type plus EXTRA_MIME_TYPES lets the picker show any of the listed types,
      // including octet-stream, since JSON files are often reported that way.
      type = "*/*"
      putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/json", "text/json", "text/plain", "application/octet-stream"))
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    pendingJsonPromise = promise
    try {
      activity.startActivityForResult(intent, JSON_FILE_PICKER_REQUEST_CODE)
    } catch (error: Exception) {
      pendingJsonPromise = null
      promise.reject("JSON_FILE_PICKER_FAILED", "Unable to open JSON file picker.", error)
    }
  }

  /**
   * Opens the document picker for a zip backup; the unpacked result arrives through
   * handlePickedBackupArchiveResult.
   */
  @ReactMethod
  fun pickBackupArchive(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("BACKUP_ARCHIVE_PICKER_UNAVAILABLE", "Unable to open backup archive picker without an active activity.")
      return
    }

    if (pendingBackupPromise != null) {
      promise.reject("BACKUP_ARCHIVE_PICKER_BUSY", "Another backup archive picker request is already active.")
      return
    }

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream"))
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    pendingBackupPromise = promise
    try {
      activity.startActivityForResult(intent, BACKUP_ARCHIVE_PICKER_REQUEST_CODE)
    } catch (error: Exception) {
      pendingBackupPromise = null
      promise.reject("BACKUP_ARCHIVE_PICKER_FAILED", "Unable to open backup archive picker.", error)
    }
  }

  /**
   * Opens the document picker for a CSV file; its result is decoded with the windows-1251 fallback
   * enabled.
   */
  @ReactMethod
  fun pickCsvFile(promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("CSV_FILE_PICKER_UNAVAILABLE", "Unable to open CSV file picker without an active activity.")
      return
    }

    if (pendingCsvPromise != null) {
      promise.reject("CSV_FILE_PICKER_BUSY", "Another CSV file picker request is already active.")
      return
    }

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      putExtra(
        Intent.EXTRA_MIME_TYPES,
        arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/csv", "application/vnd.ms-excel")
      )
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    pendingCsvPromise = promise
    try {
      activity.startActivityForResult(intent, CSV_FILE_PICKER_REQUEST_CODE)
    } catch (error: Exception) {
      pendingCsvPromise = null
      promise.reject("CSV_FILE_PICKER_FAILED", "Unable to open CSV file picker.", error)
    }
  }

  /**
   * Shows a native date dialog seeded from initialDate and resolves the chosen date as dd.MM.yyyy,
   * or null if the dialog is cancelled.
   */
  @ReactMethod
  fun showDatePicker(initialDate: String?, promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("DATE_PICKER_UNAVAILABLE", "Unable to open date picker without an active activity.")
      return
    }

    // The dialog must be built and shown on the UI thread, while bridge methods run on a
    // background thread.
    activity.runOnUiThread {
      try {
        val calendar = parseDate(initialDate)
        // Calendar months are zero-based, so month + 1 is shown; day 5 with month index 2 resolves
        // as 05.03 followed by the year.
        val dialog = DatePickerDialog(
          activity,
          DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            promise.resolve("${twoDigits(dayOfMonth)}.${twoDigits(month + 1)}.$year")
          },
          calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH),
        )
        // A cancel resolves null; the date listener and this listener each settle the promise only
        // on their own path.
        dialog.setOnCancelListener {
          promise.resolve(null)
        }
        dialog.show()
      } catch (error: Exception) {
        promise.reject("DATE_PICKER_FAILED", "Unable to open date picker.", error)
      }
    }
  }

  /**
   * Settles a camera request. It resolves an empty array on cancel, rejects if no photo bytes were
   * saved, and otherwise resolves a one-element array.
   */
  fun handleCapturedPhotoResult(resultCode: Int) {
    // A result with nothing pending is ignored.
    val promise = pendingPhotoPromise ?: return
    val photoFile = pendingCapturePhotoFile
    val photoId = pendingCapturePhotoId
    val photoUri = pendingCapturePhotoUri

    // The state is cleared before any settling, so a new request can start even if building the
    // result throws.
    pendingPhotoPromise = null
    pendingCapturePhotoFile = null
    pendingCapturePhotoId = null
    pendingCapturePhotoUri = null

    // Revokes the temporary grant on the output URI whether or not the capture succeeded.
    if (photoUri != null) {
      reactContext.revokeUriPermission(
        photoUri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
      )
    }

    // A cancel is not an error: the empty placeholder file is removed and an empty list is
    // returned.
    if (resultCode != Activity.RESULT_OK) {
      photoFile?.delete()
      promise.resolve(Arguments.createArray())
      return
    }

    // A zero-length file means the camera returned OK without writing to the target, so the
    // capture is treated as empty.
    if (photoFile == null || photoId == null || !photoFile.exists() || photoFile.length() <= 0L) {
      photoFile?.delete()
      promise.reject("NOTE_PHOTO_CAMERA_EMPTY", "Camera did not return a saved photo.")
      return
    }

    try {
      val photos = Arguments.createArray()
      photos.pushMap(buildStoredPhotoResult(photoId, photoFile, "image/jpeg", photoFile.name))
      promise.resolve(photos)
    } catch (error: Exception) {
      promise.reject("NOTE_PHOTO_CAMERA_COPY_FAILED", "Unable to save captured note photo.", error)
    }
  }

  /**
   * Settles a picker request with the copied photos, or with an empty array when the user cancels.
   */
  fun handlePickedPhotoResult(resultCode: Int, data: Intent?) {
    val promise = pendingPhotoPromise ?: return
    pendingPhotoPromise = null

    if (resultCode != Activity.RESULT_OK) {
      promise.resolve(Arguments.createArray())
      return
    }

    try {
      promise.resolve(copyPickedPhotos(data))
    } catch (error: Exception) {
      promise.reject("NOTE_PHOTO_COPY_FAILED", "Unable to copy selected note photos.", error)
    }
  }

  /**
   * Cancel resolves null; success resolves the decoded file text.
   */
  fun handlePickedCsvFileResult(resultCode: Int, data: Intent?) {
    val promise = pendingCsvPromise ?: return
    pendingCsvPromise = null

    if (resultCode != Activity.RESULT_OK) {
      promise.resolve(null)
      return
    }

    try {
      // Only CSV import enables the windows-1251 fallback; JSON is always decoded as UTF-8.
      promise.resolve(readPickedTextFile(data, "CSV file", allowWindows1251 = true))
    } catch (error: Exception) {
      promise.reject("CSV_FILE_READ_FAILED", "Unable to read selected CSV file.", error)
    }
  }

  /**
   * Same flow as the CSV handler but with strict UTF-8 and then lenient UTF-8 decoding only.
   */
  fun handlePickedJsonFileResult(resultCode: Int, data: Intent?) {
    val promise = pendingJsonPromise ?: return
    pendingJsonPromise = null

    if (resultCode != Activity.RESULT_OK) {
      promise.resolve(null)
      return
    }

    try {
      promise.resolve(readPickedTextFile(data, "JSON file"))
    } catch (error: Exception) {
      promise.reject("JSON_FILE_READ_FAILED", "Unable to read selected JSON file.", error)
    }
  }

  /**
   * Cancel resolves null; success resolves a map with the JSON text and a photo URI map.
   */
  fun handlePickedBackupArchiveResult(resultCode: Int, data: Intent?) {
    val promise = pendingBackupPromise ?: return
    pendingBackupPromise = null

    if (resultCode != Activity.RESULT_OK) {
      promise.resolve(null)
      return
    }

    try {
      promise.resolve(readPickedBackupArchive(data))
    } catch (error: Exception) {
      promise.reject("BACKUP_ARCHIVE_READ_FAILED", "Unable to read selected backup archive.", error)
    }
  }

  /**
   * Gathers URIs from a multi-select ClipData and the single-result data URI, then copies each
   * once, in the order found.
   */
  private fun copyPickedPhotos(data: Intent?): WritableArray {
    val photos = Arguments.createArray()
    val uris = mutableListOf<Uri>()
    val clipData = data?.clipData
    if (clipData != null) {
      for (index in 0 until clipData.itemCount) {
        clipData.getItemAt(index)?.uri?.let { uris.add(it) }
      }
    }
    // A single pick can appear both here and in ClipData; distinct() below keeps it from being
    // copied twice.
    data?.data?.let { uris.add(it) }

    uris.distinct().forEach { uri ->
      photos.pushMap(copyPickedPhoto(uri))
    }

    return photos
  }

  /**
   * Copies one picked image into the note photo directory under a fresh id and returns its
   * description map.
   */
  private fun copyPickedPhoto(uri: Uri): WritableMap {
    // When the provider reports no type, the photo is assumed to be JPEG for both the extension
    // and the reported mimeType.
    val mimeType = reactContext.contentResolver.getType(uri) ?: "image/jpeg"
    val extension = resolvePhotoExtension(uri, mimeType)
    val id = createNotePhotoId()
    val targetFile = File(getNotePhotoDir(), "$id.$extension")

    // The stream is read once and written fully before sizing, so readImageSize sees the complete
    // copied file.
    reactContext.contentResolver.openInputStream(uri).use { input ->
      if (input == null) {
        throw IllegalStateException("Selected photo input stream is unavailable.")
      }

      FileOutputStream(targetFile).use { output ->
        input.copyTo(output)
      }
    }

    // The display name reported by the provider is preferred; otherwise the generated file name is
    // used.
    val name = queryDisplayName(uri) ?: targetFile.name
    return buildStoredPhotoResult(id, targetFile, mimeType, name)
  }

  /**
   * Builds the map the JavaScript side receives for a stored photo; width and height are 0 when
   * the image header cannot be decoded.
   */
  private fun buildStoredPhotoResult(
    id: String,
    targetFile: File,
    mimeType: String,
    name: String,
  ): WritableMap {
    val bounds = readImageSize(targetFile)
    return Arguments.createMap().apply {
      putString("id", id)
      putString("uri", Uri.fromFile(targetFile).toString())
      putString("mimeType", mimeType)
      putString("name", name)
      putDouble("width", bounds.first.toDouble())
      putDouble("height", bounds.second.toDouble())
      putString("createdAt", nowIsoString())
    }
  }

  private fun readPickedBackupArchive(data: Intent?): WritableMap {
    val uri = data?.data ?: throw IllegalStateException("Backup archive URI is unavailable.")
    var json: String? = null
    val photoUriMap = Arguments.createMap()

    openUriInputStream(uri).use { rawInput ->
      if (rawInput == null) {
        throw IllegalStateException("Backup archive input stream is unavailable.")
      }

      ZipInputStream(rawInput).use { zipInput ->
        var entry = zipInput.nextEntry
        while (entry != null) {
          val name = entry.name.orEmpty()
          // Unsafe names (absolute, backslashes, empty, dot or dot-dot segments) and directory
          // entries are skipped without being read.
          if (!entry.isDirectory && isSafeArchiveEntryName(name)) {
            // Entries other than backup.json or photos/ are ignored; if backup.json appears more
            // than once, the last copy wins.
            if (name == BACKUP_JSON_ENTRY_NAME) {
              json = readZipEntryText(zipInput)
            } else if (name.startsWith(BACKUP_PHOTO_DIR)) {
              val targetFile = createImportedBackupPhotoFile(name)
              FileOutputStream(targetFile).use { output -> zipInput.copyTo(output) }
              photoUriMap.putString("archive://$name", Uri.fromFile(targetFile).toString())
            }
          }
          // closeEntry skips any unread bytes of an ignored entry before the next one is read.
          zipInput.closeEntry()
          entry = zipInput.nextEntry
        }
      }
    }

    // An archive without the JSON entry fails as a whole, even if photos were already extracted.
    val resolvedJson = json ?: throw IllegalStateException("Backup archive does not contain $BACKUP_JSON_ENTRY_NAME.")
    return Arguments.createMap().apply {
      putString("json", resolvedJson)
      putMap("photoUriMap", photoUriMap)
    }
  }

  /**
   * Writes backup.json first and then each photo with a non-blank uri; every earlier zip in the
   * backup directory is deleted first.
   */
  private fun createBackupArchiveFile(json: String, photos: ReadableArray): File {
    val backupDir = getBackupArchiveDir()
    // Only the latest archive is kept in the cache directory.
    backupDir.listFiles()?.forEach { file ->
      if (file.isFile && file.name.endsWith(".zip")) {
        file.delete()
      }
    }

    // Second-resolution timestamp in the file name, formatted with the US locale so digits stay
    // ASCII.
    val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
    val target = File(backupDir, "autolog-backup-$timestamp.zip")
    ZipOutputStream(FileOutputStream(target)).use { zip ->
      zip.putNextEntry(ZipEntry(BACKUP_JSON_ENTRY_NAME))
      zip.write(json.toByteArray(Charsets.UTF_8))
      zip.closeEntry()

      // The array is read by position, and null entries are skipped without shifting the numbering
      // of later ones.
      for (index in 0 until photos.size()) {
        val photo = photos.getMap(index) ?: continue
        val sourceUri = photo.getString("uri")?.trim().orEmpty()
        // The index is passed along so a missing or unsafe path falls back to a name numbered by
        // array position.
        val archivePath = normalizeArchivePhotoPath(photo.getString("archivePath")?.trim().orEmpty(), index)
        if (sourceUri.isBlank()) {
          continue
        }
        // ZipOutputStream rejects a duplicate entry name, so two photos sharing an archivePath
        // make the whole share fail.
        zip.putNextEntry(ZipEntry(archivePath))
        openUriInputStream(Uri.parse(sourceUri)).use { input ->
          if (input == null) {
            throw IllegalStateException("Photo input stream is unavailable.")
          }
          input.copyTo(zip)
        }
        zip.closeEntry()
      }
    }

    return target
  }

  /**
   * Keeps a caller's path only if, after normalising separators, it lies under photos/ and passes
   * the safety check; otherwise it builds a numbered name.
   */
  private fun normalizeArchivePhotoPath(path: String, index: Int): String {
    // Backslashes become slashes and one trailing slash is removed before validation, so
    // photos\a.jpg is accepted as photos/a.jpg.
    val value = path.replace("\\", "/").removeSuffix("/")
    if (value.isNotBlank() && value.startsWith(BACKUP_PHOTO_DIR) && isSafeArchiveEntryName(value)) {
      return value
    }
    // Index 0 becomes photos/0001_photo.jpg and index 11 becomes photos/0012_photo.jpg.
    return "$BACKUP_PHOTO_DIR${(index + 1).toString().padStart(4, '0')}_photo.jpg"
  }

  /**
   * Reads only the current entry, because ZipInputStream reports end of stream at each entry
   * boundary.
   */
  private fun readZipEntryText(stream: ZipInputStream): String {
    val output = ByteArrayOutputStream()
    stream.copyTo(output)
    return output.toString(Charsets.UTF_8.name())
  }

  /**
   * Reads the whole picked file into memory and decodes it; a missing URI or stream throws with
   * the label in the message.
   */
  private fun readPickedTextFile(
    data: Intent?,
    label: String,
    allowWindows1251: Boolean = false,
  ): String {
    val uri = data?.data ?: throw IllegalStateException("$label URI is unavailable.")
    val rawInput = reactContext.contentResolver.openInputStream(uri)
      ?: throw IllegalStateException("$label input stream is unavailable.")

    return rawInput.use { input ->
      decodeTextFileBytes(input.readBytes(), allowWindows1251)
    }
  }

  // Prefers strict UTF-8; falls back to windows-1251 only when it yields Cyrillic text.
  private fun decodeTextFileBytes(bytes: ByteArray, allowWindows1251: Boolean): String {
    // Strict decoding fails on any malformed byte, so valid UTF-8 always wins over the fallback.
    decodeUtf8Text(bytes)?.let { return it }
    if (allowWindows1251) {
      // Windows-1251 maps nearly every byte to some character, so the Cyrillic check is what
      // decides whether this reading is used.
      val windows1251Text = bytes.toString(WINDOWS_1251_CHARSET)
      if (containsCyrillicText(windows1251Text)) {
        return windows1251Text
      }
    }
    // Last resort: lenient UTF-8 decoding that replaces invalid bytes rather than failing.
    return bytes.toString(Charsets.UTF_8)
  }

  /**
   * Returns null instead of throwing when the bytes are not valid UTF-8, which lets the caller try
   * another charset.
   */
  private fun decodeUtf8Text(bytes: ByteArray): String? {
    return try {
      Charsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    } catch (_: CharacterCodingException) {
      null
    }
  }

  /**
   * Checks only the basic Cyrillic block, U+0400 to U+04FF; one such character is enough.
   */
  private fun containsCyrillicText(text: String): Boolean {
    return text.any { it.code in 0x0400..0x04FF }
  }

  /**
   * File URIs, such as those produced for stored photos, are opened from their path; a file URI
   * with no path yields null, which callers turn into an error.
   */
  private fun openUriInputStream(uri: Uri): InputStream? {
    if (uri.scheme == "file") {
      val path = uri.path ?: return null
      return FileInputStream(File(path))
    }
    return reactContext.contentResolver.openInputStream(uri)
  }

  /**
   * Example: photos/a.jpg passes, while /x, photos/../x, photos//x and photos/ all fail.
   */
  private fun isSafeArchiveEntryName(name: String): Boolean {
    return name.isNotBlank() &&
      !name.startsWith("/") &&
      !name.contains("\\") &&
      name.split("/").none { it.isBlank() || it == "." || it == ".." }
  }

  /**
   * Picks a file extension: from the MIME type if it maps to one, else from the display name, else
   * jpg; only lowercase letters and digits are kept.
   */
  private fun resolvePhotoExtension(uri: Uri, mimeType: String): String {
    val fromMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.lowercase()?.replace(Regex("[^a-z0-9]"), "")
    if (!fromMime.isNullOrBlank()) {
      return fromMime
    }

    val displayName = queryDisplayName(uri)
    val fromName = displayName
      ?.substringAfterLast('.', "")
      ?.lowercase()
      ?.replace(Regex("[^a-z0-9]"), "")
    if (!fromName.isNullOrBlank()) {
      // Extensions taken from the display name are capped at 8 characters.
      return fromName.take(8)
    }

    return "jpg"
  }

  /**
   * Returns the provider's DISPLAY_NAME, or null when the query returns no cursor, no row or no
   * such column.
   */
  private fun queryDisplayName(uri: Uri): String? {
    val cursor: Cursor? = reactContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    cursor?.use {
      if (it.moveToFirst()) {
        val column = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (column >= 0) {
          return it.getString(column)
        }
      }
    }
    return null
  }

  /**
   * inJustDecodeBounds reads only the image header, so no bitmap is allocated; a failed decode
   * leaves the out sizes negative, which become 0 below.
   */
  private fun readImageSize(file: File): Pair<Int, Int> {
    val options = BitmapFactory.Options().apply {
      inJustDecodeBounds = true
    }
    FileInputStream(file).use { input ->
      BitmapFactory.decodeStream(input, null, options)
    }
    val width = if (options.outWidth > 0) options.outWidth else 0
    val height = if (options.outHeight > 0) options.outHeight else 0
    return Pair(width, height)
  }

  /**
   * Note photos live in app-private files storage; mkdirs runs on each call so the directory
   * exists before any write.
   */
  private fun getNotePhotoDir(): File {
    return File(reactContext.filesDir, "autolog_notes/images").apply {
      mkdirs()
    }
  }

  /**
   * Backups are kept in the cache directory, which the system may clear, and are only used as a
   * share source.
   */
  private fun getBackupArchiveDir(): File {
    return File(reactContext.cacheDir, "autolog_backups").apply {
      mkdirs()
    }
  }

  /**
   * Base-36 millisecond time plus 8 hex characters from a random UUID, giving ids in the form
   * photo_<time>_<8 hex>.
   */
  private fun createNotePhotoId(): String {
    val timestamp = System.currentTimeMillis().toString(36)
    val random = UUID.randomUUID().toString().replace("-", "").take(8)
    return "photo_${timestamp}_$random"
  }

  /**
   * Builds a unique target file for an imported archive photo, keeping a cleaned-up form of the
   * original base name.
   */
  private fun createImportedBackupPhotoFile(name: String): File {
    // Any character outside letters, digits, dot, underscore and dash becomes an underscore, and
    // the result is capped at 80 characters, so photos/my pic.jpg gives my_pic.jpg.
    val baseName = name.substringAfterLast('/').ifBlank { "photo.jpg" }
    val safeBaseName = baseName
      .replace(Regex("[^A-Za-z0-9._-]"), "_")
      .take(80)
      .ifBlank { "photo.jpg" }
    // The random prefix keeps repeated imports of the same archive from overwriting earlier files.
    val id = "backup_${System.currentTimeMillis().toString(36)}_${UUID.randomUUID().toString().replace("-", "").take(8)}"
    return File(getNotePhotoDir(), "${id}_$safeBaseName")
  }

  /**
   * A null versionName falls back to a fixed string; the package name comes from the context
   * rather than from PackageInfo.
   */
  private fun readAppInfo(): AppInfo {
    val packageInfo = getPackageInfo()

    return AppInfo(
      versionCode = getLongVersionCode(packageInfo),
      versionName = packageInfo.versionName ?: "0.2.2",
      packageName = reactContext.packageName,
    )
  }

  /**
   * API 33 and later need the PackageInfoFlags overload; older releases use the int-flag form.
   */
  private fun getPackageInfo(): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.packageManager.getPackageInfo(
        reactContext.packageName,
        PackageManager.PackageInfoFlags.of(0),
      )
    } else {
      @Suppress("DEPRECATION")
      reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
    }
  }

  /**
   * Before API 28 only the int versionCode exists, so it is widened to Long.
   */
  private fun getLongVersionCode(packageInfo: PackageInfo): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
  }

  // Accepts dd.MM.yyyy, yyyy.MM.dd or two-digit years with any of \ / , - or whitespace as separators.
  private fun parseDate(value: String?): Calendar {
    // Starts from the current date and time; any input that does not parse to a valid day, month
    // and year leaves it unchanged.
    val calendar = Calendar.getInstance()
    val normalized = value
      ?.trim()
      ?.replace(Regex("[\\\\/,\\s-]+"), ".")
      .orEmpty()
    // Blank parts are dropped, so runs of separators or leading and trailing ones do not shift the
    // fields.
    val parts = normalized
      .split(".")
      .filter { it.isNotBlank() }
      .let { rawParts ->
        if (rawParts.size == 3 && rawParts[0].length == 4) {
          // A four-digit first part means year-first input, which is reordered to day, month,
          // year.
          listOf(rawParts[2], rawParts[1], rawParts[0])
        } else {
          rawParts
        }
      }
    if (parts.size == 3) {
      val day = parts[0].toIntOrNull()
      val month = parts[1].toIntOrNull()
      val yearValue = parts[2].toIntOrNull()
      // Years below 100 are taken as 2000 plus the value, so 24 becomes 2024.
      val year = if (yearValue != null && yearValue < 100) yearValue + 2000 else yearValue
      // Only ranges are checked, not month lengths; the month is converted to Calendar's
      // zero-based index.
      if (day != null && month != null && year != null && year in 1900..2200 && month in 1..12 && day in 1..31) {
        calendar.set(year, month - 1, day)
      }
    }
    return calendar
  }

  /**
   * Pads single digits, so 5 becomes 05.
   */
  private fun twoDigits(value: Int): String {
    return value.toString().padStart(2, '0')
  }

  /**
   * UTC timestamp with milliseconds and a literal Z; a new formatter is built on each call, so
   * none is shared across threads.
   */
  private fun nowIsoString(): String {
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())
  }

  /**
   * Request codes are kept distinct and internal so the result routing can tell apart the five
   * kinds of activity result.
   */
  companion object {
    internal const val NOTE_PHOTO_PICKER_REQUEST_CODE = 42024
    internal const val NOTE_PHOTO_CAPTURE_REQUEST_CODE = 42025
    internal const val CSV_FILE_PICKER_REQUEST_CODE = 42026
    internal const val BACKUP_ARCHIVE_PICKER_REQUEST_CODE = 42027
    internal const val JSON_FILE_PICKER_REQUEST_CODE = 42028
    private const val BACKUP_JSON_ENTRY_NAME = "backup.json"
    private const val BACKUP_PHOTO_DIR = "photos/"
    /**
     * Resolved once when the companion object is first used, and shared by every CSV decode.
     */
    private val WINDOWS_1251_CHARSET = Charset.forName("windows-1251")
  }
}
