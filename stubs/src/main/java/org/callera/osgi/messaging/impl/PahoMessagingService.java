/*
 * Stand-in implementation of the maker's MQTT MessagingService: hands on to the Paho MQTT client
 * (org.eclipse.paho.client.mqttv3) and the broker at the setting "broker.url" (component property, else framework
 * property, else tcp://localhost:1883). Connects in the background and retries until the broker is there; Paho
 * reconnects after a loss, and the subscriptions are renewed on every connect.
 */
package org.callera.osgi.messaging.impl;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.callera.osgi.messaging.Message;
import org.callera.osgi.messaging.MessagingService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.callera.stubs.Settings;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.util.pushstream.PushStream;
import org.osgi.util.pushstream.PushStreamProvider;
import org.osgi.util.pushstream.SimplePushEventSource;

@Component(name = "MessagingService", service = MessagingService.class)
public class PahoMessagingService implements MessagingService, MqttCallbackExtended {

	private static final Logger logger = Logger.getLogger(PahoMessagingService.class.getName());
	private final PushStreamProvider provider = new PushStreamProvider();
	private final Map<SimplePushEventSource<Message>, String> subscriptions = new ConcurrentHashMap<>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final MqttConnectOptions options = new MqttConnectOptions();
	private MqttAsyncClient client;
	private String url;

	private record MqttMessageImpl(String topic, ByteBuffer payload) implements Message {
	}

	@Activate
	void activate(BundleContext context, Map<String, Object> properties) throws MqttException {
		url = Settings.get(context, properties, "broker.url", "tcp://localhost:1883");
		client = new MqttAsyncClient(url, MqttAsyncClient.generateClientId(), new MemoryPersistence());
		client.setCallback(this);
		options.setAutomaticReconnect(true);
		options.setCleanSession(true);
		options.setMaxInflight(1000);
		executor.execute(this::connect);
	}

	private void connect() {
		try {
			client.connect(options).waitForCompletion();
		} catch (MqttException e) {
			logger.warning(String.format("[%s] MQTT broker not reachable (%s), retrying in 5 s", url, e.getMessage()));
			executor.schedule(this::connect, 5, TimeUnit.SECONDS);
		}
	}

	@Deactivate
	void deactivate() {
		executor.shutdownNow();
		subscriptions.keySet().forEach(SimplePushEventSource::close);
		try {
			if (client.isConnected()) {
				client.disconnect().waitForCompletion(2000);
			}
			client.close(true);
		} catch (MqttException e) {
			logger.warning(String.format("[%s] Error closing the MQTT client: %s", url, e.getMessage()));
		}
	}

	@Override
	public void publish(String topic, ByteBuffer payload) throws Exception {
		byte[] bytes = new byte[payload.remaining()];
		payload.duplicate().get(bytes);
		client.publish(topic, bytes, 0, false);
	}

	@Override
	public PushStream<Message> subscribe(String topicFilter) throws Exception {
		MqttTopic.validate(topicFilter, true);
		SimplePushEventSource<Message> source = provider.buildSimpleEventSource(Message.class).build();
		subscriptions.put(source, topicFilter);
		if (client.isConnected()) {
			client.subscribe(topicFilter, 1);
		}
		return provider.createStream(source).onClose(() -> {
			subscriptions.remove(source);
			source.close();
			try {
				if (!subscriptions.containsValue(topicFilter) && client.isConnected()) {
					client.unsubscribe(topicFilter);
				}
			} catch (MqttException e) {
				logger.warning(String.format("[%s] Cannot unsubscribe %s: %s", url, topicFilter, e.getMessage()));
			}
		});
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		logger.info(String.format("[%s] Connected to the MQTT broker", serverURI));
		for (String topicFilter : subscriptions.values().stream().distinct().toList()) {
			try {
				client.subscribe(topicFilter, 1);
			} catch (MqttException e) {
				logger.warning(String.format("[%s] Cannot subscribe %s: %s", serverURI, topicFilter, e.getMessage()));
			}
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		logger.warning(String.format("[%s] Connection to the MQTT broker lost: %s", url, cause));
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		subscriptions.forEach((source, topicFilter) -> {
			if (MqttTopic.isMatched(topicFilter, topic)) {
				source.publish(new MqttMessageImpl(topic, ByteBuffer.wrap(message.getPayload())));
			}
		});
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		// qos 0, nothing to track
	}
}
