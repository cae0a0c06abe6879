/*
 * Client side of a JMS analysis exchange. It packs a source directory into a tar.gz and sends it
 * as a blob on a queue. It also publishes the task object on a topic, then listens on its own
 * reply queue for results. init must run before requestAnalysis or cancelAnalysis, because it
 * creates both senders, the reply queue name stamped into each task, and a background thread that
 * pulls replies. Each reply goes through processIncomingMessage, which unpacks a blob reply into
 * the task's directory and tells the listener where the tool output is. sentTasks records each
 * task's status under the map's own lock.
 */
package org.belronia.jms.analysis.api;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.BlobMessage;
import org.belronia.jms.analysis.CancelCommand;
import org.belronia.jms.analysis.Config;
import org.belronia.jms.analysis.MessageReceiver;
import org.belronia.jms.analysis.MessageSender;
import org.belronia.jms.analysis.MyMessage;
import org.belronia.jms.analysis.TaskIdentifierHelper;
import org.belronia.jms.analysis.TopicPublisher;
import org.belronia.jms.analysis.file.ArchiverUtil;
import org.belronia.jms.analysis.file.FileMessageHelper;

public class AnalysisClient {

	/**
	 * Fresh identifier set by init and copied into every requested task, so replies for all tasks
	 * of this client arrive on one queue.
	 */
	private String repliesQueueName;

	private MessageReceiver repliesReceiver;

	/**
	 * Volatile so the receiving thread sees the flag set by close(); that thread leaves its loop
	 * only after its current blocking receive returns.
	 */
	private volatile boolean closed;

	

