// Stand-in for the remote session layer, which is not rebuilt: no client connects, so no user follows.
package com.jetbrains.rdserver.followMe

import com.intellij.openapi.project.Project

class FollowMeUser(val name: String)

class FollowMeManager private constructor() {
  fun getUsers(): Map<String, FollowMeUser> = emptyMap()

  companion object {
    private val instance = FollowMeManager()

    @JvmStatic
    fun getInstance(project: Project): FollowMeManager = instance
  }
}
