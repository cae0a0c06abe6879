/*
 * Worker loop that pairs task descriptions arriving on a topic with task material blobs arriving
 * on a queue, runs each task's command-line tools in turn and replies on the task's reply queue.
 * The topic listener appends MyAnalysisTask and CancelCommand objects to shared lists; the queue
 * listener unpacks a blob and records its TASK_ID in lastReceivedTaskId. After waiting for a blob,
 * the loop finds the task with that id and runs its commands under a watcher thread that enforces
 * timeouts and cancellations. It then sends either an archive of the output directory or a failure
 * text. Volatile fields carry state between the runner and each watcher.
 */
package org.belronia.mbeddr.analysis.daemon;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.activemq.BlobMessage;
import org.belronia.jms.analysis.CancelCommand;
import org.belronia.jms.analysis.MessageReceiver;
import org.belronia.jms.analysis.MessageSender;
import org.belronia.jms.analysis.TopicListener;
import org.belronia.jms.analysis.api.MyAnalysisTask;
import org.belronia.jms.analysis.api.MyCommand;
import org.belronia.jms.analysis.file.ArchiverUtil;
import org.belronia.jms.analysis.file.FileMessageHelper;

public class MyDaemonThread implements Runnable {

	private MessageReceiver taskBlobReceiver = null;
	/**
	 * Id from the latest blob's TASK_ID property; null means there is no usable blob, and
	 * executeAnalysisBlocking then only logs and returns.
	 */
	private String lastReceivedTaskId;
	private ArrayList<MyAnalysisTask> tasks;
	/**
	 * Cleared whenever a new blob arrives, so only cancellations received after that blob can stop
	 * its task.
	 */
	private ArrayList<CancelCommand> cancelCommands;
	
	private TopicListener taskTopicListener = null;

	private Process toolProcess;
	private volatile boolean cancelled;
	private volatile boolean timedOut;
	private volatile boolean done;
	/**
	 * Remaining seconds for the current command; the watcher takes one off after every ten 100 ms
	 * sleeps.
	 */
	private volatile long timeout;
	private volatile double timeTheToolRuns;
	
