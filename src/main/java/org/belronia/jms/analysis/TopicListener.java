/*
 * Subscribes a listener to a topic on a connection of its own. Messages then arrive asynchronously
 * until close shuts that connection.
 */
package org.belronia.jms.analysis;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;

public class TopicListener {

	private Connection connection;

	// the listener gets each message of the topic as it arrives
	public void init(String topicName, MessageListener listener) throws JMSException {
		connection = Config.connect();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Only the connection is kept, and closing it also ends this consumer and its session.
		session.createConsumer(session.createTopic(topicName)).setMessageListener(listener);
	}

	public void close() throws JMSException {
		connection.close();
	}
}
