/*
 * Keeps one tracker per project in the project's user data, made on the first getInstance; the
 * lookup is synchronized, so concurrent first calls share one tracker. Its start time is fixed at
 * creation and never updated, so the idle seconds only grow from that first lookup, and progress
 * always reads false.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/**
 * Tracks the activity in a project of the unattended host, from the moment that it is first asked for.
 */
class UnattendedHostActivityTracker private constructor() {
  /**
   * Set once when the tracker is made; for example, 2999 ms later the seconds read 2, because
   * integer division truncates.
   */
  private val lastControllerActivity = System.currentTimeMillis()

  /** No controller activity reaches this host without the session layer, so this counts from the start of the tracking. */
  fun getSecondsSinceLastControllerActivity(): Long = (System.currentTimeMillis() - lastControllerActivity) / 1000

  /** The host's platform runs no background progress in a project. */
  fun getAnyProgressRunning(): Boolean = false

  companion object {
    private val KEY = Key<UnattendedHostActivityTracker>("UnattendedHostActivityTracker")

    @JvmStatic
    @Synchronized
    fun getInstance(project: Project): UnattendedHostActivityTracker =
      project.getUserData(KEY) ?: UnattendedHostActivityTracker().also { project.putUserData(KEY, it) }
  }
}
