// Stand-in for tests only: a Robolectric shadow of React Native's Arguments, whose maps and arrays
// live in its native library; these hand on to react-android's own JavaOnlyMap and JavaOnlyArray.
package net.dordevio.autolog.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * React Native's own createMap returns a natively backed WritableNativeMap; this shadow
     * returns a JavaOnlyMap instead.
     */
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
