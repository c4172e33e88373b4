// Stand-in for the host IDE platform: its logger, writing through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  fun info(message: String?) = log.info(message)

  fun warn(message: String?) = log.warning(message)

  fun warn(message: String?, t: Throwable?) = log.log(Level.WARNING, message, t)

  fun error(t: Throwable) = log.log(Level.SEVERE, t.message, t)

  fun error(message: String?, t: Throwable?) = log.log(Level.SEVERE, message, t)

  companion object {
    // Here the logger takes the bare class name, while the platform adds '#' in front of it.
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
