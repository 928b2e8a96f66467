/*
 * Holds a component's type and name, checks the name once in the constructor, and renders them as
 * the lowercase type, a slash and the name.
 */
package com.vmware.vdi.messagesecurity;

/**
 * The identity a component presents to the message bus, written as "type/name".
 */
public class Identity
{
   private static final String SEPARATOR = "/";

   public enum IdentityType {
      BROKER
   }

   private final IdentityType type;
   private final String name;

   public Identity(IdentityType type, String name) throws MessageSecurityException
   {
      // Because no slash can appear in the name, toString splits back into exactly two parts.
      if (type == null || name == null || name.trim().isEmpty() || name.contains(SEPARATOR)) {
         throw new MessageSecurityException("Invalid identity name: " + name);
      }
      this.type = type;
      this.name = name;
   }

   @Override
   public String toString()
   {
      return type.name().toLowerCase() + SEPARATOR + name;
   }
}
