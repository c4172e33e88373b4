// A short example that does the host IDE platform's part, and no more: it reads the plug-in's descriptor,
// serves the registered HTTP handlers on the built-in server and runs the starter that the command names.
package host

import com.intellij.openapi.application.ModernApplicationStarter
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.system.exitProcess
import org.jetbrains.ide.HttpRequestHandler
import org.jetbrains.io.send
import org.w3c.dom.Element

object PluginHost {
  /** The extensions of META-INF/plugin.xml, each as its tag and attributes. */
  private val extensions: List<Element> by lazy {
    val descriptor = PluginHost::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                     ?: error("META-INF/plugin.xml is not on the classpath")
    val elements = descriptor.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      .getElementsByTagName("extensions").item(0).childNodes
    (0 until elements.length).map { elements.item(it) }.filterIsInstance<Element>()
  }

  private fun create(extension: Element): Any = Class.forName(extension.getAttribute("implementation")).getDeclaredConstructor().newInstance()

  private val handlers: List<HttpRequestHandler> by lazy {
    extensions.filter { it.tagName == "httpRequestHandler" }.map { create(it) as HttpRequestHandler }
  }

  /** Runs the starter registered under the first argument with all the arguments, as the host does. */
  fun runStarter(args: List<String>) {
    val extension = extensions.firstOrNull { it.tagName == "appStarter" && it.getAttribute("id") == args[0] }
                    ?: error("no starter is registered under ${args[0]}")
    val starter = create(extension) as ModernApplicationStarter
    starter.premain(args)
    runSuspend { starter.start(args) }
  }

  private fun <T> runSuspend(block: suspend () -> T): T {
    val done = CountDownLatch(1)
    var result: Result<T>? = null
    block.startCoroutine(Continuation(EmptyCoroutineContext) {
      result = it
      done.countDown()
    })
    done.await()
    return result!!.getOrThrow()
  }

  /** Starts the built-in HTTP server on this machine's loopback and [port], a free one for 0. */
  fun serve(port: Int): Channel {
    val group = MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
    return ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
      .childHandler(object : ChannelInitializer<SocketChannel>() {
        override fun initChannel(channel: SocketChannel) {
          channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), Dispatcher())
        }
      })
      .bind(InetAddress.getLoopbackAddress(), port).sync().channel()
  }

  /** Gives each request to the first handler that supports it. */
  private class Dispatcher : SimpleChannelInboundHandler<FullHttpRequest>() {
    override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
      try {
        // Only the first supported handler is tried, and a refusal ends the request, while the
        // platform's server moves on to the next handler.
        val handler = handlers.firstOrNull { it.isSupported(request) }
        when {
          handler == null -> answer(context, request, HttpResponseStatus.NOT_FOUND, "")
          !handler.isAccessible(request) -> answer(context, request, HttpResponseStatus.FORBIDDEN, "")
          !handler.process(QueryStringDecoder(request.uri()), request, context) ->
            answer(context, request, HttpResponseStatus.NOT_FOUND, "")
        }
      }
      catch (t: Throwable) {
        t.printStackTrace()
        answer(context, request, HttpResponseStatus.INTERNAL_SERVER_ERROR, t.stackTraceToString())
      }
    }

    private fun answer(context: ChannelHandlerContext, request: FullHttpRequest, status: HttpResponseStatus, text: String) {
      DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(text, Charsets.UTF_8)).send(context.channel(), request)
    }
  }
}

/**
 * Serves the built-in HTTP server on the port of the setting `host.http.port` (a free one by default) and, with arguments,
 * runs the starter registered under the first one.
 */
fun main(args: Array<String>) {
  val server = PluginHost.serve(Integer.getInteger("host.http.port", 0))
  println("built-in server on port " + (server.localAddress() as java.net.InetSocketAddress).port)
  if (args.isEmpty()) return
  try {
    PluginHost.runStarter(args.toList())
  }
  catch (t: Throwable) {
    System.err.println("${args[0]} failed: $t, caused by ${t.cause}")
    t.printStackTrace()
    exitProcess(1)
  }
}
