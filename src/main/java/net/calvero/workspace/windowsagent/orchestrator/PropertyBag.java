package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Ordered list of named items. Duplicate names are allowed, lookups ignore case, and the first
 * match wins.
 */
public class PropertyBag {

  /**
   * This is the live backing list. Insertion order is kept and is the order that find and the list
   * getters see.
   */
  public ArrayList<PropertyItem> elements;

  /**
   * An empty bag
   */
  public PropertyBag() {
    elements = new ArrayList<PropertyItem>();
  }
  
  public PropertyBag(int initialCapacity) {
    elements = new ArrayList<PropertyItem>(initialCapacity);
  }
  
  /**
   * Copy constructor
   * 
   * @param pb
   */
  public PropertyBag(PropertyBag pb) {
    // Each item is copied, so sub-bags are copied recursively. Binary buffers stay shared with the
    // source (see the PropertyItem copy constructor).
    elements = new ArrayList<PropertyItem>(pb.size());
    for (PropertyItem item : pb.elements) {
      elements.add(new PropertyItem(item));
    }
  }
  
  /**
   * Create from a java Map
   * 
   * @param map
   */
  @SuppressWarnings("unchecked")
  public PropertyBag(Map<String,?> map) {
    // A null map gives an empty bag rather than an exception.
    if (map != null) {
      elements = new ArrayList<PropertyItem>(map.size());
      loadMap(map);
    } else {
      elements = new ArrayList<PropertyItem>();
    }
  }
  
  public void add(String name, String value) {
    elements.add(new PropertyItem(name, value));
  }
  
  public void addBag(String name, PropertyBag value) {
    elements.add(new PropertyItem(name, value));
  }
  
  public void addBinary(String name, ByteBuffer value, boolean forceCopy) {
    elements.add(new PropertyItem(name, value, forceCopy));
  }
  
  public void addBinary(String name, ByteBuffer value) {
    addBinary(name, value, false);
  }
  
  public void addBinary(String name, byte[] value) {
    addBinary(name, ByteBuffer.wrap(value), false); // No copy
  }
  
  /**
   * The buffer is copied into a new direct buffer before free releases the native response. The
   * bag then keeps its own bytes after the handle is gone, so this order must stay.
   */
  public void addBinaryFromC(String name, ByteBuffer value, long responseHandle) {
    addBinary(name, value, true);
    binaryResp resp = new binaryResp();
    resp.setBinary(responseHandle, value);    
    resp.free();
  }
  
  /**
   * Numbers and booleans are stored as strings. The typed getters parse them back.
   */
  public void addBool(String name, boolean value) {
    add(name, Boolean.toString(value));
  }
  
  public void addInt(String name, int value) {
    add(name, Integer.toString(value));
  }
  
  public void addLong(String name, long value) {
    add(name, Long.toString(value));
  }
  
  public void clear() {
    elements.clear();
  }
  
  public boolean contains(String key) {
    return find(key) != null;
  }
  
  /**
   * Find a specific element 
   * 
   * @param key
   * @return null if not found
   */
  public PropertyItem find(String key) {
    // The first match wins, compared without case. A null key matches nothing.
    for (PropertyItem item : elements) {
      if (item.name.equalsIgnoreCase(key)) {
        return item;
      }
    }
    
    return null;
  }
  
  /**
   * ErrorCode -1 gives the text, or "Unspecified error" if there is none. ErrorCode 5 with text
   * "Bad" gives "Bad - ErrorCode = 5". ErrorCode 0 with no text gives "" for MsgOk and
   * "Unspecified error" for MsgError.
   */
  public String formatError(int sendmsgResult) {
    String msg = "";
    switch  (sendmsgResult)  {
    case MessageHandler.MsgOk:
    case MessageHandler.MsgError:
      {
        // A non-numeric ErrorCode throws NumberFormatException here.
        int errcode = getInt("ErrorCode", 0);
        msg = get("ErrorText", "");
        if (errcode == -1) {
          if (msg.length() == 0) msg = "Unspecified error";
        } else if (errcode != 0) {
          if (msg.length() != 0) msg += " - ";
          msg += "ErrorCode = ";
          msg += errcode;
        } else if ((msg.length() == 0) && (sendmsgResult != MessageHandler.MsgOk)) {
          msg = "Unspecified error";
        }
      }
      break;
    case MessageHandler.MsgRoutingFailed: msg = "MsgRoutingFailed"; break;
    case MessageHandler.MsgNoQueueHandler: msg = "MsgNoQueueHandler"; break;
    case MessageHandler.MsgNotAuthorized: msg = "MsgNotAuthorized"; break;
    case MessageHandler.MsgTimeout: msg = "MsgTimeout"; break;
    case MessageHandler.MsgCancelled: msg = "MsgCancelled"; break;
    case MessageHandler.MsgShuttingDown: msg = "MsgShuttingDown"; break;
    case MessageHandler.MsgQueuePaused: msg = "MsgQueuePaused"; break;
    case MessageHandler.MsgSizeTooBig: msg = "MsgSizeTooBig"; break;
    default:                msg = "Unknown SendMsgResult = " + sendmsgResult; break;
    }
    return msg;
  }
  