	/**
	 * Demo entry point: builds one task with a single command and requests analysis of
	 * Config.folderToSend. It then prints a star each second and closes the client only once the
	 * sleep is interrupted.
	 */
	public static void main(String args[]) {

		String analysisSourceDir = Config.folderToSend;
		
		MyAnalysisTask task = new MyAnalysisTask("Analysis for " + analysisSourceDir);
		MyCommand c1 = new MyCommand();
		task.commands.add(c1);
		c1.arguments.add("--xml-ui");
		c1.arguments.add("--depth");
		c1.arguments.add("10000");
		c1.arguments.add("--no-unwinding-assertions");
		c1.arguments.add("--unwind");
		c1.arguments.add("26");
		c1.arguments.add("--function"); //optional?
		c1.arguments.add("PacemakerModel4_DDD_testModel4_DDD"); //optional?
		c1.arguments.add("model1/PacemakerModel1.c");
		c1.arguments.add("model1/CommonDeclarations.c");
		c1.arguments.add("model1/PacemakerModel2.c");
		c1.arguments.add("model1/PaceMakerModel3_VVI.c");
		c1.arguments.add("model1/PacemakerModel4_DDD.c");
		c1.errFileName = "err.xml";
		c1.outFileName = "out.xml";
		

		try {
			// init must come first: requestAnalysis reads repliesQueueName and uses the senders
			// that init creates.
			getAnalysisClient().init(new AnalysisListener() {

				@Override
				public void onAnalysisResultsReady(File resultDir) {
					System.out.println("Listener: results are in " + resultDir.getAbsolutePath());
				}
			});
			getAnalysisClient().requestAnalysis(analysisSourceDir, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		// just wait until interrupted
		try {
			// Endless loop; only an InterruptedException leaves it, so close() below is reached
			// only after an interrupt.
			for (int i = 0; ; i++) {
				Thread.sleep(1000);
				System.out.print("*");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		getAnalysisClient().close();
	}
	
	/**
	 * The task is marked ABORTED locally before the CancelCommand with its id is published, so the
	 * status stays ABORTED even if the send throws. put replaces any earlier status for an equal
	 * task, meaning one with the same id and reply queue name.
	 */
	public void cancelAnalysis(MyAnalysisTask task) {
		synchronized(sentTasks) {
			sentTasks.put(task, new TaskStatus(TaskStatus.TASK_STATUS.ABORTED));
		}
		try {
				taskObjectTopicSender.sendObject(new CancelCommand(task.id));
		} catch (JMSException e) {
			System.out.println("Cancelling task failed!");
			e.printStackTrace();
		}		
	}

	/**
	 * Keyed by MyAnalysisTask equality (id plus reply queue name), so an equal copy of a task
	 * finds the same entry; every access here synchronizes on the map itself.
	 */
	private HashMap<MyAnalysisTask, TaskStatus> sentTasks = new HashMap<MyAnalysisTask, TaskStatus>();
	private MessageSender taskBlobQueueSender;
	private TopicPublisher taskObjectTopicSender;
	private AnalysisListener listener;
	
	public HashMap<MyAnalysisTask, TaskStatus> getSentTasks() {
		return sentTasks;
	}
	
	/**
	 * Builds a snapshot under the map lock of the tasks still in SENT state; the returned list
	 * does not change with later status updates.
	 */
	public ArrayList<MyAnalysisTask> getRunningTasks() {
		ArrayList<MyAnalysisTask> res = new ArrayList<MyAnalysisTask>();
		synchronized(sentTasks) {
			for(MyAnalysisTask t : sentTasks.keySet()) {
				if(sentTasks.get(t).status == TaskStatus.TASK_STATUS.SENT) {
					res.add(t);
				}
			}
		}
		return res;
	}

	public void close() {
		// Set before closing the receiver so the receiving loop stops instead of calling
		// receiveBlocking again.
		closed = true;
		try {
			taskBlobQueueSender.close();
			taskObjectTopicSender.close();
			repliesReceiver.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the listener, then creates the queue sender, the topic publisher and the reply
	 * receiver; returns false if any of these JMS setup steps throws.
	 */
	public boolean init(AnalysisListener analysisListener) {
		listener = analysisListener;
		
		// init the two msg senders
		try {
			taskBlobQueueSender = new MessageSender();
			taskBlobQueueSender.init("org.belronia.tasks.queue.name");
			taskObjectTopicSender = new TopicPublisher();
			taskObjectTopicSender.init("org.belronia.tasks.topic.name");
      
      //So that we could receive replies
			repliesQueueName = TaskIdentifierHelper.getId();
      repliesReceiver = new MessageReceiver();
			// Every delivered reply is handed to processIncomingMessage, which runs on whichever
			// thread performs the receive.
			repliesReceiver.init(repliesQueueName, new MessageListener() {
        @Override
        public void onMessage(Message message) {
          processIncomingMessage(message);
        }       
			});

			// Starting the receiving thread
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Each receiveBlocking call waits for one reply; a JMSException is printed and
					// the loop tries again until closed is set.
					while (!closed) {
						try {
							repliesReceiver.receiveBlocking();
						} catch (JMSException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

			return true;
		} catch (JMSException e) {
			System.err.println("Exception when initializing analysis client!");
			e.printStackTrace(System.err);
			return false;
		}

	}
	
	/**
	 * Archives the directory, stamps the reply queue, sends the blob, publishes the task, then
	 * records it as SENT. A task is recorded only when both sends succeed; any exception is
	 * printed and false is returned.
	 */
	public boolean requestAnalysis(String analysisSourceDir, MyAnalysisTask task) {
		try {
			File units = ArchiverUtil.prepareArchiveToSend(analysisSourceDir);
			// Set before both sends so the blob message and the published task object carry the
			// reply queue name.
			task.replyQueueName = repliesQueueName;
			
			taskBlobQueueSender.sendTaskBlobMessage(units, task);
			taskObjectTopicSender.sendObject(task);
			
			synchronized(sentTasks) {
				sentTasks.put(task, new TaskStatus(TaskStatus.TASK_STATUS.SENT));
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	// HELPER METHODS
	public void processIncomingMessage(Message message) {
		// The type checks are independent, so a message is handled by each branch whose type it
		// matches; text and object messages are only logged.
		try {
			if (message instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) message;
				System.out.println(
						"Received message '" + textMessage.getText() + "'");
			}
			if (message instanceof ObjectMessage) {
				Serializable obj = ((ObjectMessage) message).getObject();
				if (obj instanceof MyMessage) {
					System.out.println(
							"Received MyMessage " + obj);
				} else {
					System.out.println(
							"Received an object: " + obj);
				}
			}

			// Blob replies carry the FILE.NAME, FILE.SIZE and TASK_ID properties. After the three
			// reads, value holds TASK_ID, which locates the output directory passed to the
			// listener.
			if (message instanceof BlobMessage) {
				BlobMessage blobMessage = (BlobMessage) message;

				System.out.println("Blob received");
				String value;
				value = blobMessage.getStringProperty("FILE.NAME");
				if (value != null)
					System.out.println("File name: " + value);
				value = blobMessage.getStringProperty("FILE.SIZE");
				if (value != null)
					System.out.println("File size: " + value);
				value = blobMessage.getStringProperty("TASK_ID");
				if (value != null)
					System.out.println("Task ID: " + value);

				System.out.println("Trying to output the file");
				// A failed unpack throws into the catch below, so the listener is never told about
				// results that could not be extracted.
				if (!FileMessageHelper.unarchiveMaterials(blobMessage))
					throw new Exception("Failed to unarchive the results");
				System.out.println("Outputing file done");

				//this is the moment when we can inform someone. If there's a callback, call it here
				listener.onAnalysisResultsReady(FileMessageHelper.getOutDirectoryForTask(value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	// SINGLETON

	static AnalysisClient theClientInstance = null;

	/**
	 * Lazily creates the single shared instance on the first call and returns that same instance
	 * afterwards.
	 */
	static AnalysisClient getAnalysisClient() {
		if (theClientInstance == null) {
			theClientInstance = new AnalysisClient();
		}
		return theClientInstance;
	}
	
}
