/*
 * Pulls messages from one queue on demand and hands each one to the listener given to init. init
 * must run before receiveBlocking, and close ends the connection that init opened.
 */
package org.belronia.jms.analysis;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

public class MessageReceiver {

	private Connection connection;
	private MessageConsumer consumer;
	private MessageListener listener;

	public void init(String queueName, MessageListener listener) throws JMSException {
		this.listener = listener;
		connection = Config.connect();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		consumer = session.createConsumer(session.createQueue(queueName));
	}

	// waits for the next message of the queue and hands it to the listener
	public void receiveBlocking() throws JMSException {
		// Blocks with no timeout. It returns null when the consumer is closed meanwhile, for
		// example by close from another thread, and the listener is then skipped.
		Message message = consumer.receive();
		if (message != null)
			listener.onMessage(message);
	}

	public void close() throws JMSException {
		connection.close();
	}
}
