package net.calvero.pae.security.crypto;

public interface KeyStore
{
   /**
    * Fills in the key's value (and type or generation where the store decides them).
    * @param key the key to look up, by type, name and generation.
    * @return true if the store holds the key, false otherwise.
    */
   public boolean populateKey(Key key);
}
