/*
 * Stand-in for the maker's org.callera.osgi.messaging.MessagingService (MQTT messaging). Implemented by
 * org.callera.osgi.messaging.impl.PahoMessagingService, which hands on to the Paho MQTT client and a broker.
 */
package org.callera.osgi.messaging;

import java.nio.ByteBuffer;

import org.osgi.util.pushstream.PushStream;

public interface MessagingService {

	/** Sends the payload to the topic; fails if the broker is not connected. */
	void publish(String topic, ByteBuffer payload) throws Exception;

	/** A stream of the messages on topics matching the filter (MQTT wildcards + and #); closing it unsubscribes. */
	PushStream<Message> subscribe(String topicFilter) throws Exception;
}
