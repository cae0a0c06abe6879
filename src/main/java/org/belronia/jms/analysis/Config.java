package org.belronia.jms.analysis;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.belronia.jms.analysis.settings.XmlSettings;

public class Config {

	// where the archives to be sent are created
	public static String senderPath = System.getProperty("java.io.tmpdir");

	// root of the per-task folders
	public static String receivedPath = "received";

	// the folder that AnalysisClient.main sends
	public static String folderToSend = "model1";

	// a started connection to the broker named in settings.xml
	static Connection connect() throws JMSException {
		if (XmlSettings.url() == null)
			XmlSettings.readSettings();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(XmlSettings.url());
		// the task, command and reply objects travel as ObjectMessages
		factory.setTrustedPackages(Arrays.asList("org.belronia.jms.analysis", "java.lang", "java.util"));
		Connection connection = factory.createConnection();
		connection.start();
		return connection;
	}
}
