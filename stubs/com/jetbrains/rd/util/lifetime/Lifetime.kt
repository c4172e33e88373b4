// Stand-in for the host IDE platform: a lifetime that runs its termination actions once, when it ends.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var terminated = false
    private set

  /** Runs [action] when this lifetime ends; false, and nothing is kept, when it has ended already. */
  @Synchronized
  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (terminated) return false
    actions += action
    return true
  }

  fun terminate() {
    val toRun = synchronized(this) {
      if (terminated) return
      terminated = true
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

val Lifetime.isAlive: Boolean
  get() = !terminated
