/*
 * Reads settings.xml from the current working directory with an XML pull parser and keeps the last
 * text seen inside a broker element in a static field that url() returns. Each start tag selects a
 * SettingProcessor: a fresh capturing one for broker, the shared ignoring instance for any other
 * tag. Text events go to the current processor, and each end tag hands control back to the
 * ignoring one. readSettings must run before url() returns anything but null.
 */
package org.belronia.jms.analysis.settings;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlSettings {

	static private SettingProcessor IgnoreSettingInstance = new IgnoreSetting();
	/**
	 * Processor for the element currently open; it starts as the ignoring one, so text before the
	 * first tag is dropped.
	 */
	static private SettingProcessor currentSettingProcessor = IgnoreSettingInstance;
	/**
	 * Stays null until broker text is read; a later broker element overwrites an earlier one.
	 */
	static private String THE_URL;
	
	/**
	 * The body is empty, so every debug call in readSettings produces no output.
	 */
	public static void debug(String message) {
	}
	
	/**
	 * Returns true only after parsing reaches END_DOCUMENT, and false if opening or parsing
	 * throws; the stream is closed in both cases.
	 */
	public static boolean readSettings () {

		debug ("Reading Settings");

		InputStream inputStream = null;
		try {

			/*
			 * Initialize xml parsing
			 */
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = f.newPullParser();
			inputStream = new FileInputStream("settings.xml");
			Reader reader = new InputStreamReader(inputStream);
			xpp.setInput(reader);
			
			/*
			 * Start parsing...
			 */
			int eventType = xpp.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				if(eventType == XmlPullParser.START_DOCUMENT) {
					debug ("Start document");
				}
				else if(eventType == XmlPullParser.START_TAG) {
					debug ("Start tag " + xpp.getName());

					// contentEquals compares the whole tag name, so only an element named exactly
					// broker is captured.
					if (xpp.getName().contentEquals("broker")) {
						currentSettingProcessor = new SettingProcessor() {

							@Override
							public boolean processText(String text) {
								THE_URL = text;
								return true;
							}

							@Override
							public boolean processEndTag() {
								// nothing to do here for now...
								return true;
							}
						};
					}
					else {
						currentSettingProcessor = IgnoreSettingInstance;
					}
				}
				else if(eventType == XmlPullParser.END_TAG) {
					debug ("End tag " + xpp.getName());
					boolean endTagProcessResult = currentSettingProcessor.processEndTag();
					// Resetting after every end tag keeps whitespace that follows the broker end
					// tag from overwriting the stored URL.
					currentSettingProcessor = IgnoreSettingInstance;

					if (!endTagProcessResult) {
						debug("Problem processing end tag!");
					}
				}
				else if(eventType == XmlPullParser.TEXT) {
					debug("Text "+xpp.getText());

					boolean processTextResult = currentSettingProcessor.processText(xpp.getText());
					if (!processTextResult) {
						debug("Problem processing text!");
					}
				}

				// Get the next event
				eventType = xpp.next();
			}

			return true;

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}

		return false;
	}
	
	public static void main (String args[]) {
		readSettings ();
		
	}

	public static String url() {
		return THE_URL;
	}
}
