package org.belronia.mbeddr.analysis.daemon;

public class MainStub {

	public MainStub() {
	}

	public static void main(String[] args) {
		AnalysisDaemon lMainStub = new AnalysisDaemon();
		try {
			lMainStub.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