	@Override
	public void run() {

		// Both listeners are set up before the loop; if either init throws, the thread returns
		// without processing anything.
		try {
			lastReceivedTaskId = null;
			tasks = new ArrayList<MyAnalysisTask>();
			cancelCommands = new ArrayList<CancelCommand>();

			taskTopicListener = new TopicListener();
			taskTopicListener.init("org.belronia.tasks.topic.name",
					new MessageListener() {

						@Override
						public void onMessage(Message message) {
							Serializable obj = null;
							if (message instanceof ObjectMessage) {
								try {
									obj = ((ObjectMessage) message).getObject();
								} catch (JMSException e) {
									e.printStackTrace(System.err);
									return;
								}
								if (obj instanceof MyAnalysisTask) {
									System.out.println("Received Analysis Task "+obj.toString());
									// add the task into the list of tasks to process
									synchronized (tasks) {
										tasks.add((MyAnalysisTask) obj);
									}									
								}
								else if (obj instanceof CancelCommand) {
									synchronized (cancelCommands) {
										cancelCommands.add((CancelCommand)obj);
									}									
								}
								else {
									System.err.println("Received an object: "+obj+" when expected Analysis Task");
								}
							} 
							else {
								System.err.println("Task description received as not an object");
							}
						}
					});
			taskBlobReceiver = new MessageReceiver();
			taskBlobReceiver.init("org.belronia.tasks.queue.name",new MessageListener() {

				@Override
				public void onMessage(Message message) {
					try {
						processTaskBlob(message);
					} catch (Exception e) {
						System.err.println("Failed to receive task blob!");
						e.printStackTrace(System.err);
						// Clearing the id makes the next executeAnalysisBlocking report that no
						// task was received instead of running on partly unpacked material.
						synchronized (MyDaemonThread.this) {
							lastReceivedTaskId = null;
						}
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}


		
		while (true) {
			
			// The stop flag is checked only between iterations, so a stop request waits for the
			// current receive and analysis to finish.
			if (AnalysisDaemon.getInstance().getStopped()) {
				System.out.println("Stopping!");
				deinitialize();
				break;
			}
			
			try {
				// wait for a blob
				taskBlobReceiver.receiveBlocking();
				
				// execute an analysis from the blob
				executeAnalysisBlocking();
			} catch (JMSException e) {
				e.printStackTrace();
			}			
		}
	}
	

	private void deinitialize() {
		try {
			taskBlobReceiver.close();
			taskTopicListener.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The task description may come after its blob, so the list is polled up to 300 times with 50
	 * ms sleeps, about 15 seconds, before the blob is discarded.
	 */
	private void executeAnalysisBlocking() {
		if (lastReceivedTaskId == null) {
			System.err.println("Executing analysis failed - no task received in advance");
			return;
		}
		
		

		// retrieve task of the corresponding blob
		MyAnalysisTask taskToExecute = null;
		
		// poll for the task a limited number of times, 50 ms apart
		for (int i = 0; i < 300 && taskToExecute == null; i++) {
			
			synchronized (tasks) {
				for (MyAnalysisTask theTask : tasks) {
					// If several tasks share the id, the last matching one in the list is used.
					if (lastReceivedTaskId.contentEquals(theTask.id)) {
						taskToExecute = theTask;
					}
				}	
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (taskToExecute == null) {
			System.err.println("Task has not arrived for the blob - discarding task");
			return;
		}			
		
		// and execute analysis tools for the task
		runToolsBlocking(taskToExecute);						
	}


	/**
	 * Commands run one after another. The first cancellation or timeout sends an error reply and
	 * skips the remaining commands and the result. A command that throws gets a Process failed
	 * reply, and the loop moves on to the next command, still ending with sendTheResult.
	 */
	private void runToolsBlocking(MyAnalysisTask taskToExecute) {
		System.out.println("Executing tools for task: "+taskToExecute);
		
		for (MyCommand command: taskToExecute.commands) {
			// run the tool and wait for its termination
			try {
				
				// Reset for each command, because the watcher and the checks after the try read
				// these shared fields.
				toolProcess = null;
				done = false;
				timeout = command.timeout;
				timedOut = false;
				cancelled = false;
				timeTheToolRuns = 0;
				
				
				
				ArrayList<String> args = new ArrayList<>();
				// The tool comes first, followed by its arguments, the order ProcessBuilder
				// expects for the command line.
				args.add(command.tool.toString());
				args.addAll(command.arguments);
				
				System.out.println("Command to run: "+args.toString());
				
				ProcessBuilder pb = new ProcessBuilder (args.toArray (new String[args.size()]));
				
				// get the our working directory
				File dir = FileMessageHelper.getWorkingDirectoryForTask(taskToExecute.id);
				if (dir == null)
					throw new Exception ("Can't get analysis directory");
				
				// set the working directory
				pb = pb.directory(dir);
				
				// compose file for the output
				dir = FileMessageHelper.getOutDirectoryForTask(taskToExecute.id);
				if (dir == null)
					throw new Exception ("Can't get output directory");
				
				File outFile = new File (dir, command.outFileName);
				File errFile = new File (dir, command.errFileName);
				
				// createNewFile returns false if the file already exists, so an output or error
				// name reused by an earlier command of the same task makes this command fail.
				if (!outFile.createNewFile() || !errFile.createNewFile()) {
					throw new Exception ("Could not create output or error file");
				}
				
				// redirect the out and err to the files
				pb = pb.redirectError(errFile).redirectOutput(outFile);
				
				toolProcess = pb.start();
				
				// Counts 100 ms ticks, and every tenth tick takes one second off the timeout. With
				// a timeout of 5, it reaches zero after 50 ticks, about five seconds, and the
				// process is destroyed; a timeout of 0 destroys it after the first tick.
				Thread cancelWatcherThread = new Thread (new Runnable() {

					@Override
					public void run() {
						cancelled = false;
						int tenthSec = 0;
						long runningTime = 0;
						while (!cancelled && !done) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								// do nothing
							}
							tenthSec++;
							runningTime++;
							if (tenthSec == 10) {
								// a second passed by
								tenthSec = 0;
								timeout--;
							}
							
							// check the timeout
							if (timeout == 0) {
								timedOut = true;
								toolProcess.destroy ();
							}
							
							// check whether there is a cancellation command for this task
							synchronized (cancelCommands) {
								for (CancelCommand cmd: cancelCommands) {
									// Compares against lastReceivedTaskId, the id of the blob
									// whose task is running.
									if (cmd.taskId.contentEquals(lastReceivedTaskId)) {
										cancelled = true;
										toolProcess.destroy ();
									}
								}	
							}														
						}
						// runningTime counts ticks, so 37 ticks become 3.7 seconds.
						timeTheToolRuns = runningTime/10.0;
						System.out.println("Cancel watcher done");
					}
				});
				cancelWatcherThread.start ();
				toolProcess.waitFor ();
				// Setting done ends the watcher loop; join makes sure timeTheToolRuns has been
				// written before it is printed.
				done = true;
				cancelWatcherThread.join ();
				System.out.println("Program worked for: "+timeTheToolRuns+"s");
			} catch (Exception e) {
				if (!cancelled) {
					// if we have cancelled the process, the toolProcess.waitFor () can lead to error - but that's ok
					e.printStackTrace (System.err);
					reportTaskExecutionError (taskToExecute,"Process failed");
				}
			}
			
			// cancel if asked for
			if (cancelled) {
				System.out.println ("The current analysis cancelled!");
				reportTaskExecutionError (taskToExecute,"Cancelled");
				return;
			}
			
			// timeout if asked for
			if (timedOut) {
				System.out.println ("The current analysis timed out!");
				reportTaskExecutionError (taskToExecute,"Timed out");
				return;
			}						
		}
		
		// send the result
		sendTheResult(taskToExecute);
	}


	/**
	 * Archives the task's whole output directory and sends it as a blob to the reply queue; any
	 * failure, including archiving, becomes a Sending failed text reply.
	 */
	private void sendTheResult(MyAnalysisTask taskToExecute) {
		try {
			// get the file to send
			File f = ArchiverUtil.prepareArchiveToSend(FileMessageHelper.getOutDirectoryForTask(taskToExecute.id).getAbsolutePath());
			
			System.out.println("Sending the reply");
			
			// send the blob
			MessageSender ms = new MessageSender ();
			ms.init(taskToExecute.replyQueueName);
			try {
				ms.sendTaskBlobMessage(f, taskToExecute);
			} finally {
				ms.close();
			}

			System.out.println("The reply sent");
			
		} catch (Exception e) {
			e.printStackTrace();
			reportTaskExecutionError (taskToExecute, "Sending failed");			
		}
		
	}


	/**
	 * Sends a plain text naming the task id and the reason; if this send throws a JMSException, it
	 * is only printed and the requester receives no reply.
	 */
	private void reportTaskExecutionError(MyAnalysisTask task, String error) {
		try {
			System.out.println("Sending the reply");
			
			MessageSender ms = new MessageSender ();
			ms.init(task.replyQueueName);
			try {
				// send the object
				ms.sendObject("The task "+task.id+" failed: "+error);
			} finally {
				// close the sender
				ms.close();
			}

			System.out.println("The reply sent");
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Clears cancellations and records the task id before unarchiving, so a cancel meant for the
	 * previous task cannot stop the new one. A message that is not a blob is only logged, and
	 * lastReceivedTaskId keeps its earlier value.
	 */
	protected void processTaskBlob(Message message) throws Exception {

				
		if (message instanceof BlobMessage) {
			System.out.println("Receiving a task blob message...");
			
			// reset the cancel commands
			System.out.println("Resetting cancel commands");
			synchronized (cancelCommands) {
				cancelCommands.clear();
			}
			
			// save the id of the task for which we have received the blob
			lastReceivedTaskId = message.getStringProperty("TASK_ID");
			
			// unarchive the materials
			boolean res = FileMessageHelper.unarchiveMaterials ((BlobMessage)message);
			if (!res) {
				throw new Exception ("Failed to unarchive the task");
			}
			System.out.println("Blob received!");
			
		}
		else  {
			System.err.println ("Wrong message came as a task!");
		}
	}
}
