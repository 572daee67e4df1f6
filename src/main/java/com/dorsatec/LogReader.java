/*
 * Admin REST endpoint for tailing logs/server.log: the client sends the byte offset from the
 * previous reply and gets the lines added since then, joined with "<br>", together with the new
 * offset. Reads are capped at the last 10 MiB, and any error returns null.
 */
package com.dorsatec;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.dorsatec.web.AdminService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Service
@Path("logReader")
@AdminService
public class LogReader {
  /**
   * 10 MiB cap on the bytes returned by one call.
   */
  private long maxLength = 10 * 1024 * 1024;

  @GET
  @Produces("application/json")
  public Map get(@QueryParam("offset") long offset) {
    File log = new File(Utils.workingDir() + File.separator + "logs" + File.separator + "server.log");
    try {
      long length = log.length();
      // A log that is now shorter than the offset was rotated or truncated; read it from the start.
      if (offset > length) {
        offset = 0;
      }
      // With a 30 MiB log and offset 0, reading starts at 20 MiB, so only the last 10 MiB are
      // returned.
      if (length - offset > maxLength) {
        offset = length - maxLength;
      }
      // Nothing new: only the offset is returned. A missing file has length 0, so any offset
      // becomes 0 and ends here.
      if (offset == length) {
        return Utils.toMap("offset", length);
      }
      RandomAccessFile raf = new RandomAccessFile(log, "r");
      raf.seek(offset);
      StringBuilder builder = new StringBuilder((int) (length - offset));
      // stop at the length measured above, even if the log grows meanwhile
      for (String line = raf.readLine(); line != null && raf.getFilePointer() <= length; line = raf.readLine()) {
        // RandomAccessFile.readLine maps each byte to one char; re-encoding as ISO-8859-1 restores
        // the bytes, which are then decoded with the platform charset.
        builder.append(new String(line.getBytes(StandardCharsets.ISO_8859_1), Charset.defaultCharset())).append("<br>");
      }
      raf.close();
      return Utils.toMap("offset", length, "log", builder.toString());
    } catch (Exception e) {
      // Any I/O failure gives a null body and no new offset.
      return null;
    }
  }
}
