/*
 * Prints, without asserting, the module's exported constants and the value getAppInfo resolves
 * with, after building the module through AppInfoPackage on a BridgeReactContext as a React Native
 * host would.
 */
package net.dordevio.autolog

import android.app.Activity
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the module as its React Native host does and prints what JavaScript would receive. */
@RunWith(RobolectricTestRunner::class)
class AppInfoExample {
  @Test
  fun start() {
    val reactContext = BridgeReactContext(RuntimeEnvironment.getApplication())
    val module = AppInfoPackage().createNativeModules(reactContext).single() as AppInfoModule
    // Resuming with a set-up Activity gives the context a current activity, as a running app would
    // have.
    reactContext.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    println("${module.name} constants: ${module.constants}")
    val promise = AppInfoModuleTest.RecordingPromise()
    module.getAppInfo(promise)
    println("getAppInfo resolved: ${promise.value}")
  }
}
