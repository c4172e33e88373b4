// Stand-in for the remote session layer, which is not rebuilt: no client connects, so there is no reconnection.
package com.jetbrains.rdserver.q

@Suppress("ClassName")
class v private constructor() {
  /** The reconnection token and URL of the client session: none without one. */
  fun q(): Pair<String, String>? = null

  /** The holder of the service instance. */
  object C {
    private val instance = v()

    fun q(): v = instance
  }
}
