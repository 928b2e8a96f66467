package net.calvero.workspace.windowsagent.appender;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import net.calvero.workspace.windowsagent.orchestrator.sysmsg;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import stubs.agent.Agent;

class WSAppenderTest {
   private static final Logger log = Logger.getLogger(WSAppenderTest.class);

   @Test
   void eventsReachTheAgentLogWithLevelCategoryNdcAndStack() throws Exception {
      File file = File.createTempFile("agent", ".log");
      file.deleteOnExit();
      // The log property routes appender output into this file. The NDC is popped and the property
      // cleared in finally so later tests on this thread start clean.
      System.setProperty(Agent.LOG_PROPERTY, file.getPath());
      NDC.push("pairing");
      try {
         log.warn("vault is down", new IllegalStateException("no vault"));
         sysmsg.event("service event");
      } finally {
         NDC.pop();
         System.clearProperty(Agent.LOG_PROPERTY);
      }
      String written = Files.readString(file.toPath());
      // The line holds level, short logger name, [thread], (NDC) and message, then the throwable's
      // stack.
      assertTrue(written.startsWith("WARN WSAppenderTest [main] (pairing) vault is down"), written);
      assertTrue(written.contains("java.lang.IllegalStateException: no vault"), written);
      // sysmsg events carry EVENT and the NDC in square brackets instead.
      assertTrue(written.contains("EVENT sysmsg [pairing] service event"), written);
   }

   @Test
   void withoutItsLibraryItPrintsToStandardOutput() {
      // An appender built directly rather than through log4j configuration prints to standard
      // output. System.out is restored in finally.
      WSAppender appender = new WSAppender();
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         appender.append(new LoggingEvent(WSAppenderTest.class.getName(), log, Level.INFO, "plain", null));
      } finally {
         System.setOut(out);
      }
      assertTrue(printed.toString().trim().endsWith(" plain"), printed.toString());
   }
}
