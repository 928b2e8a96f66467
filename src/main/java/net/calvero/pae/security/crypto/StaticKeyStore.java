/*
 * Supplies a fixed AES key for the key name "SSO": populateKey overwrites the key's generation,
 * type and value and returns true, while any other name leaves the key as it is and returns false.
 */
package net.calvero.pae.security.crypto;

public class StaticKeyStore implements KeyStore
{
    /**
     * Maps 0-255 to the byte with the same bit pattern, e.g. 200 becomes 200 - 256 = -56 and 100
     * stays 100; other values throw IllegalArgumentException.
     */
    private static byte
    toSignedByte (int i)
            throws IllegalArgumentException
    {
        byte signedByte;

        if (i <= 255 && i >= 0)
        {
            if (i > 127)
            {
                signedByte = (byte) (i - 256);
            }
            else
            {
                signedByte = (byte) i;
            }
        }
        else throw new IllegalArgumentException ("Input must be 0-255");
        
        return signedByte;
    }
    
    public static final int [] initBlock = 
    {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /*
     * Fills in the static key for the "SSO" key name; any other name is not found.
     */
    public boolean
    populateKey (Key key)
    {
        // A null key name throws NullPointerException here.
        if (key.name.equals ("SSO"))
        {
            key.generation = 1;
            key.type = Manager.AES_KEY;

            char [] inputChars = new char [initBlock.length];

            for (int i = 0; i < initBlock.length; i++)
            {
                inputChars[i] = (char) toSignedByte (initBlock[i]);
            }

            key.value = "SSO_KEY_PLACEHOLDER".toCharArray();
            return true;
        }

        return false;
    }
}
