/*
 * Callback receiving the directory that holds a finished task's tool output.
 */
package org.belronia.jms.analysis.api;

import java.io.File;

public interface AnalysisListener {
	
	public void onAnalysisResultsReady(File resultDir);

}
