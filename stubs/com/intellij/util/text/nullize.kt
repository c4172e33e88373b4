// Stand-in for the host IDE platform: string helpers.
package com.intellij.util.text

/** Null for a null or empty string, and with [nullizeSpaces] for one of white space alone. */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || nullizeSpaces && isBlank()) null else this
