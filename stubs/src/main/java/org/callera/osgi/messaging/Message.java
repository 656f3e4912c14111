/*
 * Stand-in for the maker's org.callera.osgi.messaging.Message: a received message.
 */
package org.callera.osgi.messaging;

import java.nio.ByteBuffer;

public interface Message {

	String topic();

	/** The payload, a heap buffer (array() gives its bytes). */
	ByteBuffer payload();
}
