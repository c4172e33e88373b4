// Stand-in for the host IDE platform: a message bus that keeps the subscribers of each topic.
package com.intellij.util.messages

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, MutableList<Any>>()

  /** A connection of this stand-in is the bus itself: subscriptions last as long as the application. */
  fun simpleConnect(): MessageBus = this

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
  }

  fun <L : Any> subscribers(topic: Topic<L>): List<L> = subscribers[topic].orEmpty().map(topic.listenerClass::cast)
}
