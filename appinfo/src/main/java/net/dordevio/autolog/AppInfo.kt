/*
 * Holds the app's version code, version name and package name.
 */
package net.dordevio.autolog

data class AppInfo(
  val versionCode: Long,
  val versionName: String,
  val packageName: String,
)
