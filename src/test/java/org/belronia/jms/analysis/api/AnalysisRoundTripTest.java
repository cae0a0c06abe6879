/*
 * start must finish before any test runs. It rewrites settings.xml for both sides and waits until
 * the daemon subscribes. Each test sends a task through the shared client, then polls the shared
 * results and replies queues with a timeout, so a missing answer shows up as null instead of a
 * hang. Tests read whatever is oldest in these queues, so each one relies on the answers to its
 * own task arriving before the next test starts.
 */
package org.belronia.jms.analysis.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.belronia.jms.analysis.settings.XmlSettings;
import org.belronia.mbeddr.analysis.daemon.MainStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * An embedded broker, the daemon started by MainStub in a process and folder of its own,
 * and the client in this one; both read settings.xml, the shipped one pointed at the broker.
 */
public class AnalysisRoundTripTest {

	static BrokerService broker;
	static int port;
	static Process daemon;
	static File daemonDir = new File("daemon").getAbsoluteFile();
	/**
	 * Result folders are handed to the client's callback and shared by every test.
	 */
	static BlockingQueue<File> results = new LinkedBlockingQueue<>();
	static BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
	/**
	 * Lets the client handle each message as usual first, then copies any ObjectMessage payload
	 * into replies, where the tests read the daemon's failure texts.
	 */
	static AnalysisClient client = new AnalysisClient() {
		@Override
		public void processIncomingMessage(Message message) {
			super.processIncomingMessage(message);
			try {
				if (message instanceof ObjectMessage)
					replies.add(((ObjectMessage) message).getObject());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		// Port 0 lets the system pick a free port, which is read back two lines below.
		broker.addConnector("tcp://localhost:0");
		broker.start();
		port = broker.getTransportConnectors().get(0).getConnectUri().getPort();

		daemonDir.mkdirs();
		// The port in the shipped settings.xml is replaced with the broker's. The copy in the
		// current folder serves the client and the copy in daemonDir serves the daemon.
		String settings = Files.readString(Path.of("../../settings.xml")).replace("61616", Integer.toString(port));
		Files.writeString(Path.of("settings.xml"), settings);
		Files.writeString(new File(daemonDir, "settings.xml").toPath(), settings);
		Files.createDirectories(Path.of("loop"));
		// forever never returns, so a tool run on it lasts until it is killed; ok returns at once.
		Files.writeString(Path.of("loop/loop.c"), "void forever(void) { for (;;); }\nvoid ok(void) { }\n");

		// Starts the daemon in the same JVM and with the same classpath as the test, with its
		// output collected in daemon.log.
		daemon = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), MainStub.class.getName())
				.directory(daemonDir).redirectErrorStream(true).redirectOutput(new File("daemon.log")).start();
		// Waits until the daemon listens on both destinations, so that no task goes out before
		// anyone consumes it.
		awaitConsumer(new ActiveMQTopic("org.belronia.tasks.topic.name"));
		awaitConsumer(new ActiveMQQueue("org.belronia.tasks.queue.name"));
		assertTrue(client.init(results::add));
	}

	static void awaitConsumer(ActiveMQDestination destination) throws Exception {
		// Makes up to 300 polls of 50 ms each, about 15 s. On timeout it returns quietly and the
		// later assertions fail instead.
		for (int i = 0; i < 300 && broker.getDestination(destination).getConsumers().isEmpty(); i++)
			Thread.sleep(50);
	}

	@AfterClass
	public static void stop() throws Exception {
		daemon.destroy();
	}

	/**
	 * The returned task carries the id that the reply texts and daemon folders are matched on.
	 */
	static MyAnalysisTask send(String dir, MyCommand... commands) {
		MyAnalysisTask task = new MyAnalysisTask("test");
		for (MyCommand c : commands)
			task.commands.add(c);
		assertTrue(client.requestAnalysis(dir, task));
		return task;
	}

	static MyCommand command(String outFileName, long timeout, String... arguments) {
		MyCommand c = new MyCommand();
		c.arguments.addAll(List.of(arguments));
		c.outFileName = outFileName;
		// For example, out.xml gets its error stream in out.xml.err.
		c.errFileName = outFileName + ".err";
		c.timeout = timeout;
		return c;
	}

