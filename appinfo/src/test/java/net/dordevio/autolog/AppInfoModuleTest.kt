/*
 * Robolectric tests that drive AppInfoModule through its package on a BridgeReactContext resumed
 * with a shadow Activity, so the module has a current activity. Each opener is called with a
 * RecordingPromise. The test then reads the intent the module started from the shadow activity
 * and, where needed, hands a result back through reactContext.onActivityResult with the same
 * request code. That call reaches the module's handlers and settles the promise. JUnit builds a
 * new instance for every test, so fields, folders and the FileProvider cache clearing in init
 * start fresh each time.
 */
package net.dordevio.autolog

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.awt.image.BufferedImage
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppInfoModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val reactContext = BridgeReactContext(application)
  private val module = AppInfoPackage().createNativeModules(reactContext).single() as AppInfoModule

  init {
    // Without this resume the context has no current activity, and every opener rejects with an
    // _UNAVAILABLE code, as the test on a never-resumed context shows.
    reactContext.onHostResume(activity)
    // FileProvider caches its roots for the whole process, while Robolectric gives each test new app folders.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  /**
   * Records how a promise ends. Settled tells a resolve(null) apart from a promise that was never
   * settled. Every reject overload funnels into fail and keeps only the code, so overloads that
   * take no code record null.
   */
  class RecordingPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
      settled = true
      this.value = value
    }

    private fun fail(code: String?) {
      settled = true
      this.code = code
    }

    override fun reject(code: String, message: String?) = fail(code)
    override fun reject(code: String, throwable: Throwable?) = fail(code)
    override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code)
    override fun reject(throwable: Throwable) = fail(null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null)
    override fun reject(code: String, userInfo: WritableMap) = fail(code)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code)
    @Deprecated("Deprecated in Promise") override fun reject(message: String) = fail(null)
  }

  /**
   * Returns at once with whatever the method did synchronously; for pickers the promise stays
   * unsettled until a result is delivered.
   */
  private fun call(method: (Promise) -> Unit) = RecordingPromise().also(method)

  /** Opens a picker or the camera and hands its result back as the React activity does. */
  private fun callWithResult(method: (Promise) -> Unit, resultCode: Int, data: Intent? = null): RecordingPromise {
    val promise = call(method)
    // Takes the intent the module started for a result and removes it from the shadow's queue, so
    // the next call sees the next one.
    val started = shadowOf(activity).nextStartedActivityForResult
    // Data defaults to null, which is how a cancelled picker or a camera result arrives.
    reactContext.onActivityResult(activity, started.requestCode, resultCode, data)
    return promise
  }

  /**
   * Overwrites any file of the same name, so the charset loop can reuse log.csv.
   */
  private fun file(name: String, bytes: ByteArray) = File(application.cacheDir, name).apply { writeBytes(bytes) }

  @Test
  fun constantsAndAppInfoComeFromTheManifest() {
    val constants = module.constants
    assertEquals("0.2.2", constants["versionName"])
    // versionCode is expected as the Double 22.0, the numeric form that crosses the bridge, even
    // though AppInfo holds a Long.
    assertEquals(22.0, constants["versionCode"])
    assertEquals("net.dordevio.autolog", constants["packageName"])
    val info = call(module::getAppInfo).value as JavaOnlyMap
    assertEquals(JavaOnlyMap.of("versionName", "0.2.2", "versionCode", 22.0, "packageName", "net.dordevio.autolog"), info)
  }

  @Test
  fun copyToClipboardTrimsTextAndLeavesClipboardForBlank() {
    val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Surrounding spaces are trimmed before copying, and whitespace-only text resolves false and
    // leaves the previous clip in place.
    assertEquals(true, call { module.copyToClipboard("  note 1  ", it) }.value)
    assertEquals("note 1", clipboard.primaryClip!!.getItemAt(0).text)
    assertEquals(false, call { module.copyToClipboard(" \n ", it) }.value)
    assertEquals("note 1", clipboard.primaryClip!!.getItemAt(0).text)
  }

  @Test
  fun showDatePickerOpensAtParsedDateAndResolvesSetDateOrNull() {
    for (initial in listOf("05.03.2024", "2024-03-05", "05/03/24")) {
      call { module.showDatePicker(initial, it) }
      val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
      // All three formats must open at 5 March 2024; month 2 is March because DatePicker months
      // are zero-based.
      assertEquals(initial, Triple(2024, 2, 5), Triple(picker.year, picker.month, picker.dayOfMonth))
    }
    val set = call { module.showDatePicker("05.03.2024", it) }
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
      // Setting month 0, day 9 resolves "09.01.2025", which shows the result is zero-padded
      // day.month.year.
      updateDate(2025, 0, 9)
      getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    // Runs the posted click and dismiss callbacks so the promise is settled before the assertions.
    ShadowLooper.idleMainLooper()
    assertEquals("09.01.2025", set.value)
    val cancelled = call { module.showDatePicker(null, it) }
    ShadowDialog.getLatestDialog().cancel()
    ShadowLooper.idleMainLooper()
    assertEquals(true, cancelled.settled)
    // A cancelled dialog must resolve null rather than leave the promise pending, which is why
    // settled is checked as well.
    assertNull(cancelled.value)
  }

  @Test
  fun pickJsonFileResolvesTextOrNullOnCancel() {
    val json = file("notes.json", "{\"notes\":[]}".toByteArray())
    assertEquals("{\"notes\":[]}", callWithResult(module::pickJsonFile, Activity.RESULT_OK, Intent().setData(Uri.fromFile(json))).value)
    val cancelled = callWithResult(module::pickJsonFile, Activity.RESULT_CANCELED)
    assertEquals(true, cancelled.settled)
    assertNull(cancelled.value)
  }

  @Test
  fun pickCsvFileDecodesWindows1251AndUtf8() {
    val text = "Дата;Пробег\n01.02.2024;15000"
    // Both byte forms of the same Cyrillic text must decode to identical strings, so one fixed
    // charset would fail one of the two cases.
    for (charset in listOf(Charset.forName("windows-1251"), Charsets.UTF_8)) {
      val csv = file("log.csv", text.toByteArray(charset))
      assertEquals(text, callWithResult(module::pickCsvFile, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv))).value)
    }
  }

  @Test
  fun pickNotePhotosCopiesEachPickedImageOrResolvesEmptyOnCancel() {
    val first = providerUri(image("first.png", 3, 2))
    val second = providerUri(image("second.png", 4, 5))
    // Two ClipData items mimic a multi-select picker; both are content URIs served by the app's
    // FileProvider.
    val data = Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } }
    val photos = callWithResult(module::pickNotePhotos, Activity.RESULT_OK, data).value as JavaOnlyArray
    assertEquals(2, photos.size())
    for ((index, size) in listOf(3 to 2, 4 to 5).withIndex()) {
      val photo = photos.getMap(index)!!
      // Each picked image must be copied into the notes image folder, not referenced where it was
      // picked.
      assertEquals(notesDir, File(Uri.parse(photo.getString("uri")).path!!).parentFile)
      assertEquals("image/png", photo.getString("mimeType"))
      // Width and height arrive as doubles and must match the decoded image: 3×2 for the first,
      // 4×5 for the second.
      assertEquals(size, photo.getDouble("width").toInt() to photo.getDouble("height").toInt())
    }
    // Cancelling resolves an empty array, not null.
    assertEquals(0, (callWithResult(module::pickNotePhotos, Activity.RESULT_CANCELED).value as JavaOnlyArray).size())
  }

  @Test
  fun shareBackupArchiveSharesZipOfJsonAndPhotos() {
    val old = File(application.cacheDir, "autolog_backups/old.zip").apply { parentFile!!.mkdirs(); writeText("old") }
    val stream = shareArchive()
    // Sharing removes earlier archives from the backups cache folder.
    assertEquals(false, old.exists())
    assertEquals("content://net.dordevio.autolog.fileprovider", "${stream.scheme}://${stream.authority}")
    val entries = ZipInputStream(application.contentResolver.openInputStream(stream)).use { zip ->
      generateSequence { zip.nextEntry }.map { it.name to zip.readBytes().decodeToString() }.toList()
    }
    // The JSON comes first and is trimmed. A photo with archivePath keeps that path, and one
    // without gets a numbered name: the second photo becomes 0002_photo.jpg.
    assertEquals(listOf("backup.json" to BACKUP_JSON, "photos/car.jpg" to "first", "photos/0002_photo.jpg" to "second"), entries)
    // Blank JSON rejects even when there are no photos.
    assertEquals("BACKUP_ARCHIVE_EMPTY", call { module.shareBackupArchive("  ", JavaOnlyArray(), it) }.code)
  }

  @Test
  fun captureNotePhotoResolvesWrittenPhotoRejectsEmptyAndDeletesOnCancel() {
    val saved = call(module::captureNotePhoto)
    val (requestCode, output) = startedCapture()
    assertEquals("net.dordevio.autolog.fileprovider", output.authority)
    // Writes a 6×4 JPEG into the URI the module handed to the camera, standing in for the camera
    // app.
    application.contentResolver.openOutputStream(output)!!.use { ImageIO.write(BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }
    reactContext.onActivityResult(activity, requestCode, Activity.RESULT_OK, null)
    val photo = (saved.value as JavaOnlyArray).getMap(0)!!
    assertEquals(6 to 4, photo.getDouble("width").toInt() to photo.getDouble("height").toInt())
    // An OK result with nothing written to the output file rejects instead of resolving an empty
    // photo.
    assertEquals("NOTE_PHOTO_CAMERA_EMPTY", callWithResult(module::captureNotePhoto, Activity.RESULT_OK).code)
    val cancelled = call(module::captureNotePhoto)
    val (cancelCode, cancelOutput) = startedCapture()
    val file = File(notesDir, cancelOutput.lastPathSegment!!)
    // The output file already exists in the notes folder before the camera returns, so a cancelled
    // capture must delete it.
    assertEquals(true, file.exists())
    reactContext.onActivityResult(activity, cancelCode, Activity.RESULT_CANCELED, null)
    assertEquals(0, (cancelled.value as JavaOnlyArray).size())
    assertEquals(false, file.exists())
  }

  @Test
  fun pickBackupArchiveReadsSharedArchiveAndSkipsUnsafeEntries() {
    val restored = callWithResult(module::pickBackupArchive, Activity.RESULT_OK, Intent().setData(shareArchive())).value as JavaOnlyMap
    assertEquals(BACKUP_JSON, restored.getString("json"))
    val photoUriMap = restored.getMap("photoUriMap")!!.toHashMap()
    assertEquals(setOf("archive://photos/car.jpg", "archive://photos/0002_photo.jpg"), photoUriMap.keys)
    val copy = File(Uri.parse(photoUriMap["archive://photos/car.jpg"] as String).path!!)
    assertEquals(notesDir to "first", copy.parentFile to copy.readText())
    // An entry path climbing out with .. is skipped, so the map stays empty while the JSON is
    // still read.
    val unsafe = zip("unsafe.zip", "backup.json" to "{}", "photos/../x.jpg" to "x")
    val picked = callWithResult(module::pickBackupArchive, Activity.RESULT_OK, Intent().setData(unsafe)).value as JavaOnlyMap
    assertEquals(0, picked.getMap("photoUriMap")!!.toHashMap().size)
    val noJson = zip("photos.zip", "photos/a.jpg" to "x")
    // An archive without backup.json fails to read rather than resolving without JSON.
    assertEquals("BACKUP_ARCHIVE_READ_FAILED", callWithResult(module::pickBackupArchive, Activity.RESULT_OK, Intent().setData(noJson)).code)
  }

  @Test
  fun openersRejectWithoutActivityAndRefuseASecondRequest() {
    // A context that was never resumed has no current activity, so every opener, the share and the
    // date picker included, must reject.
    val withoutActivity = AppInfoPackage().createNativeModules(BridgeReactContext(application)).single() as AppInfoModule
    for ((kind, open) in openers(withoutActivity)) {
      assertEquals("${kind}_UNAVAILABLE", call(open).code)
    }
    // The camera shares the photo picker's pending request, so it is refused once the picker is open.
    for ((kind, open) in openers(module).take(5)) {
      call(open)
      assertEquals("${kind}_BUSY", call(open).code)
    }
  }

  /**
   * Each kind is the prefix of the error codes that opener rejects with.
   */
  private fun openers(target: AppInfoModule) = listOf<Pair<String, (Promise) -> Unit>>(
    "NOTE_PHOTO_PICKER" to target::pickNotePhotos,
    "NOTE_PHOTO_CAMERA" to target::captureNotePhoto,
    "CSV_FILE_PICKER" to target::pickCsvFile,
    "JSON_FILE_PICKER" to target::pickJsonFile,
    "BACKUP_ARCHIVE_PICKER" to target::pickBackupArchive,
    "BACKUP_ARCHIVE_SHARE" to { promise -> target.shareBackupArchive("{}", JavaOnlyArray(), promise) },
    "DATE_PICKER" to { promise -> target.showDatePicker(null, promise) },
  )

  /**
   * A getter, because each test gets a new filesDir.
   */
  private val notesDir get() = File(application.filesDir, "autolog_notes/images")

  /**
   * The authority must match the provider the module shares through, as the share and capture
   * tests check.
   */
  private fun providerUri(target: File) = FileProvider.getUriForFile(application, "net.dordevio.autolog.fileprovider", target)

  /**
   * Writes a real PNG of the given size so the module can read its dimensions.
   */
  private fun image(name: String, width: Int, height: Int) =
    File(notesDir.apply { mkdirs() }, name).apply { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", this) }

  /**
   * Writes entries with any name it is given, which lets tests build archives with unsafe paths or
   * without backup.json.
   */
  private fun zip(name: String, vararg entries: Pair<String, String>): Uri {
    val target = File(application.cacheDir, name)
    ZipOutputStream(target.outputStream()).use { zip ->
      for ((entry, text) in entries) {
        zip.putNextEntry(ZipEntry(entry))
        zip.write(text.toByteArray())
      }
    }
    return Uri.fromFile(target)
  }

  /** Shares a backup of one photo with an archivePath and one without; returns the chooser's stream. */
  private fun shareArchive(): Uri {
    val photos = JavaOnlyArray.of(
      JavaOnlyMap.of("uri", Uri.fromFile(file("first.jpg", "first".toByteArray())).toString(), "archivePath", "photos/car.jpg"),
      JavaOnlyMap.of("uri", Uri.fromFile(file("second.jpg", "second".toByteArray())).toString()),
    )
    // The JSON is padded with spaces to show that the archive stores it trimmed.
    assertEquals(true, call { module.shareBackupArchive(" $BACKUP_JSON ", photos, it) }.value)
    // The module starts a chooser; the ACTION_SEND intent it wraps carries the archive stream.
    val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND to "application/zip", send.action to send.type)
    return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
  }

  private fun startedCapture(): Pair<Int, Uri> {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
    // Returns the request code and the camera's output URI, so a test can write the photo itself
    // and deliver the result.
    return started.requestCode to started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
  }

  private companion object {
    const val BACKUP_JSON = "{\"notes\":[{\"photo\":\"archive://photos/car.jpg\"}]}"
  }
}
