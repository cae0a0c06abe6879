/*
 * createTarGzArchive walks a folder depth-first and writes each directory entry before its
 * children, with every path rooted at the folder's own name. uncompressTarGz reads the entries in
 * order and writes each one under the target folder after checking that its resolved path stays
 * inside. POSIX long-name mode stores paths longer than the classic tar name field allows.
 */
package org.belronia.jms.analysis.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;

/*
 * Packs a folder, under its own name, into a .tar.gz and unpacks one into a folder
 */
public class TarGzArchiver {

	public static void createTarGzArchive(String sourcePath, String archivePath) throws IOException {
		File source = new File(sourcePath).getAbsoluteFile();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
				new GzipCompressorOutputStream(new FileOutputStream(archivePath)))) {
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			// Rooting entries at source.getName() means model1, packed from any location, unpacks
			// as target/model1.
			addToArchive(tar, source, source.getName());
		}
	}

	private static void addToArchive(TarArchiveOutputStream tar, File file, String name) throws IOException {
		// An entry must be closed before the next one starts, so children are added only after
		// closeArchiveEntry. For a regular file listFiles returns null, which ends the recursion.
		tar.putArchiveEntry(new TarArchiveEntry(file, name));
		if (file.isFile())
			FileUtils.copyFile(file, tar);
		tar.closeArchiveEntry();
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				addToArchive(tar, child, name + "/" + child.getName());
		}
	}

	public static void uncompressTarGz(File archive, File targetFolder) throws IOException {
		// The trailing separator stops a sibling such as target2 from passing the prefix test for
		// target. An entry ../x resolves beside the target folder, fails the check and aborts the
		// whole extraction with an IOException.
		String targetPrefix = targetFolder.getCanonicalPath() + File.separator;
		try (TarArchiveInputStream tar = new TarArchiveInputStream(
				new GzipCompressorInputStream(new FileInputStream(archive)))) {
			TarArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {
				File f = new File(targetFolder, entry.getName());
				if (!f.getCanonicalPath().startsWith(targetPrefix))
					throw new IOException("Archive entry leads out of " + targetFolder + ": " + entry.getName());
				if (entry.isDirectory())
					f.mkdirs();
				else
					FileUtils.copyToFile(tar, f);
			}
		}
	}
}