	static String report(File resultDir, String outFileName) throws Exception {
		// poll returns null when nothing arrived in time, and this turns that case into a clear
		// failure.
		assertNotNull("no results came back", resultDir);
		return Files.readString(new File(resultDir, outFileName).toPath());
	}

	@Test
	public void readsBrokerUrlFromSettings() throws Exception {
		String url = "tcp://localhost:" + port + "?jms.blobTransferPolicy.uploadUrl=file:/tmp/analysis-blobs/";
		assertTrue(XmlSettings.readSettings());
		assertEquals(url, XmlSettings.url());
		// indented: the text after the broker element is not its url
		Files.writeString(Path.of("settings.xml"), "<settings>\n\t<broker>" + url + "</broker>\n</settings>\n");
		assertTrue(XmlSettings.readSettings());
		assertEquals(url, XmlSettings.url());
	}

	@Test
	public void closedClientStopsReceiving() throws Exception {
		// Threads alive before this point are left out, so the shared client's receiver does not
		// count.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		AnalysisClient other = new AnalysisClient();
		assertTrue(other.init(results::add));
		// Gives the new client time to start its receiving thread.
		Thread.sleep(500);
		other.close();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (!before.contains(e.getKey()) && List.of(e.getValue()).toString().contains(AnalysisClient.class.getName() + "$")) {
				e.getKey().join(5000);
				assertFalse("the receiving thread still runs", e.getKey().isAlive());
			}
	}

	@Test
	public void resultsOfTheToolComeBack() throws Exception {
		// The archive keeps the folder's own name, so the file paths given to the tool start with
		// model1/.
		send("../../example/model1", command("out.xml", 600, "--xml-ui", "--unwind", "26",
				"--function", "PacemakerModel4_DDD_testModel4_DDD", "model1/PacemakerModel1.c",
				"model1/CommonDeclarations.c", "model1/PacemakerModel2.c", "model1/PaceMakerModel3_VVI.c",
				"model1/PacemakerModel4_DDD.c"));
		String report = report(results.poll(60, TimeUnit.SECONDS), "out.xml");
		assertTrue(report, report.contains("function=\"PacemakerModel4_DDD_testModel4_DDD\""));
		assertTrue(report, report.contains("SUCCESS"));
	}

	@Test
	public void toolRunningPastItsTimeoutIsKilled() throws Exception {
		// Gives a timeout of 1 to a loop that never ends, and expects the daemon's reply to report
		// the timeout.
		MyAnalysisTask task = send("loop", command("out.xml", 1, "--function", "forever", "loop/loop.c"));
		assertEquals("The task " + task.id + " failed: Timed out", replies.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void cancelledTaskIsKilledAndAborted() throws Exception {
		MyAnalysisTask task = send("loop", command("out.xml", 600, "--function", "forever", "loop/loop.c"));
		File out = new File(daemonDir, "received/" + task.id + "/ToolOutput/out.xml");
		// Makes up to 600 polls of 50 ms each, about 30 s, until the tool's output file appears,
		// so that the cancel arrives while the tool runs.
		for (int i = 0; i < 600 && !out.exists(); i++)
			Thread.sleep(50);

		client.cancelAnalysis(task);

		assertEquals("The task " + task.id + " failed: Cancelled", replies.poll(60, TimeUnit.SECONDS));
		// Besides the reply, the client's own bookkeeping must mark the task ABORTED and drop it
		// from the running tasks.
		assertEquals(TaskStatus.TASK_STATUS.ABORTED, client.getSentTasks().get(task).status);
		assertFalse(client.getRunningTasks().contains(task));
	}

	@Test
	public void failedCommandIsReportedAndEarlierResultsStillComeBack() throws Exception {
		// Both commands name the same out.xml. The test expects a failure reply for the task and
		// still expects the first command's report to come back.
		MyAnalysisTask task = send("loop", command("out.xml", 600, "--function", "ok", "loop/loop.c"),
				command("out.xml", 600, "--function", "ok", "loop/loop.c"));
		assertEquals("The task " + task.id + " failed: Process failed", replies.poll(60, TimeUnit.SECONDS));
		String report = report(results.poll(60, TimeUnit.SECONDS), "out.xml");
		assertTrue(report, report.contains("function=\"ok\""));
	}
}
