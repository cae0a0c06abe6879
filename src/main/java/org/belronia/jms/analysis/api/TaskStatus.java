/*
 * Mutable holder for a task's state: SENT, ABORTED or PROCESSED.
 */
package org.belronia.jms.analysis.api;

public class TaskStatus {
	public TASK_STATUS status;

	enum TASK_STATUS {	SENT, ABORTED, PROCESSED };
	
	public TaskStatus(TASK_STATUS status) {
		this.status = status;
	}
}
