package com.vmware.vdi.orchestratorj.keyvault;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

/**
 * Name of a vault entry, optionally qualified by a namespace and a generation index. toString
 * renders it as namespace##name#gen, for example SHARED##master#2.
 */
public class KeyName {
   private static final String
           /** keyed name namespace separator */
         NAMESPACE_SEPARATOR = "##",
         /** keyed name generation separator */
         GEN_SEPARATOR = "#";

   private final String name;
   private final KeyVault.NameSpace namespace;

   /**
    * Generation 0 is left out of the string form, so a new KeyName("k") renders as "k". After one
    * incGen it renders as "k#1".
    */
   private int gen = 0;

   /**
    * The Key Name constant class.
    * <p> This class should be used as a read only version, as it throws
    * an exception when mutating methods are called.
    *
    */
   public static class Constant extends KeyName {

      /**
       *
       * Constructs a constant keyed name without namespace.
       */
      public Constant(final String name) {
         // A constant keeps generation 0 for life, so its string form never carries an index.
         super(null, name);
      }

      /**
       *
       * Constructs a constant keyed name with namespace and generation 0.
       * @param namespace
       * @param name
       */
      public Constant(final KeyVault.NameSpace namespace, final String name) {
         super(namespace, name);
      }

      @Override
      public boolean isConstant() {
         return true;
      }

      @Override
      public int incGen() {
         throw new UnsupportedOperationException("Specifier is constant");
      }

      @Override
      public void setGen(final int gen) {
         throw new UnsupportedOperationException("Specifier is constant");
      }
   }

   /**
    * constructs a key name with the given name.
    *
    * @param name:
    *            the key name
    */
   public KeyName(final String name) {
      this(null, name);
   }

   /**
    * constructs a key name with the given name.
    * @param namespace the key namespace
    * @param name the key name
    */
   public KeyName(final KeyVault.NameSpace namespace, final String name) {
      this.namespace = namespace;
      this.name = name;
   }

   /**
    * Copies the given properties of a {@link KeyName}
    * @param name the Name specification to copy from
    */
   public KeyName(final KeyName name) {
      this.namespace = name.getNamespace();
      this.name = name.getName();
      // The copy is always mutable, even when the source is a Constant, and it carries over the
      // source's generation.
      this.gen = name.getGen();
   }

   /**
    *
    * @return
    *      if the specifier is constant, false by default; for constant
    *      specifiers the mutating methods throw exceptions.
    */
   public boolean isConstant() {
      return false;
   }

   /**
    *
    * Increases the generation index to the next value.
    * @return the new generation index
    */
   public int incGen() {
      // Pre-increment: starting from 0, the first call returns 1.
      return ++gen;
   }

   /**
    *
    * sets the generation index value
    * @param gen the new generation index
    */
   public void setGen(final int gen) {
      this.gen = gen;
   }

   /**
    * returns the generation index value
    * @return the specifier generation
    */
   public int getGen() {
      return gen;
   }

   /**
    *
    * @return the specifier name, null if none
    */
   public String getName() {
      return name;
   }

   /**
    * @return the namespace
    */
   public KeyVault.NameSpace getNamespace() {
      return namespace;
   }

   /**
    * Adds the KeyName to the Property bag under the given key
    * @param bag to extend
    * @param key to attach the key name
    * @return if the operation completed successfully
    */
   public boolean addToBag(final PropertyBag bag, final String key) {
      String value = this.toString();

      // A name with neither namespace nor name leaves the bag untouched and reports false.
      if (null != value) {
         bag.set(key, value);

         return true;
      }

      return false;
   }

   /**
    * Returns a name representation of the given specification, if both, namespace
    * and name are null, it returns null, otherwise the string representation
    * of the given values:
    * <br> - #generation_index if the generation is greater than 0, if not, none.
    * <br> - namespace##name#generation_index if namespace is not null.
    * <br> - name#generation_index if namespace is null.
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();

      if (null != namespace) {
         sb.append(namespace).append(KeyName.NAMESPACE_SEPARATOR);
      }

      if (null != name) {
         sb.append(name);

         // An index is written only after a name. Namespace SHARED with a null name and gen 3
         // gives "SHARED##". Negative generations are omitted like 0.
         if (gen > 0) {
            sb.append(GEN_SEPARATOR).append(gen);
         }
      }

      // Returns null rather than an empty string when nothing was appended; addToBag depends on
      // this.
      return sb.length() > 0 ? sb.toString() : null;
   }
}
