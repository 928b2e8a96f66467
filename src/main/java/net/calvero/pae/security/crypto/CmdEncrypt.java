package net.calvero.pae.security.crypto;

public class CmdEncrypt
{
   public static void main(String[] args)
   {
      Manager cryptoMgr = new Manager();

      // The argument count selects the overload. With four arguments, a non-numeric generation
      // makes Integer.parseInt throw NumberFormatException.
      if (args.length == 1) {
         System.out.println(cryptoMgr.encrypt(args[0]));
      } else if (args.length == 2) {
         System.out.println(cryptoMgr.encrypt(args[0], args[1]));
      } else if (args.length == 4) {
         System.out.println(cryptoMgr.encrypt(args[0], args[1], args[2], Integer.parseInt(args[3])));
      } else {
         System.err.println("ERROR: Usage: CmdEncrypt [ source | source keyname | source keyname algorithm generation ]");
         System.exit(1);
      }
   }
}
