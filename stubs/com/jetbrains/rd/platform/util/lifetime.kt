// Stand-in for the host IDE platform: the lifetime of a project, ended when it closes.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime
  get() = projectLifetime
