/*
 * Serializable task description sent to workers: a free-text comment, an id assigned at
 * construction, the reply queue name, and the commands to run. Equality and hashing use only id
 * and replyQueueName, so changing the comment or the commands never affects lookups in hash maps
 * such as the client's status map.
 */
package org.belronia.jms.analysis.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.belronia.jms.analysis.TaskIdentifierHelper;

public class MyAnalysisTask implements Serializable  {

	private static final long serialVersionUID = 7449756790989315853L;
	public String comment;
	public String id;
	public String replyQueueName;
	public ArrayList<MyCommand> commands;


	public MyAnalysisTask(String comment) {
		this.comment = comment;
		// Each new task gets a fresh identifier from TaskIdentifierHelper.
		this.id = TaskIdentifierHelper.getId();
		commands = new ArrayList<MyCommand>();
	}

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MyAnalysisTask other = (MyAnalysisTask) obj;
    // A null id equals only a null id; a null on the other side alone prints a warning and returns
    // false. contentEquals compares the characters.
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (other.id == null) {
      System.err.println("Unexpected MyAnalysisTask comparison with id == null");
      return false;
    } else if (!id.contentEquals(other.id))
      return false;
    if (replyQueueName == null) {
      if (other.replyQueueName != null)
        return false;
    } else if (other.replyQueueName == null) {
      System.err.println("Unexpected MyAnalysisTask comparison with id == null");
      return false;
    } else if (!replyQueueName.contentEquals(other.replyQueueName))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the standard 31-based combination of the same two fields as equals, with null counted
    // as 0, so equal tasks always hash alike.
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((replyQueueName == null) ? 0 : replyQueueName.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "MyAnalysisTask [comment=" + comment + ", id=" + id + ", replyQueueName=" + replyQueueName + "]";
  }
	
}
