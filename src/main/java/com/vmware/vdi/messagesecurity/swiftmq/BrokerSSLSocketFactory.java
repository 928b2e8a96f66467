package com.vmware.vdi.messagesecurity.swiftmq;

import com.swiftmq.net.JSSESocketFactory;

/**
 * The broker's SwiftMQ socket factory: TLS sockets from the JVM's default SSL context, as
 * SwiftMQ's own JSSE factory makes them.
 */
public class BrokerSSLSocketFactory extends JSSESocketFactory
{
}
