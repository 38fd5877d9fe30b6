package net.dordevio.autolog

import android.app.Activity
import android.app.DatePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.awt.image.BufferedImage
import java.io.File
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
    reactContext.onHostResume(activity)
  }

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

  private fun call(method: (Promise) -> Unit) = RecordingPromise().also(method)

  /** Opens a picker or the camera and hands its result back as the React activity does. */
  private fun callWithResult(method: (Promise) -> Unit, resultCode: Int, data: Intent? = null): RecordingPromise {
    val promise = call(method)
    val started = shadowOf(activity).nextStartedActivityForResult
    reactContext.onActivityResult(activity, started.requestCode, resultCode, data)
    return promise
  }

  private fun file(name: String, bytes: ByteArray) = File(application.cacheDir, name).apply { writeBytes(bytes) }

  @Test
  fun constantsAndAppInfoComeFromTheManifest() {
    val constants = module.constants
    assertEquals("0.2.2", constants["versionName"])
    assertEquals(22.0, constants["versionCode"])
    assertEquals("net.dordevio.autolog", constants["packageName"])
    val info = call(module::getAppInfo).value as JavaOnlyMap
    assertEquals(JavaOnlyMap.of("versionName", "0.2.2", "versionCode", 22.0, "packageName", "net.dordevio.autolog"), info)
  }

  @Test
  fun copyToClipboardTrimsTextAndLeavesClipboardForBlank() {
    val clipboard = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    assertEquals(true, call { module.copyToClipboard("  note 1  ", it) }.value)
    assertEquals("note 1", clipboard.primaryClip!!.getItemAt(0).text)
    assertEquals(false, call { module.copyToClipboard(" \n ", it) }.value)
    assertEquals("note 1", clipboard.primaryClip!!.getItemAt(0).text)
  }
}
