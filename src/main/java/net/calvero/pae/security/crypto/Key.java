package net.calvero.pae.security.crypto;

/**
 * A key as Manager handles it. Its tag, put before the cipher text, names the encryption type,
 * the key name and the generation: {TYPE-name#generation}. A simple key carries no generation
 * and is not looked up in a key store: {TYPE-name}.
 */
public class Key
{
   private static final String GEN_SEPARATOR = "#";

   public String name;
   public String type;
   public int generation;
   public char[] value;
   public boolean simple;

   public String getName()
   {
      return name;
   }

   public char[] getValue()
   {
      return value;
   }

   public int getGeneration()
   {
      return generation;
   }

   public void setGeneration(int generation)
   {
      this.generation = generation;
   }

   public String createTag()
   {
      return "{" + type + "-" + name + (simple ? "" : GEN_SEPARATOR + generation) + "}";
   }

   /**
    * Reads a tag made by createTag(), given without its closing brace.
    */
   public void parseTag(String tag)
   {
      int typeEnd = tag.indexOf('-');
      type = tag.substring(1, typeEnd);
      name = tag.substring(typeEnd + 1);
      int genStart = name.lastIndexOf(GEN_SEPARATOR);
      simple = genStart == -1;
      if (!simple) {
         generation = Integer.parseInt(name.substring(genStart + 1));
         name = name.substring(0, genStart);
      }
   }
}
