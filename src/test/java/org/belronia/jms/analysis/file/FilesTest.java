/*
 * Checks that an archive round trip keeps the folder layout, and that a task id climbing out of
 * the received folder gets no working directory.
 */
package org.belronia.jms.analysis.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void archiveRoundTripKeepsTopFolderAndContents() throws Exception {
		File source = tmp.newFolder("model1");
		new File(source, "sub").mkdir();
		Files.writeString(new File(source, "a.c").toPath(), "int a;\n");
		Files.writeString(new File(source, "sub/b.c").toPath(), "int b;\n");
		File archive = new File(tmp.getRoot(), "x.tgz");
		File target = tmp.newFolder("target");

		// Packing model1 and unpacking it into target yields target/model1, because entries are
		// rooted at the source folder's name.
		TarGzArchiver.createTarGzArchive(source.getPath(), archive.getPath());
		TarGzArchiver.uncompressTarGz(archive, target);

		assertEquals("int a;\n", Files.readString(new File(target, "model1/a.c").toPath()));
		assertEquals("int b;\n", Files.readString(new File(target, "model1/sub/b.c").toPath()));
	}

	@Test
	public void taskIdLeadingOutOfReceivedPathIsRefused() {
		// The id ../outside would lead out of the received folder, so the helper must return null
		// instead of a directory.
		assertNull(FileMessageHelper.getWorkingDirectoryForTask("../outside"));
	}
}
