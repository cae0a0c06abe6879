/*
 * Unpacks result blobs into per-task directories under Config.receivedPath. unarchiveMaterials
 * finds the task directory from TASK_ID and writes the blob stream to the file named by FILE.NAME
 * inside it. It then extracts that tar.gz in place. Each path built from message properties must
 * pass isWithin, which keeps it strictly inside its base after canonicalisation. Failures give
 * false or null instead of throwing.
 */
package org.belronia.jms.analysis.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.activemq.BlobMessage;
import org.apache.commons.io.FileUtils;
import org.belronia.jms.analysis.Config;

public class FileMessageHelper {

  public static boolean unarchiveMaterials(BlobMessage m) {
    try {
      String taskId = m.getStringProperty("TASK_ID");
      File taskDir = getWorkingDirectoryForTask(taskId);
      if (taskDir == null)
        return false;

      String fileName = m.getStringProperty("FILE.NAME");
      File taskArchive = new File(taskDir + File.separator + fileName);
      if (!isWithin(taskDir, taskArchive))
        return false;
      // createNewFile returns false when the file already exists, so a repeated blob with the same
      // task id and file name is refused instead of overwriting.
      if (!taskArchive.createNewFile())
        return false;

      InputStream fileStream = m.getInputStream();
      FileUtils.copyInputStreamToFile(fileStream, taskArchive);

      System.out.println("File received and written to: " + taskArchive.getAbsolutePath());
      System.out.println("Unarchiving...");
      TarGzArchiver.uncompressTarGz(taskArchive, taskDir);

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Creates the received root and the task subdirectory on demand with single-level mkdir, so the
   * root's parent must already exist. Returns null if either creation fails or the task id would
   * leave the root.
   */
  public static File getWorkingDirectoryForTask(String taskId) {
    File outDir = new File(Config.receivedPath);
    if (!outDir.exists()) {
      if (!outDir.mkdir())
        return null;
    }
    File taskDir = new File(outDir.getAbsolutePath() + File.separator + taskId);
    if (!isWithin(outDir, taskDir))
      return null;
    if (!taskDir.exists()) {
      if (!taskDir.mkdir())
        return null;
    }
    return taskDir;
  }

  public static File getOutDirectoryForTask(String taskId) {
    File workDir = getWorkingDirectoryForTask(taskId);
    if (workDir == null)
      return null;
    if (!workDir.exists())
      return null;
    // The ToolOutput subdirectory is created on demand; null is returned if it cannot be made.
    File res = new File(workDir, "ToolOutput");
    if (!res.exists()) {
      if (!res.mkdir())
        return null;
    }
    return res;
  }

  /**
   * For example, with base /data/recv and a task id of ../etc, the canonical path /data/etc lacks
   * the prefix /data/recv/ and is rejected. Adding the separator stops /data/recv2 from matching.
   * The length check rejects the base itself, such as a task id of ".". An IOException from
   * canonicalisation also yields false.
   */
  private static boolean isWithin(File base, File f) {
    try {
      String basePath = base.getCanonicalPath();
      String path = f.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return path.startsWith(prefix) && path.length() > prefix.length();
    } catch (IOException e) {
      return false;
    }
  }

}
