// Stand-in for the maker's annotations library: marks an API as internal.
package org.jetbrains.annotations

class ApiStatus {
  annotation class Internal
}
