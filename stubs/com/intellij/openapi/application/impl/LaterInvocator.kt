// Stand-in for the host IDE platform: this host opens no modal dialogs, so there are none to leave.
package com.intellij.openapi.application.impl

object LaterInvocator {
  /**
   * The body is empty here, while the platform's version leaves every modal state that was
   * entered.
   */
  @JvmStatic
  fun forceLeaveAllModals() {}
}
