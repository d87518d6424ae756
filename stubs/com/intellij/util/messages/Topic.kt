// Stand-in for the IntelliJ Platform's message bus Topic (the host, which no registry here serves).
package com.intellij.util.messages

class Topic<L : Any>(val listenerClass: Class<L>)
