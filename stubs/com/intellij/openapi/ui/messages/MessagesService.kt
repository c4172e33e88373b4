// Stand-in for the host IDE platform: this host has no windows, so a message dialog is printed.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project

object MessagesService {
  @JvmStatic
  fun getInstance(): MessagesService = this

  /**
   * Here icon and doNotAskOption are ignored, while the platform's dialog shows them as its icon
   * and checkbox.
   */
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Any?, doNotAskOption: Any?) {
    println("$title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
  }
}
