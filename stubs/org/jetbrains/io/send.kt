// Stand-in for the host IDE platform: sends a response, keeping the connection open when the request asks for it.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpUtil

fun FullHttpResponse.send(channel: Channel, request: HttpRequest?) {
  val keepAlive = request != null && HttpUtil.isKeepAlive(request)
  HttpUtil.setContentLength(this, content().readableBytes().toLong())
  HttpUtil.setKeepAlive(this, keepAlive)
  val future = channel.writeAndFlush(this)
  if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
}
