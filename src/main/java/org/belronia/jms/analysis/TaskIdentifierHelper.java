package org.belronia.jms.analysis;

import java.util.UUID;

public class TaskIdentifierHelper {

	// a new unique id: a task id, a reply queue name and a folder name
	public static String getId() {
		return UUID.randomUUID().toString();
	}
}
