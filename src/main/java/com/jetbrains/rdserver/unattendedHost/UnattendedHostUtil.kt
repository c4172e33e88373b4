/*
 * Helpers for the unattended host's command line: the -p and -l options, help written to standard
 * output or folded into a failed CliResult with exit code 1, link printing, and this machine's
 * outward address, user name and runtime build as the JVM reports them.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.net.Inet4Address
import java.net.NetworkInterface
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import org.apache.commons.cli.help.HelpFormatter
import org.apache.commons.cli.help.TextHelpAppendable

/** An option's value and the warning to give when the value was not given but found. */
data class OptionWithError(val value: String, val error: String? = null)

/**
 * The options of the unattended host starter: the port and the address on which the host's endpoint listens.
 */
fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption(Option.builder("p").longOpt("port").hasArg().argName("port")
               .desc("port of the host's endpoint, a free one when left out").get())
  .addOption(Option.builder("l").longOpt("listen").hasArg().argName("address")
               .desc("address of the host's endpoint, the loopback when left out").get())

fun printHelp(usage: String, options: Options) {
  /**
   * Prints the given usage and then the option table; null leaves out the header and footer, and
   * false stops commons-cli from generating its own usage line.
   */
  HelpFormatter.builder().get().printHelp(usage, null, options, null, false)
}

/** A failed result that carries [message] and the help of [options]. */
fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  val help = StringBuilder()
  // Renders only the option table, with no usage line, into the builder, so the result is the
  // message, a line break and the table.
  HelpFormatter.builder().setHelpAppendable(TextHelpAppendable(help)).get().printOptions(options)
  return CliResult(1, message + System.lineSeparator() + help)
}

fun prettyPrintLinks(remoteDevDirectLink: String, sshLinkUrl: String, sshLinkUrlOnClient: String, warnings: List<String>) {
  println("Join link: $remoteDevDirectLink")
  println("SSH link: $sshLinkUrl")
  println("SSH link for the client: $sshLinkUrlOnClient")
  warnings.forEach { println("Warning: $it") }
}

/**
 * This machine's outward address: one of an interface that is up, neither loopback nor link-local, IPv4 first.
 * @throws IllegalStateException when there is none
 */
val sshHostAddress: String
  get() {
    // Drops interfaces that are down or loopback, then loopback and link-local addresses on the
    // rest; a global IPv6 address survives here but loses to any IPv4 one in the next step.
    val addresses = NetworkInterface.networkInterfaces().toList().filter { it.isUp && !it.isLoopback }
      .flatMap { it.inetAddresses().toList() }
      .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
    // Without IPv4, the first remaining address wins, in the order the JDK enumerates interfaces
    // and their addresses.
    val address = addresses.firstOrNull { it is Inet4Address } ?: addresses.firstOrNull()
                  ?: throw IllegalStateException("this machine has no outward address")
    return address.hostAddress
  }

val userName: String
  get() = System.getProperty("user.name")

fun getJreBuild(): String = System.getProperty("java.runtime.version")
