/*
 * Keeps one process-wide pair of SSH links, null until setSshLinks stores both in a single write,
 * so a reader on any thread sees both new links or neither.
 */
package com.jetbrains.rdserver.env

/**
 * Keeps the environment of the unattended host: the SSH links to its project.
 */
class UnattendedEnvUtils private constructor() {
  /** The SSH link to open in a browser and the one to open in the client. */
  @Volatile
  var sshLinks: Pair<String, String>? = null
    private set

  fun setSshLinks(sshLinkUrl: String, sshLinkUrlOnClient: String) {
    sshLinks = sshLinkUrl to sshLinkUrlOnClient
  }

  companion object {
    private val instance = UnattendedEnvUtils()

    @JvmStatic
    fun getInstance(): UnattendedEnvUtils = instance
  }
}
