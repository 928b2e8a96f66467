package net.calvero.workspace.windowsagent.orchestrator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

class OrchStringConverterTest {
   @Test
   void datesFormatAndParseBothWays() throws Exception {
      // The format is year-month-day-hour:minute:second in 24-hour time; null maps to null both
      // ways.
      Date date = OrchStringConverter.parseDate("2026-12-10-18:30:05");
      assertEquals("2026-12-10-18:30:05", OrchStringConverter.formatDate(date));
      assertNull(OrchStringConverter.parseDate(null));
      assertNull(OrchStringConverter.formatDate(null));
   }

   @Test
   void rolledOverAndMalformedDatesAreRefused() {
      // Month 13 must fail, not roll into the next year.
      assertThrows(OrchStringConverter.StringConverterException.class,
            () -> OrchStringConverter.parseDate("2026-13-10-18:30:05"));
      assertThrows(OrchStringConverter.StringConverterException.class,
            () -> OrchStringConverter.parseDate("10/12/2026"));
   }
}
