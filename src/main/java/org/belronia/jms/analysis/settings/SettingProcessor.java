/*
 * Callbacks XmlSettings calls for element text and end tags; a false result marks a processing
 * problem.
 */
package org.belronia.jms.analysis.settings;

public interface SettingProcessor {
	public boolean processText(String text);

	public boolean processEndTag();
}
