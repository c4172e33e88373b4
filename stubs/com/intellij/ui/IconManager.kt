// Stand-in for the host IDE platform: this host draws no icons, so there is nothing to activate.
package com.intellij.ui

object IconManager {
  @JvmStatic
  fun activate(loader: Any?) {}
}
