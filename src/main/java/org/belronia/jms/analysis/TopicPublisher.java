/*
 * Sends to a topic instead of a queue by overriding only the destination hook that
 * MessageSender.init calls.
 */
package org.belronia.jms.analysis;

import javax.jms.Destination;
import javax.jms.JMSException;

public class TopicPublisher extends MessageSender {

	@Override
	protected Destination createDestination(String name) throws JMSException {
		return session.createTopic(name);
	}
}
