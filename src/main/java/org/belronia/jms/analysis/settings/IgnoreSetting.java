/*
 * Settings processor that accepts and discards any text or end tag, always reporting success.
 */
package org.belronia.jms.analysis.settings;

public class IgnoreSetting implements SettingProcessor
{

	public IgnoreSetting() {
		
	}
	
	@Override
	public boolean processText(String text) {
		return true;
	}

	@Override
	public boolean processEndTag() {

		return true;
	}
}
