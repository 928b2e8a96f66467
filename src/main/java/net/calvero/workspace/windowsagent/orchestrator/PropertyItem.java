package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;

/**
 * At most one of subbag and binary is set. An item with neither is a string item, and its value
 * may be null.
 */
public class PropertyItem {
  public String name;
  
  public String value;         // Mutually exclusive with subbag and binary
  public PropertyBag subbag;   // Mutually exclusive with value and binary
  public ByteBuffer binary;    // Mutually exclusive with value and subbag
  
  
  /**
   * Copy constructor
   * 
   * @param pi
   */
  public PropertyItem(PropertyItem pi) {
    // A null name throws NullPointerException here.
    this.name = new String(pi.name);
    this.value = pi.value;
    this.subbag = (pi.subbag == null) ? null : new PropertyBag(pi.subbag);
    this.binary = pi.binary; // The binary data is shared, not copied
  }
  
  public PropertyItem(String name, String value) {
    this.name = name;
    this.value = value;
    this.subbag = null;
    this.binary = null;
  }
  
  public PropertyItem(String name, PropertyBag subbag) {
    this.name = name;
    this.value = null;
    this.subbag = subbag;
    this.binary = null;    
  }
  
  public PropertyItem(String name, ByteBuffer binary, boolean forceCopy) {
    this.name = name;
    setBinary(binary, forceCopy);
  }

  public void setBinary(ByteBuffer data, boolean forceCopy) {
    this.value = null;
    this.subbag = null;
    
    // Heap buffers are always copied, because only direct buffers are kept. The bytes from
    // position to limit are copied. Example: source position 4 and limit 10 copies 6 bytes. The
    // flip then leaves the source at position 4, limit 10, ready to read the same bytes again.
    if (forceCopy || !data.isDirect()) { // Copy into a new direct buffer
      this.binary = ByteBuffer.allocateDirect(data.remaining());
      this.binary.put(data);
      this.binary.flip();
      data.flip();
    } else {
      // The buffer is shared, so later writes by the caller show through this item.
      this.binary = data;      
    }
  }
  
  public boolean isValue() {
    return (subbag == null && binary == null);
  }
  
  public boolean isBag() {
    return (subbag != null);
  }
  
  public boolean isBinary() {
    return (binary != null);
  }
}
