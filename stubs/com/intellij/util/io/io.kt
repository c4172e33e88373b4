// Stand-in for the host IDE platform: file helpers.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** Creates the file and its missing parent folders; fails when the file exists. */
fun Path.createFile(): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.createFile(this)
}

fun Path.readText(): String = Files.readString(this)

fun Path.write(text: String): Path = Files.writeString(this, text)