  /**
   * Get a specific value
   * 
   * @param key
   * @param defval Default value if not found
   * @return
   */
  public String get(String key, String defval) {
    PropertyItem item = find(key);
    // Only the first item with this name is checked. If that item is a bag or binary, defval is
    // returned even when a later string item has the same name.
    if ((item != null) && item.isValue()) return item.value;
    
    return defval;
  }
  
  /**
   * Get all values with a specific key
   * 
   * @param key
   * @return
   */
  public List<String> getAll(String key) {
    List<String> results = new ArrayList<String>();

    for (PropertyItem item : elements) {
      // Items with a null value are included. getValues skips them.
      if (item.isValue() && item.name.equalsIgnoreCase(key)) {
        results.add(item.value);
      }
    }
    
    return results;
  }
  
  /**
   * Get a PropertyBag under a specified name
   * @param key
   * @return Null if not found
   */
  public PropertyBag getBag(String key) {
    PropertyItem item = find(key);
    if ((item != null) && item.isBag()) return item.subbag;
    
    return null;
  }
  
  /**
   * Get a binary value
   * @param key
   * @return Null if not found
   */
  public ByteBuffer getBinary(String key) {
    PropertyItem item = find(key);
    if ((item != null) && item.isBinary()) return item.binary;
    
    return null;
  }
  
  public byte[] getBinaryByteArray(String key) {
    PropertyItem item = find(key);
    if ((item != null) && item.isBinary()) {
      // clear() resets the position to 0 and the limit to the capacity. The whole capacity is
      // copied, not just up to the old limit, and the stored buffer is left with its position at
      // the end.
      item.binary.clear();
      byte[] ret = new byte[item.binary.capacity()];
      item.binary.get(ret, 0, ret.length);
      return ret;
    }
    
    return null;    
  }
  
  /**
   * Get a list of PropertyBags with a specified key
   * 
   * @param key
   * @return
   */
  public List<PropertyBag> getBags(String key) {
    List<PropertyBag> results = new ArrayList<PropertyBag>();

    for (PropertyItem item : elements) {
      // Returns every sub-bag with this name, in order, matched without case.
      if ((item.subbag != null) && item.name.equalsIgnoreCase(key)) {
        results.add(item.subbag);
      }
    }
    
    return results;
  }
  
  /**
   * Get a boolean type
   * @param key
   * @param defval Default value 
   * @return
   */
  public boolean getBool(String key, boolean defval) {
    String result = get(key, null);
    // Only "true" (any case) gives true. Any other stored text gives false, not defval.
    if (result != null) return Boolean.parseBoolean(result);
    
    return defval;
  }
  
  /**
   * Returns the live list. Changes through it change the bag.
   */
  public List<PropertyItem> getElements() {
    return elements;
  }
  
  /**
   * Returns ErrorCode or 0 if zero, or -1 if ErrorCode not found but 
   * an ErrorText is found
   * 
   * @return
   */
  public int getError() {
    // An ErrorText with no ErrorCode, or with ErrorCode 0, gives -1.
    int result =getInt("ErrorCode", 0);
    if ((result == 0) && contains("ErrorText")) result = -1;
    
    return result;
  }
  
  public String getErrorText() {
    return get("ErrorText", null);
  }
  
