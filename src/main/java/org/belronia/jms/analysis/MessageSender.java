/*
 * Opens its own started connection with one producer on the destination that createDestination
 * picks. It then sends either a file as an ActiveMQ blob message tagged with the task id, or any
 * serializable object as an ObjectMessage. The session is kept so that subclasses can build other
 * kinds of destination.
 */
package org.belronia.jms.analysis;

import java.io.File;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.BlobMessage;
import org.belronia.jms.analysis.api.MyAnalysisTask;

public class MessageSender {

	private Connection connection;
	protected Session session;
	private MessageProducer producer;

	public void init(String queueName) throws JMSException {
		connection = Config.connect();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(createDestination(queueName));
	}

	/**
	 * init calls this only after the session exists, so an override can use it; TopicPublisher
	 * returns a topic here.
	 */
	protected Destination createDestination(String name) throws JMSException {
		return session.createQueue(name);
	}

	public void sendTaskBlobMessage(File file, MyAnalysisTask task) throws JMSException {
		// The cast needs an ActiveMQ session, which Config.connect provides. The three string
		// properties travel beside the blob and give the receiver the file's name, its size and
		// the task.
		BlobMessage message = ((ActiveMQSession) session).createBlobMessage(file);
		message.setStringProperty("FILE.NAME", file.getName());
		message.setStringProperty("FILE.SIZE", Long.toString(file.length()));
		message.setStringProperty("TASK_ID", task.id);
		producer.send(message);
	}

	public void sendObject(Serializable object) throws JMSException {
		producer.send(session.createObjectMessage(object));
	}

	public void close() throws JMSException {
		connection.close();
	}
}
