/*
 * Apache Commons Daemon entry point that stores itself as the static instance on start and
 * launches a MyDaemonThread, whose loop polls getStopped to exit. stop and destroy just set a flag
 * guarded by this object's monitor, so the worker notices it at its next loop check.
 */
package org.belronia.mbeddr.analysis.daemon;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class AnalysisDaemon implements Daemon {

	@Override
	public void destroy() {
		System.out.println("Destroy received, setting stopped.");
		setStopped();
	}

	@Override
	public void init(DaemonContext dc) throws DaemonInitException, Exception {
		
	}

	@Override
	public void start() throws Exception {
        System.out.println("Hello daemon!");
		// Assigned before the thread starts, so the worker's getInstance call sees this object
		// rather than null.
		instance = this;
		(new Thread(new MyDaemonThread())).start();

	}

	@Override
	public void stop() throws Exception {
        System.out.println("Stop received, setting stopped.");
		setStopped();
	}
	static AnalysisDaemon instance = null;
	
	static public AnalysisDaemon getInstance () {
		return instance;
	}
	
	private boolean stopped = false;

	public void setStopped() {
		synchronized (this) {
			stopped = true;
		}
	}

	public boolean getStopped() {
		synchronized (this) {
			return stopped;
		}
	}
	
}
