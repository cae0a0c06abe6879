/*
 * Calls the daemon's start directly so it can run without a daemon launcher.
 */
package org.belronia.mbeddr.analysis.daemon;

public class MainStub {

	public MainStub() {
	}

	public static void main(String[] args) {
		AnalysisDaemon daemon = new AnalysisDaemon();
		try {
			daemon.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
