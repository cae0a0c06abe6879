/*
 * A serializable payload that carries only the id of the task to be cancelled.
 */
package org.belronia.jms.analysis;

import java.io.Serializable;

public class CancelCommand implements Serializable {

	private static final long serialVersionUID = 1L;
	public String taskId;

	public CancelCommand(String taskId) {
		this.taskId = taskId;
	}
}
