/*
 * Loads the message bundle once, on first use, and fills the pattern found under a key with the
 * given params.
 */
package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The messages of the unattended host starters, from messages/UnattendedHostBundle.properties.
 */
object CodeWithMeUnattendedHostBundle {
  private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle("messages.UnattendedHostBundle") }

  /**
   * A missing key throws MissingResourceException, and MessageFormat drops a single quote unless
   * it is doubled.
   */
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
