/*
 * Gives this starter an empty Options set, so its help lists no options.
 */
package com.jetbrains.rdserver.unattendedHost

import org.apache.commons.cli.Options

/**
 * The options of the starter that prints the status of the host, for its help: it takes none.
 */
object UnattendedHostStatusStarter {
  val cliOptions: Options = Options()
}
