package net.calvero.workspace.windowsagent.orchestrator.servicedefinition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.Cmdlet;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.CmdletVerb;
import net.calvero.workspace.windowsagent.orchestrator.servicedefinition.annotation.ParameterMapping;
import net.calvero.workspace.windowsagent.orchestrator.utils.OrchStringConverter;

import org.junit.jupiter.api.Test;

class AnnotatedServiceTest {

   /**
    * Each ParameterMapping field is filled from the request item of that name before doWork; a
    * missing Required item fails the message.
    */
   @Cmdlet(Verb = CmdletVerb.Get, Noun = "Desktop", Params = {})
   public static class GetDesktop extends AnnotatedServiceOperation {
      @ParameterMapping(value = "name", Required = true)
      public String name;
      @ParameterMapping("enabled")
      public Boolean enabled;
      @ParameterMapping("count")
      public Integer count;
      // List fields collect every item of the name, strings or bags.
      @ParameterMapping("tag")
      public List<String> tags;
      @ParameterMapping("child")
      public List<PropertyBag> children;
      @ParameterMapping("when")
      public Date when;
      @ParameterMapping("options")
      public PropertyBag options;

      // Echoes each mapped field so the test can check its conversion; the null checks cover items
      // a request leaves out.
      @Override
      public void doWork(PropertyBag in, PropertyBag out) {
         out.add("name", name);
         out.addBool("enabled", enabled != null && enabled);
         out.addInt("count", count == null ? -1 : count);
         out.add("tags", String.join(",", tags == null ? List.of() : tags));
         out.addInt("children", children == null ? 0 : children.size());
         out.add("when", OrchStringConverter.formatDate(when));
         out.add("option", options == null ? null : options.get("o", null));
         out.add("user", AnnotatedService.getUserName());
      }
   }

   /**
    * Builds one instance only to read its name; every createOperation makes a fresh one, and
    * reflection errors become unchecked since createOperation declares none.
    */
   static AnnotatedServiceOpFactory factory(Class<? extends AnnotatedServiceOperation> type) throws Exception {
      String name = type.getDeclaredConstructor().newInstance().getName();
      return new AnnotatedServiceOpFactory() {
         public String getName() { return name; }
         public AnnotatedServiceOperation createOperation() {
            try {
               return type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
               throw new IllegalStateException(e);
            }
         }
      };
   }

   public static class DesktopService extends AnnotatedService {
      @Override
      public void registerOperations() throws AnnotatedServiceException {
         try {
            registerOpFactory(factory(GetDesktop.class));
         } catch (AnnotatedServiceException e) {
            throw e;
         } catch (Exception e) {
            throw new AnnotatedServiceException(e.getMessage());
         }
      }

      @Override
      public LegacyOperations getLegacy() {
         // Takes methods no registered operation claims, records the method name and reports
         // success.
         return (operation, request, response) -> {
            response.add("legacy", operation);
            return true;
         };
      }

      @Override
      public String getName() {
         return "DesktopService";
      }
   }

   @Test
   void operationsAreFoundByNameAndTheirParametersMapped() {
      // Each test uses its own queue name, so none depends on another's service.
      assertTrue(MessageHandler.startServiceByRef("desktops", DesktopService.class));
      PropertyBag request = new PropertyBag();
      request.add("name", "vm1");
      request.add("enabled", "true");
      request.add("count", "7");
      request.add("tag", "a");
      request.add("tag", "b");
      request.addBag("child", new PropertyBag());
      request.addBag("child", new PropertyBag());
      request.add("when", "2026-12-10-08:00:00");
      PropertyBag options = new PropertyBag();
      options.add("o", "x");
      request.addBag("options", options);
      PropertyBag response = new PropertyBag();
      // The method name matches the operation regardless of case.
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("desktops", "getdesktop", request, response));
      assertEquals("vm1", response.get("name", null));
      assertTrue(response.getBool("enabled", false));
      assertEquals(7, response.getInt("count", 0));
      assertEquals("a,b", response.get("tags", null));
      assertEquals(2, response.getInt("children", 0));
      assertEquals("2026-12-10-08:00:00", response.get("when", null));
      assertEquals("x", response.get("option", null));
      // The user name comes qualified with a prefix and backslash; only the part after it is
      // checked.
      assertTrue(response.get("user", "").endsWith("\\" + System.getProperty("user.name")));

      PropertyBag legacy = new PropertyBag();
      assertEquals(MessageHandler.MsgOk, MessageHandler.SendMsg("desktops", "OldOperation", new PropertyBag(), legacy));
      assertEquals("OldOperation", legacy.get("legacy", null));
   }

   @Test
   void missingRequiredParametersAndBadDatesAreErrors() {
      assertTrue(MessageHandler.startServiceByRef("desktops2", DesktopService.class));
      PropertyBag missing = new PropertyBag();
      assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("desktops2", "GetDesktop", new PropertyBag(), missing));
      assertTrue(missing.getErrorText().contains("Required parameter name not found"), missing.getErrorText());

      PropertyBag request = new PropertyBag();
      request.add("name", "vm1");
      // Month 13 and day 40 must be refused rather than rolled over.
      request.add("when", "2026-13-40-08:00:00");
      PropertyBag badDate = new PropertyBag();
      assertEquals(MessageHandler.MsgError, MessageHandler.SendMsg("desktops2", "GetDesktop", request, badDate));
      assertTrue(badDate.getErrorText().contains("not in the expected Date format"), badDate.getErrorText());
   }

   @Test
   void aSecondOperationOfTheSameNameIsRefused() throws Exception {
      // Init registers the operations, so registering GetDesktop again throws, and an Init whose
      // registration repeats itself returns false.
      DesktopService service = new DesktopService();
      assertTrue(service.Init("desktops3"));
      assertThrows(AnnotatedServiceException.class, () -> service.registerOpFactory(factory(GetDesktop.class)));
      assertFalse(new DesktopService() {
         @Override
         public void registerOperations() throws AnnotatedServiceException {
            super.registerOperations();
            super.registerOperations();
         }
      }.Init("desktops4"));
   }
}
