/*
 * A serializable class with no fields of its own.
 */
package org.belronia.jms.analysis;

import java.io.Serializable;

public class MyMessage implements Serializable {

	private static final long serialVersionUID = 1L;
}