  /**
   * Get an integer type
   * @param key
   * @param defval Default value
   * @return
   */
  public int getInt(String key, int defval) {
    String result = get(key, null);
    // Throws NumberFormatException for text that is not a decimal int, including "" and values
    // outside the int range.
    if (result != null) return Integer.parseInt(result);
    
    return defval;
  }

  /**
   * Get a long type
   * @param key
   * @param defval Default value
   * @return
   */
  public long getLong(String key, long defval) {
    String result = get(key, null);
    if (result != null) return Long.parseLong(result);
    return defval;
  }
  
  public PropertyItem getPropertyItem(int idx) {
    PropertyItem result = null;
    
    // Only the upper bound is checked. A negative idx still throws IndexOutOfBoundsException.
    if (idx < size()) {
      result = elements.get(idx);
    }
    return result;
  }
  
  /**
   * Get values with a specified key  
   *  
   * @param key
   * @return
   */
  public List<String> getValues(String key) {
    List<String> results = new ArrayList<String>();

    for (PropertyItem item : elements) {
      if ((item.value != null) && item.name.equalsIgnoreCase(key)) {
        results.add(item.value);
      }
    }
    
    return results;
  }
  
  /**
   * Check if an certain key is a PropertyBag  
   * 
   * @param key
   * @return 
   */
  public boolean isBag(String key) {
    PropertyItem item = find(key);
    return ((item != null) && item.isBag());
  }
  
  /**
   * Check if an certain key is a binary value 
   * 
   * @param key
   * @return 
   */
  public boolean isBinary(String key) {
    PropertyItem item = find(key);
    return ((item != null) && item.isBinary());
  }
  
  /**
   * Check if an certain key is a string value  
   * 
   * @param key
   * @return 
   */
  public boolean isString(String key) {
    PropertyItem item = find(key);
    return ((item != null) && item.isValue());
  }
  
  /**
   * Remove the first element, or all elements, with a specified key
   * @param key
   */
  public void remove(String key, boolean allInstances) {
    // Removing through the iterator keeps the traversal valid while items are deleted.
    Iterator<PropertyItem> iterator = elements.iterator();
    while (iterator.hasNext()) {
      if (iterator.next().name.equalsIgnoreCase(key)) {
        iterator.remove();
        if (!allInstances) {
          break;
        }
      }
    }
  }

  /**
   * Replace first element of name with a string value 
   * 
   * @param key
   * @param value
   */
  public void set(String key, String value){
    // Only the first match is replaced. It becomes a string item, and later duplicates are left
    // untouched.
    PropertyItem item = find(key);
    if (item == null) {
      add(key, value);
    } else {
      item.value = value;
      item.subbag = null;
      item.binary = null;
    }
  }
  
  /**
   * Replace first element of name with a new PropertyBag 
   * @param key
   * @param value
   */
  public void setBag(String key, PropertyBag value){
    PropertyItem item = find(key);
    if (item == null) {
      addBag(key, value);
    } else {
      item.value = null;
      item.subbag = value;
      item.binary = null;
    }
  }
  
  /**
   * Replace first element of name with a binary value
   * 
   * @param key
   * @param value
   * @param forceCopy Always copy the buffer
   */
  public void setBinary(String key, ByteBuffer value, boolean forceCopy){
    PropertyItem item = find(key);
    if (item == null) {
      addBinary(key, value, forceCopy);
    } else {
      item.setBinary(value, forceCopy);
    }
  }
  
  public void setBinary(String key, ByteBuffer value){
    setBinary(key, value, false);
  }
  
  public void setBinary(String key, byte[] value){
    setBinary(key, ByteBuffer.wrap(value), false); // No copy
  }


  /**
   * Replace first element of name with a boolean type 
   * @param key
   * @param value
   */
  public void setBool(String key, boolean value) {
    set(key, Boolean.toString(value));
  }
  
  /**
   * Set an ErrorText value and clear the contents 
   * 
   * @param text
   */
  public void setError(String text) {
    // Every other entry is dropped, so the bag then holds only the error.
    clear();
    set("ErrorText", text);
  }
  
  public void setError(int errorCode, String text) {
    clear();
    setInt("ErrorCode", errorCode);
    set("ErrorText", text);    
  }
  
  public void addNTError(String text) {
    // This appends rather than replaces, so repeated calls collect several entries.
    add("__NTError", text);
  }
  
