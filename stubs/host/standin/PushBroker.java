/*
 * Stands in for the push server (the server list's "Broker"): a real MQTT broker, Moquette, on 127.0.0.1 at a free
 * port, in memory, with its telemetry off (and its error reporting left off), so that it sends nothing beyond this
 * machine.
 * PushService subscribes to its device's topic here; ImServer publishes the reminders for users who are offline.
 */
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class PushBroker {

	private static PushBroker sCurrent;

	private final Server mServer = new Server();
	/** 客户端订阅过的主题 */
	private final Set<String> mSubscribed = Collections.synchronizedSet(new HashSet<String>());

	private PushBroker() throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", "0");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		InterceptHandler subscriptions = new AbstractInterceptHandler() {
			public String getID() {
				return "PushBroker";
			}

			public void onSessionLoopError(Throwable error) {
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage msg) {
				mSubscribed.add(msg.getTopicFilter());
			}
		};
		mServer.startServer(new MemoryConfig(p), Collections.singletonList(subscriptions));
	}

	public static synchronized PushBroker start() throws Exception {
		sCurrent = new PushBroker();
		return sCurrent;
	}

	public static synchronized PushBroker current() {
		return sCurrent;
	}

	public void stop() {
		synchronized (PushBroker.class) {
			if (sCurrent == this) {
				sCurrent = null;
			}
		}
		// Netty 关闭时要静候两秒，放到后台，不拖住下一次启动
		new Thread("PushBroker-stop") {
			@Override
			public void run() {
				mServer.stopServer();
			}
		}.start();
	}

	public int getPort() {
		return mServer.getPort();
	}

	/** 是否有客户端订阅过该主题（设备连上推送服务器之后为true） */
	public boolean subscribed(String topic) {
		return mSubscribed.contains(topic);
	}

	/** 向主题发布一条消息（QoS 1） */
	public void publish(String topic, String text) {
		mServer.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
				.retained(false).payload(Unpooled.copiedBuffer(text.getBytes(StandardCharsets.UTF_8))).build(),
				"ImServer");
	}
}
