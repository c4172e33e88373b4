// Stand-in for the remote session layer, which is not rebuilt: no client connects, so there is no controller session.
package com.jetbrains.rdserver.unattendedHost

fun getControllerSessionOrNull(): Any? = null
