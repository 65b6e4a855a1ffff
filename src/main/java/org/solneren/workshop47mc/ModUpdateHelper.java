/*
 * Standalone helper run with a job file whose first four lines give a process id, the installed
 * file, the downloaded file and the target path. It waits for that process to exit, deletes the
 * installed file when it differs from the target, and moves the download onto the target. A failed
 * step is retried every half second for up to three minutes. Each step is logged to standard
 * output with a timestamp.
 */
package org.solneren.workshop47mc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ModUpdateHelper {
  private ModUpdateHelper() {}

  public static void main(String[] args) throws Exception {
    // Defaults to job.txt in the working directory when no argument is given; a file with fewer
    // than four lines makes the later get calls throw.
    List<String> lines = Files.readAllLines(Path.of(args.length > 0 ? args[0] : "job.txt"), StandardCharsets.UTF_8);
    long pid = Long.parseLong(lines.get(0).trim());
    var installed = Path.of(lines.get(1));
    var downloaded = Path.of(lines.get(2));
    var target = Path.of(lines.get(3));
    log("waiting for " + pid);

    // If no process with that id exists, the wait is skipped and installation starts at once.
    Optional<ProcessHandle> process = ProcessHandle.of(pid);
    if (process.isPresent()) {
      try {
        process.get().onExit().get(24L, TimeUnit.HOURS);
      } catch (Exception exception) {
        log("wait failed " + exception);
        return;
      }
    }

    // The three-minute retry window starts only after the wait, so a slow exit does not use it up.
    long deadline = System.currentTimeMillis() + 180_000L;
    while (true) {
      try {
        // A missing download ends the run without touching the installed file, and this is checked
        // again on every retry.
        if (!Files.isRegularFile(downloaded)) {
          log("nothing to install");
          return;
        }
        // When installed and target are the same path, nothing is deleted and REPLACE_EXISTING on
        // the move overwrites it instead.
        if (!installed.equals(target)) Files.deleteIfExists(installed);
        Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
        log("installed " + target);
        return;
      } catch (Exception exception) {
        if (System.currentTimeMillis() > deadline) {
          log("failed " + exception);
          return;
        }
        Thread.sleep(500L);
      }
    }
  }

  private static void log(String text) {
    System.out.println(Instant.now() + " " + text);
  }
}