  public void addWarning(String text) {
    add("__Warn", text);
  }
  
  /**
   * Replace first element of name with an integer type
   * @param key
   * @param value
   */
  public void setInt(String key, int value) {
    set(key, Integer.toString(value));
  }  
  
  /**
   * Replace first element of name with a long type
   * @param key
   * @param value
   */
  public void setLong(String key, long value) {
    set(key, Long.toString(value));
  }  
  
  public int size() {
    return elements.size();
  }

  /**
   * Compare two property bags.
   * 
   * @param pb
   * @return true if equivalent
   */
  public boolean limitedCompare(PropertyBag pb) {
    // Order does not matter. Each of my items is checked against the other bag's first item of the
    // same name, matched without case. Binary items are matched by name only, because both hold a
    // null value and the bytes are never compared.
    if (pb == null) return false;
    if (pb.size() != size()) return false;
    
    for (PropertyItem mine : elements) {
      String name = mine.name;
      if (mine.subbag == null) {
        PropertyItem theirs = pb.find(name);
        if (theirs == null) return false; // Not present
        if (theirs.subbag != null) return false; // Is a bag
        
        if ((mine.value == null) != (theirs.value == null)) return false;
        if ((mine.value != null) && !mine.value.equals(theirs.value)) return false;

      } else {
        PropertyBag theirs = pb.getBag(name);
        if (theirs == null) return false; // Not present
        // Sub-bags are compared recursively with the same rules.
        if (!mine.subbag.limitedCompare(theirs)) return false;
      }
    }
    
    return true;
  }
  
  /**
   * Load from a Map
   * 
   * @param map
   */
  @SuppressWarnings("unchecked")
  public void loadMap(Map<String,?> map) {
    if (map != null) {
      for (Map.Entry<String,?> entry : map.entrySet()) {
        String name = entry.getKey();
        Object value = entry.getValue();
        // Entries of any other value type, such as Integer, are skipped silently. Heap ByteBuffers
        // are copied into direct ones.
        if (value instanceof String) {
          add(name, (String)value);
        } else if (value instanceof Map) {
          addBag(name, new PropertyBag((Map<String, ?>) value));
        } else if (value instanceof ByteBuffer) {
          addBinary(name, (ByteBuffer)value);          
        }
      }
    }
  }  

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();    
    appendTo(sb);
    return sb.toString();
  }

  private void appendTo(StringBuilder sb) {
    boolean first = true;
    sb.append("{ ");
    for (PropertyItem item : elements) {
      if (!first) sb.append(", "); 
      first = false;
      
      // A null item prints as "(null)" instead of throwing.
      if (item == null) {
        sb.append("(null)");
        continue;
      }
      if (item.isValue()) {
        sb.append(item.name).append('=').append(item.value);
      } else if (item.isBag()) {
        sb.append(item.name).append('=');
        item.subbag.appendTo(sb);
      } else if (item.isBinary()) {
        // PropertyItem has no toString of its own, so this prints the object identity, not the
        // bytes.
        sb.append(item.name).append('=').append(item.toString());
      }
    }
    sb.append(" }");
  }
  
  public Map<String,Object> toMap() {
    Map<String,Object> result = new HashMap<String,Object>();
    for (PropertyItem item : elements) {
      // The first occurrence wins. containsKey is case-sensitive, so "Key" and "KEY" both get
      // entries, unlike find.
      if (result.containsKey(item.name)) continue; // skip duplicate keys

      if (item.isValue()) {
        result.put(item.name, item.value);
      } else if (item.isBag()) {
        result.put(item.name, item.subbag.toMap());
      } else if (item.isBinary()) {
        result.put(item.name, item.binary);        
      }
    }
    
    return result;
  }
  
  public Map<String,String> toStringMap(boolean recurse) {
    Map<String,String> result = new HashMap<String,String>();
    for (PropertyItem item : elements) {
      if (result.containsKey(item.name)) continue; // skip duplicate keys

      if (item.isValue()) {
        result.put(item.name, item.value);
      } else if (recurse && item.isBag()) {
        // Sub-bags are flattened to their toString text. Binary items are always left out.
        result.put(item.name, item.subbag.toString());
      }
    }    
    return result;
  }}
