package testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program the way the README starts it, in a JVM of its own. */
public final class ChildJvm {
   /**
    * Exit code and full output of a finished run.
    */
   public final int exitCode;
   public final String out;
   public final String err;

   private ChildJvm(int exitCode, String out, String err) {
      this.exitCode = exitCode;
      this.out = out;
      this.err = err;
   }

   /** Starts the program with its standard output and error going to the given files. */
   public static Process start(File out, File err, List<String> jvmArgs, String mainClass, String... args)
         throws IOException {
      List<String> command = new ArrayList<String>();
      // Runs the same Java installation as the tests.
      command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      command.add("-cp");
      command.add("target/classes" + File.pathSeparator + "target/lib/*");
      command.add("-Djava.library.path=target/native");
      command.addAll(jvmArgs);
      command.add(mainClass);
      command.addAll(Arrays.asList(args));
      return new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
   }

   public static ChildJvm run(List<String> jvmArgs, String mainClass, String... args) throws Exception {
      File out = File.createTempFile("out", ".txt");
      File err = File.createTempFile("err", ".txt");
      out.deleteOnExit();
      err.deleteOnExit();
      Process process = start(out, err, jvmArgs, mainClass, args);
      // Closing input at once lets programs that read until end of input, such as the agent,
      // finish.
      process.getOutputStream().close();
      if (!process.waitFor(120, TimeUnit.SECONDS)) {
         process.destroyForcibly();
         throw new AssertionError(mainClass + " did not end");
      }
      return new ChildJvm(process.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
   }

   public static ChildJvm run(String mainClass, String... args) throws Exception {
      return run(new ArrayList<String>(), mainClass, args);
   }
}
