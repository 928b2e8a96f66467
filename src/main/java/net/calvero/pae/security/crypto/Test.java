/*
 * Prints a console round trip through Manager: encrypting with the "SSO" key and decrypting,
 * decrypting a tagged DES string, and re-encrypting tagged and empty input.
 */
package net.calvero.pae.security.crypto;

public class Test {

    public static void
    main (String [] args) throws Exception
    {
        String testKey1 = "Password2005";
        Manager m1 = new Manager();
        String ret1 = m1.encrypt (testKey1, "SSO");
        
        System.out.println (ret1);

        String out = m1.decrypt (ret1);
        
        System.out.println (out); 
        
        String pEnc = "{DES-BASE64}JLc2HjYu+L8=";
        String pDec = m1.decrypt (pEnc);

        System.out.println (pEnc);
        System.out.println (pDec);

        // The input already has a tag, so encrypt decrypts it first and then encrypts the
        // plaintext again under "Global".
        String pEnc2 = m1.encrypt (pEnc, "Global");
        String pDec2 = m1.decrypt (pEnc2);

        System.out.println (pEnc2 + " = " + pDec2);
        
        String pEnc3 = m1.encrypt (pDec, "", "DES", 0);
        
        System.out.println (pEnc3);

        // Empty plaintext with an empty key name.
        String pEncEmpty1 = m1.encrypt ("", "", "DES", 0);
        String pDecEmpty1 = m1.decrypt (pEncEmpty1);

        pEnc2 = m1.encrypt (pEncEmpty1, "Global");
        pDec2 = m1.decrypt (pEnc2);

        System.out.println (pEncEmpty1 + "   " + pEnc2 + "  " + pDecEmpty1 + " " + pDec2);
    }
}
