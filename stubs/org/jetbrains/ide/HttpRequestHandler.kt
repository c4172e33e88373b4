// Stand-in for the host IDE platform: a handler of requests to the built-in HTTP server.
package org.jetbrains.ide

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

abstract class HttpRequestHandler {
  /**
   * Always false here; the platform's default accepts GET and HEAD requests.
   */
  open fun isSupported(request: FullHttpRequest): Boolean = false

  open fun isAccessible(request: HttpRequest): Boolean = true

  /** Answers the request; false when it was not handled. */
  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}
