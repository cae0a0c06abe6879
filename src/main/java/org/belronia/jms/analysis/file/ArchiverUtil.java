/*
 * File helpers for the sending side: they pack a path into a new .tgz file under
 * Config.senderPath, compute a file's CRC32 checksum, and delete a file.
 */
package org.belronia.jms.analysis.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.belronia.jms.analysis.Config;

/*
 * Offers methods related to archiving and compression of object
 */
public class ArchiverUtil {
	
	
	public static File prepareArchiveToSend(String fileToSendPath) throws IOException {
		// createTempFile picks a unique name in the sender directory, so repeated requests never
		// share an archive; the empty file exists before the archiver fills it.
		File res = File.createTempFile("toBeSent", ".tgz", new File(Config.senderPath));
		TarGzArchiver.createTarGzArchive(fileToSendPath, res.getAbsolutePath());
		
		return res;
	}
	
	public static long calculateChecksum(File file) throws IOException {		
		return FileUtils.checksumCRC32(file);
	}
	
	public static void removeTmpFile(File f) {
		f.delete();
	}	

}
