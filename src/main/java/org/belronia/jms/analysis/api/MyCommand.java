/*
 * Serializable description of one tool run: the tool (default E_TOOL.CBMC), an initially empty
 * argument list, output and error file names, and a timeout defaulting to 600.
 */
package org.belronia.jms.analysis.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.belronia.jms.analysis.E_TOOL;

public class MyCommand implements Serializable {

  private static final long serialVersionUID = 5379458571300320392L;
  public E_TOOL tool;
	public ArrayList<String> arguments;
	public String outFileName;
	public String errFileName;
	public long timeout = 600;

	public MyCommand() {
		tool = E_TOOL.CBMC;
		arguments = new ArrayList<String>();
	}

}
