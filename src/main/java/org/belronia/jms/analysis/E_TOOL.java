package org.belronia.jms.analysis;

public enum E_TOOL {
	CBMC;

	// the name of the tool's executable
	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
