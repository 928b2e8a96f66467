/*
 * Checked exception carrying only a message, thrown by Identity for invalid names.
 */
package com.vmware.vdi.messagesecurity;

public class MessageSecurityException extends Exception
{
   public MessageSecurityException(String message)
   {
      super(message);
   }
}
