package net.calvero.workspace.windowsagent.orchestrator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertyBagTest {
   /**
    * Names differing only in case, and two bags under one name (the second empty), to check case
    * and duplicates.
    */
   private static PropertyBag bag() {
      PropertyBag bag = new PropertyBag();
      bag.add("Name", "first");
      bag.add("name", "second");
      PropertyBag sub = new PropertyBag();
      sub.add("inner", "1");
      bag.addBag("sub", sub);
      bag.addBag("sub", new PropertyBag());
      return bag;
   }

   @Test
   void findSetAndRemove() {
      PropertyBag bag = bag();
      // Lookup ignores case and gives the first match; getAll keeps every match in order.
      assertEquals("first", bag.get("NAME", null));
      assertEquals(List.of("first", "second"), bag.getAll("name"));
      assertEquals(List.of("first", "second"), bag.getValues("name"));
      assertEquals(2, bag.getBags("SUB").size());
      assertTrue(bag.isBag("sub") && bag.isString("name") && !bag.isBinary("name"));

      // set and remove(name, false) touch only the first match; remove(name, true) drops all.
      bag.set("name", "replaced");
      assertEquals(List.of("replaced", "second"), bag.getAll("name"));
      bag.remove("name", false);
      assertEquals(List.of("second"), bag.getAll("name"));
      bag.add("name", "third");
      bag.remove("NAME", true);
      assertFalse(bag.contains("name"));
   }

   @Test
   void typedValuesFallBackToTheirDefaults() {
      PropertyBag bag = new PropertyBag();
      bag.addInt("i", 42);
      bag.addBool("b", true);
      bag.addLong("l", 1L << 40);
      assertEquals(42, bag.getInt("i", 0));
      assertEquals(-1, bag.getInt("missing", -1));
      assertTrue(bag.getBool("b", false));
      assertTrue(bag.getBool("missing", true));
      assertEquals(1L << 40, bag.getLong("l", 0));
   }

   @Test
   void errorsAreSetReadAndFormatted() {
      PropertyBag bag = bag();
      assertEquals(0, bag.getError());
      assertEquals("", bag.formatError(0));
      assertEquals("Unspecified error", bag.formatError(1));
      // setError leaves the bag one item; a text without a code reads back as -1.
      bag.setError("went wrong");
      assertEquals(1, bag.size());
      assertEquals(-1, bag.getError());
      assertEquals("went wrong", bag.formatError(1));
      bag.setError(5, "coded");
      assertEquals(5, bag.getError());
      assertEquals("coded - ErrorCode = 5", bag.formatError(1));
      // Statuses 2 to 9 map to these names in order; unknown ones show their number.
      String[] names = { "MsgRoutingFailed", "MsgNoQueueHandler", "MsgNotAuthorized", "MsgTimeout",
            "MsgCancelled", "MsgShuttingDown", "MsgQueuePaused", "MsgSizeTooBig" };
      for (int status = 2; status <= 9; status++) {
         assertEquals(names[status - 2], bag.formatError(status));
      }
      assertEquals("Unknown SendMsgResult = 42", bag.formatError(42));
   }

   @Test
   void limitedCompareAndMapsSkipDuplicates() {
      // Both bags end with one item and one equal sub bag; changing inside the sub bag must make
      // them differ.
      PropertyBag mine = bag(), other = bag();
      for (PropertyBag b : List.of(mine, other)) {
         b.remove("name", false);
         b.remove("sub", true);
         b.addBag("sub", new PropertyBag(Map.of("inner", "1")));
      }
      assertTrue(mine.limitedCompare(other));
      other.getBag("sub").set("inner", "2");
      assertFalse(mine.limitedCompare(other));
      assertFalse(mine.limitedCompare(null));

      PropertyBag duplicates = bag();
      duplicates.add("name", "third");
      // toMap keys by exact name and keeps the first value, so name gives second, not third.
      Map<String, Object> map = duplicates.toMap();
      assertEquals("second", map.get("name"));
      assertEquals(3, map.size());
      assertEquals(Map.of("inner", "1"), map.get("sub"));
      assertEquals(Map.of("Name", "first", "name", "second"), duplicates.toStringMap(false));
      assertEquals("{ inner=1 }", duplicates.toStringMap(true).get("sub"));
      assertTrue(new PropertyBag(Map.of("k", "v", "m", Map.of("x", "y"))).getBag("m").contains("x"));
   }

   @Test
   void binaryItemsAreCopiedIntoDirectBuffers() {
      PropertyBag bag = new PropertyBag();
      byte[] data = { 1, 2, 3 };
      // addBinary copies the array; setBinary keeps the given buffer itself unless asked to copy.
      bag.addBinary("bin", data);
      ByteBuffer stored = bag.getBinary("bin");
      assertTrue(stored.isDirect());
      assertEquals(3, stored.remaining());
      data[0] = 9;
      assertArrayEquals(new byte[] { 1, 2, 3 }, bag.getBinaryByteArray("bin"));
      ByteBuffer direct = ByteBuffer.allocateDirect(2);
      bag.setBinary("bin", direct);
      assertTrue(bag.getBinary("bin") == direct);
      bag.setBinary("bin", direct, true);
      assertFalse(bag.getBinary("bin") == direct);
      assertNull(bag.getBinaryByteArray("missing"));
   }
}
