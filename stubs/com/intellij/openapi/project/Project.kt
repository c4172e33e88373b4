// Stand-in for the host IDE platform: projects and the manager that opens and closes them.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Project(val name: String, val isDefault: Boolean = false) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  /** Ended when the project closes. */
  val projectLifetime = Lifetime()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T : Any> putUserData(key: Key<T>, value: T) {
    // Null is not accepted here, while the platform's putUserData removes the value when given
    // null.
    userData[key] = value
  }
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  fun openProject(path: Path): Project {
    require(Files.isDirectory(path)) { "not a project folder: $path" }
    return Project((path.fileName ?: path).toString()).also { projects += it }
  }

  fun closeAndDispose(project: Project): Boolean {
    projects.remove(project)
    project.projectLifetime.terminate()
    // Here the result is always true, while the platform's version can report a cancelled close.
    return true
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
