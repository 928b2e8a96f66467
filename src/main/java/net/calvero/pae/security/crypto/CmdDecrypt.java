package net.calvero.pae.security.crypto;

public class CmdDecrypt
{
   public static void main(String[] args)
   {
      // Exactly one argument, the credential, is accepted. Anything else exits with status 1.
      if (args.length != 1) {
         System.err.println("ERROR: Usage: CmdDecrypt credential");
         System.exit(1);
      }

      String credential = args[0];
      Manager cryptoMgr = new Manager();

      System.out.println(cryptoMgr.decrypt(credential));
   }
}
