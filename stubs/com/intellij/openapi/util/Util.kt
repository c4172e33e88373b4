// Stand-in for the host IDE platform: the operating system and keys of user data.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField
  val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}

class Key<T>(private val name: String) {
  override fun toString(): String = name
}
