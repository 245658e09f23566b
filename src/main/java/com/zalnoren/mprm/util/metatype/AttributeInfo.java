/*
 * Describes one configuration attribute, either from its own fields or by forwarding each getter
 * to a wrapped AttributeDefinition, and checks candidate values against option lists,
 * minValue/maxValue properties and per-key syntaxes. Arrays of values are checked one element at a
 * time, except under syntax 12, where the array is read as alternating key/value pairs and each
 * key's type comes from the syntaxes field. Two binary layouts are written and read through
 * PDataStream: the MPRM layout, with zero placeholder ints and UTF strings, and a versioned layout
 * whose extra sections depend on how the version compares with MetaTypeProviderInfo.VERSION and
 * VERSION3. Arrays and dictionaries are written as a count, or -1 for null, followed by their
 * entries.
 */
package com.zalnoren.mprm.util.metatype;

import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.io.PDataStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.Util;
import org.osgi.service.metatype.AttributeDefinition;

/** 
 * Supports AttributeInfo (PSMP1) functionality.
 * Also implements {@link AttributeDefinitionEx}, either holding its own data
 * or delegating to a wrapped {@link AttributeDefinition}.
 */
public class AttributeInfo implements AttributeDefinitionEx, Serializable {

  protected String  id;
  protected String  name;
  protected String  description;
  /**
   * Starts at -1, the same value as SYNTAX_UNKNOWN, until a constructor or a read sets it.
   */
  protected int     cardinality = -1;
  protected int     syntax      = SYNTAX_UNKNOWN;
  /**
   * Under syntax 12, defaults holds alternating key/value entries, and key i sits at index 2*i.
   */
  protected String[] labels,
                     values,
                     defaults;
  /**
   * One entry per key pair in defaults, used only when syntax is 12; getType(String) looks up
   * index i for the key at defaults[2*i].
   */
  protected int[]    syntaxes;
  /**
   * The keys "minValue" and "maxValue" give the bounds that correct() checks for counting
   * syntaxes.
   */
  protected ExternalizableDictionary properties;
  protected Dictionary modifiers;
  /**
   * When non-null, every public getter and validate method forwards here, and the own fields keep
   * their defaults.
   */
  protected AttributeDefinition wrapped;

  /** Marks an unknown syntax. */
  protected static final int    SYNTAX_UNKNOWN = -1;

  /** needed for own externalization */
  public AttributeInfo() {}

  /**
   * Name and description become "", syntax and cardinality become SYNTAX_UNKNOWN, and only the
   * defaults are kept.
   */
  public AttributeInfo(String id, String[] defaults) {
    this("", id, "", SYNTAX_UNKNOWN, SYNTAX_UNKNOWN, null, null, defaults, null);
  }

  public AttributeInfo(AttributeDefinition attribute) {
    wrapped = attribute;
  }

  public AttributeInfo(String attrName,
                       String attrId,
                       String attrDescription,
                       int attrSyntax,
                       int attrCardinality,
                       String[] attrValues,
                       String[] attrLabels,
                       String[] attrDefaults,
                       Properties source) {
    this(attrName, attrId, attrDescription, attrSyntax, attrCardinality,
         attrValues, attrLabels, attrDefaults, null, null, null);
    // Properties.keys() lists only entries held directly in the table, so entries reachable only
    // through a Properties defaults table are not copied.
    if (source != null) {
      properties = new ExternalizableDictionary();
      for (Enumeration e = source.keys(); e.hasMoreElements();) {
        Object key = e.nextElement();
        properties.put(key, source.get(key));
      }
    }
  }

  public AttributeInfo(String attrName,
                       String attrId,
                       String attrDescription,
                       int attrSyntax,
                       int attrCardinality,
                       String[] attrValues,
                       String[] attrLabels,
                       String[] attrDefaults,
                       int[] attrSyntaxes,
                       Dictionary attrModifiers,
                       ExternalizableDictionary attrProperties) {
    name        = attrName;
    id          = attrId;
    description = attrDescription;
    cardinality = attrCardinality;
    syntax      = attrSyntax;
    values      = attrValues;
    labels      = attrLabels;
    defaults    = attrDefaults;
    syntaxes    = attrSyntaxes;
    properties  = attrProperties;
    modifiers   = attrModifiers;
  }

  /**
   * Used by readADArray to build each element straight from the stream.
   */
  protected AttributeInfo(InputStream in, int version) throws IOException {
    readObject(in, version);
  }

  public String getName() {
    return wrapped != null ? wrapped.getName() : name;
  }

  public String getID() {
    return wrapped != null ? wrapped.getID() : id;
  }

  public String getDescription() {
    return wrapped != null ? wrapped.getDescription() : description;
  }

  public int getCardinality() {
    return wrapped != null ? wrapped.getCardinality() : cardinality;
  }

  public int getType() {
    return wrapped != null ? wrapped.getType() : syntax;
  }

  /**
   * Example: with defaults {"a","1","b","2"} and key "b", the loop matches at i=1 and returns
   * syntaxes[1]; any other syntax, or an unmatched key, yields SYNTAX_UNKNOWN.
   */
  public int getType(String key) {
    // getType() already follows the wrapped definition when there is one, so the keyed lookup runs
    // only for syntax 12.
    if (getType() == 12) {
      if (wrapped == null) {
        if (syntaxes != null && defaults != null) {
          for (int i = 0; i < defaults.length / 2; i++) {
            if (key.equals(defaults[i * 2]))
              return syntaxes[i];
          }
        }
      }
      else if (wrapped instanceof AttributeDefinitionEx)
        return ((AttributeDefinitionEx) wrapped).getType(key);
    }
    return SYNTAX_UNKNOWN;
  }

  public String[] getOptionValues() {
    return wrapped != null ? wrapped.getOptionValues() : values;
  }

  public String[] getOptionLabels() {
    return wrapped != null ? wrapped.getOptionLabels() : labels;
  }

  public String[] getDefaultValue() {
    return wrapped != null ? wrapped.getDefaultValue() : defaults;
  }

  public Dictionary getProperties() {
    if (wrapped == null)
      return properties;
    else if (wrapped instanceof AttributeDefinitionEx)
      return ((AttributeDefinitionEx) wrapped).getProperties();
    else
      return null;
  } //getProperties()

  /**
   * Returns null when there are no options and no bounds, "" when the value passes, and otherwise
   * a message.
   */
  public String validate(String value) {
    if (wrapped != null)
      return wrapped.validate(value);
    else
      return validate(values, value, syntax);
  }

  public String[] validate(String[] value) {
    if (wrapped == null) {
      String[] validity = null;
      // Under syntax 12 the result lists only failing pairs, as key then message, and stays null
      // if every pair passes.
      if (syntax == 12) {
        if (value.length % 2 == 1)
          throw new IllegalArgumentException("Length of array is not even.");
        Vector tempValidity = null;
        for (int i = 0; i < value.length;) {
          String key = value[i++],
                 val = value[i++];
          // Keys with no known syntax are not checked at all.
          int    sx = getType(key);
          String err = null;
          if (sx != SYNTAX_UNKNOWN)
            err = validate(null, val, sx);
          if (err != null && err.length() > 0) {
            if (tempValidity == null) {
              // At this point i is already past the current pair, so the remaining length plus 2
              // fits the key and message of this pair and of every later one.
              tempValidity = new Vector(value.length - i + 2);
            }
            tempValidity.addElement(key);
            tempValidity.addElement(err);
          }
        }
        if (tempValidity != null) {
          validity = new String[tempValidity.size()];
          tempValidity.copyInto(validity);
        }
      }
      else {
        if (cardinality == 0)
          throw new IllegalArgumentException("Not applicable for this attribute.");
        for (int i = 0; i < value.length; i++) {
          // Only a null result, meaning there were no options or bounds to check, leads to the
          // parse check through Util.makeObject; a "" result skips it.
          String valid = validate(value[i]);
          if (valid == null) //no other problem so far
            try {
              Util.makeObject(value[i], syntax);
            }
            catch (IllegalArgumentException ia_exc) {
              valid = ia_exc.getMessage();
            }
          if (valid != null && valid.length() > 0) {
            // The result has the same length as the input, with results at the failing positions;
            // it is created only on the first failure ("" means the value passed).
            if (validity == null)
              validity = new String[value.length];
            validity[i] = valid;
          }
        }
      }
      return validity;
    }
    else {
      if (wrapped instanceof AttributeDefinitionEx)
        return ((AttributeDefinitionEx) wrapped).validate(value);
      else
        return null;
    }
  }

  /**
   * With an option list, the value must equal one of its entries; without one, bounds are checked
   * only when minValue or maxValue is set.
   */
  private String validate(String[] values, String value, int syntax) {
    if (values == null) {
      return hasInterval() ? correct(value, syntax) : null;
    }
    return matches(value, values) ? "" : "No such option: " + (value == null ? "" : value);
  } //validate() 

  public String[] getModifierKeys() {
    if (wrapped == null) {
      if (modifiers != null) {
        int i = modifiers.size();
        if (i > 0) {
          String[] keys = new String[i];
          i = 0;
          for (Enumeration e = modifiers.keys(); e.hasMoreElements();)
            keys[i++] = e.nextElement().toString();
          return keys;
        }
      }
    }
    else if (wrapped instanceof AttributeDefinitionEx)
      return ((AttributeDefinitionEx) wrapped).getModifierKeys();
    return null;
  } //getModifierKeys()

  public String getModifier(String key) {
    if (wrapped == null) {
      if (modifiers != null) {
        Object obj = modifiers.get(key);
        return obj == null ? null : obj.toString();
      }
    }
    else if (wrapped instanceof AttributeDefinitionEx)
      return ((AttributeDefinitionEx) wrapped).getModifier(key);
    return null;
  } //getModifier()

  /**
   * For a wrapped AttributeDefinitionEx the dictionary is rebuilt from its modifier keys; a key
   * whose lookup throws is skipped, and Hashtable also throws on a null value, which is caught in
   * the same way.
   */
  protected Dictionary getModifiers() {
    if (wrapped == null)
      return modifiers;
    else if (wrapped instanceof AttributeDefinitionEx) {
      AttributeDefinitionEx w = (AttributeDefinitionEx) wrapped;
      String[] keys = w.getModifierKeys();
      if (keys != null && keys.length > 0) {
        Dictionary modifiers = new Hashtable(keys.length, 1f);
        for (int i = 0; i < keys.length; i++) {
          try {
            modifiers.put(keys[i], w.getModifier(keys[i]));
          } catch (Exception exc) {}
        }
        return modifiers;
      }
    }
    return null;
  }

  //PSMP1 externalization - begin 
  public void writeObject(DataOutputStream dataOut) throws IOException {
    // The MPRM layout is written from this object's getters, so a wrapped definition is written
    // with its data.
    writeObjectMPRM(dataOut, this);
  }

  /**
   * Each zero int written here is read back and dropped by readObjectMPRM, so both methods must
   * keep the same field order; null strings are written as "", so they read back as empty strings.
   */
  private static void writeObjectMPRM(OutputStream out, AttributeDefinition attr) throws IOException {
    //00-3B field
    PDataStream.writeInt(0, out);
    //name    
    writeUTF(out, attr.getName());
    //id    
    writeUTF(out, attr.getID());
    //desc
    writeUTF(out, attr.getDescription());
    //cardinality   
    PDataStream.writeInt(attr.getCardinality(), out);
    //syntax      
    PDataStream.writeInt(attr.getType(), out);
    //00-3B field
    PDataStream.writeInt(0, out);
    //values      
    writeUTFArray(attr.getOptionValues(), out);
    //00-3B field 
    PDataStream.writeInt(0, out);
    //labels      
    writeUTFArray(attr.getOptionLabels(), out);
    //00-3B field
    PDataStream.writeInt(0, out);
    //defaults    
    writeUTFArray(attr.getDefaultValue(), out);
    //00-3B field 
    PDataStream.writeInt(0, out);
    //properties  
    Dictionary properties = null;
    if (attr instanceof AttributeDefinitionEx)
      properties = ((AttributeDefinitionEx) attr).getProperties();
    // Properties go out as a count and UTF key/value pairs, or -1 when null or empty.
    writeDictionary(properties, out);
  }

  public void readObject(DataInputStream dataIn) throws IOException {
    readObjectMPRM(dataIn);
  }

  /**
   * Reads fields in exactly the order writeObjectMPRM writes them; modifiers and syntaxes are not
   * part of this layout and keep their previous values.
   */
  private void readObjectMPRM(InputStream in) throws IOException {
    //00-3B field  
    PDataStream.readInt(in);
    //name      
    name = PDataStream.readUTF(in);
    //id        
    id = PDataStream.readUTF(in);
    //desc      
    description = PDataStream.readUTF(in);
    //cardinality 
    cardinality = PDataStream.readInt(in);
    //syntax 
    syntax = PDataStream.readInt(in);
    //00-3B field
    PDataStream.readInt(in);
    //values    
    values = readUTFArray(in);
    //00-3B field 
    PDataStream.readInt(in);
    //labels    
    labels = readUTFArray(in);
    //00-3B field 
    PDataStream.readInt(in);
    //defaults  
    defaults = readUTFArray(in);
    //00-3B field
    PDataStream.readInt(in);
    //properties  
    properties = readExternDict(in, MetaTypeProviderInfo.MPRM_VERSION);
  }

  /**
   * Reads the versioned layout at OLD_VERSION, using PDataStream strings rather than the MPRM UTF
   * layout.
   */
  public void readObject1(InputStream in) throws IOException {
    readObject(in, MetaTypeProviderInfo.OLD_VERSION);
  }
  //PSMP1 externalization - end  

  //OSGi MR externalization - begin  

  protected static void writeObject(OutputStream out, AttributeDefinition attribute, int version)
  throws IOException {
    if (version == MetaTypeProviderInfo.MPRM_VERSION) {
      // The MPRM branch writes this layout from the attribute's getters, so any
      // AttributeDefinition can be written this way.
      writeObjectMPRM(new DataOutputStream(out), attribute);
    }
    else {
      //name    
      PDataStream.writeString(attribute.getName(), out);
      //id    
      PDataStream.writeString(attribute.getID(), out);
      //desc
      PDataStream.writeString(attribute.getDescription(), out);
      //cardinality   
      PDataStream.writeInt(attribute.getCardinality(), out);
      //syntax      
      int syntax = attribute.getType();
      // Version -3 and lower carry syntax codes 12 and 100 swapped, as readObject expects.
      PDataStream.writeInt(version <= MetaTypeProviderInfo.VERSION3 && (syntax == 12 || syntax == 100) ? 112 - syntax : syntax, out);
      //values      
      writeStringArray(attribute.getOptionValues(), out);
      //labels      
      writeStringArray(attribute.getOptionLabels(), out);
      //defaults    
      String[] defaults = attribute.getDefaultValue();
      writeStringArray(defaults, out);
      // At or below VERSION, the layout adds an externalized properties dictionary, then the
      // per-key syntaxes when the syntax is 12, then the modifiers; readObject reads them in the
      // same order.
      if (version <= MetaTypeProviderInfo.VERSION) {
        ExternalizableDictionary xtrn = null;
        Dictionary modifiers = null;
        if (attribute instanceof AttributeDefinitionEx) {
          AttributeDefinitionEx ex = (AttributeDefinitionEx) attribute;
          //properties  
          Dictionary d = ex.getProperties();
          if (d != null) {
            xtrn = new ExternalizableDictionary(d.size(), 1f);
            xtrn.copyFrom(d);
          }
          //modifiers
          String[] keys = ex.getModifierKeys();
          if (keys != null && keys.length > 0) {
            modifiers = new Hashtable(keys.length, 1f);
            for (int i = 0; i < keys.length; i++) {
              modifiers.put(keys[i], ex.getModifier(keys[i]));
            }
          }
        }
        writeExternDict(xtrn, out);
        //(syntaxes)component syntax information
        if (syntax == 12) {
          int[] syntaxes = null;
          // Without defaults, or for a plain AttributeDefinition, -1 is written in place of the
          // syntaxes.
          if (defaults != null && attribute instanceof AttributeDefinitionEx) {
            AttributeDefinitionEx ex = (AttributeDefinitionEx) attribute;
            // One syntax per key/value pair, found by looking up the key at each even index of
            // defaults.
            syntaxes = new int[defaults.length / 2];
            for (int i = 0; i < syntaxes.length; i++)
              syntaxes[i] = ex.getType(defaults[i * 2]);
          }
          writeInts(syntaxes, out);
        }
        writeDictionary(modifiers, out);
      }
      else {
        // Above VERSION only a plain properties dictionary follows, which readExternDict reads as
        // size UTF pairs for such versions.
        Dictionary properties = null;
        if (attribute instanceof AttributeDefinitionEx)
          properties = ((AttributeDefinitionEx) attribute).getProperties();
        writeDictionary(properties, out);
      }
    }
  } //writeObject()

  /**
   * A null array and an empty array are both written as -1, so readADArray returns null for
   * either.
   */
  public static void writeADArray(OutputStream out, AttributeDefinition[] array, int version)
  throws IOException {
    if (array != null && array.length != 0) {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++)
        writeObject(out, array[i], version);
    }
    else
      PDataStream.writeInt(-1, out);
  } //writeADArray()

  protected void readObject(InputStream in, int version) throws IOException {
    if (version == MetaTypeProviderInfo.MPRM_VERSION) {
      readObjectMPRM(in);
    }
    else {
      //name      
      name = PDataStream.readString(in);
      //id        
      id = PDataStream.readString(in);
      //desc      
      description = PDataStream.readString(in);
      //cardinality 
      cardinality = PDataStream.readInt(in);
      //syntax 
      syntax = PDataStream.readInt(in);
      // Undoes the 12/100 swap that writeObject applies for these versions.
      if (version <= MetaTypeProviderInfo.VERSION3) {
        if (syntax == 100)
          syntax = 12;
        else if (syntax == 12)
          syntax = 100;
      }
      //values    
      values = readStringArray(in);
      //labels    
      labels = readStringArray(in);
      //defaults  
      defaults = readStringArray(in);
      //properties  
      properties = readExternDict(in, version);
      // Syntaxes and modifiers are present only at or below VERSION, which writeObject's matching
      // branch guarantees.
      if (version <= MetaTypeProviderInfo.VERSION) {
        //component types 
        if (syntax == 12) {
          syntaxes = readInts(in);
        }
        //modifiers
        modifiers = readDictionary(in);
      }
    }
  } //readObject() 

  public static AttributeInfo[] readADArray(InputStream in, int version) throws IOException {
    AttributeInfo[] array = null;
    // A count of zero or less, including the -1 written for null or empty arrays, yields null.
    int length = PDataStream.readInt(in);
    if (length > 0) {
      Vector items = new Vector();
      for (int i = 0; i < length; i++) {
        items.addElement(new AttributeInfo(in, version));
      }
      array = new AttributeInfo[items.size()];
      items.copyInto(array);
    }
    return array;
  } //readADArray()

  protected static Dictionary readDictionary(InputStream in) throws IOException {
    // The -1 that writeDictionary writes for a null or empty dictionary reads back as null.
    int    length  = PDataStream.readInt(in);
    Dictionary props = null;
    if (length > 0) {
      props = new Hashtable();
      for (int i = 0; i < length; i++)
        props.put(PDataStream.readUTF(in), PDataStream.readUTF(in));
    }
    return props;
  }

  protected static void writeDictionary(Dictionary props, OutputStream out) throws IOException {
    // Keys are cast to String and values written through toString(), so keys of any other type
    // make this method throw.
    if (props == null || props.isEmpty()) {
      PDataStream.writeInt(-1, out);
    }
    else {
      int size = props.size();
      PDataStream.writeInt(size, out);
      if (size > 0)
        for (Enumeration k = props.keys(); size-- > 0;) {
          String key = (String) k.nextElement();
          PDataStream.writeUTF(key,                out);
          PDataStream.writeUTF(props.get(key).toString(), out);
        }
    }
  } //writeDictionary()

  protected static void writeExternDict(ExternalizableDictionary props, OutputStream out)
  throws IOException {
    if (props == null || props.isEmpty()) {
      PDataStream.writeInt(-1, out);
    }
    else {
      // The count is written ahead of the dictionary's own externalized form, and readExternDict
      // uses it only to decide whether anything follows.
      PDataStream.writeInt(props.size(), out);
      try {
        props.writeObject(out);
      } catch (Exception exc) {
        throw exc instanceof IOException ? (IOException) exc
                                         : new IOException(exc.getMessage());
      }
    }
  } //writeExternDict()

  protected static ExternalizableDictionary readExternDict(InputStream in, int version)
  throws IOException {
    int  size  = PDataStream.readInt(in);
    ExternalizableDictionary props = null;
    if (size > 0) {
      props = new ExternalizableDictionary();
      // At or below VERSION the dictionary reads its own externalized form; above it, size UTF
      // key/value pairs follow, as writeDictionary writes them.
      if (version <= MetaTypeProviderInfo.VERSION) {
        try {
          props.readObject(in);
        } catch (Exception exc) {
          throw exc instanceof IOException ? (IOException) exc
                                           : new IOException(exc.getMessage());
        }
      }
      else for (int i = 0; i < size; i++)
        props.put(PDataStream.readUTF(in), PDataStream.readUTF(in));
    }
    return props;
  } //readExternDict()

  private static void writeInts(int[] array, OutputStream out) throws IOException {
    // An empty array writes 0, which readInts returns as null.
    if (array == null)
      PDataStream.writeInt(-1, out);
    else {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++) PDataStream.writeInt(array[i], out);
    }
  }

  private static int[] readInts(InputStream in) throws IOException {
    int[] array = null;
    int length = PDataStream.readInt(in);
    if (length > 0) {
      Vector items = new Vector();
      for (int i = 0; i < length; i++) {
        items.addElement(new Integer(PDataStream.readInt(in)));
      }
      array = new int[items.size()];
      for (int i = 0; i < array.length; i++) {
        array[i] = ((Integer) items.elementAt(i)).intValue();
      }
    }
    return array;
  }

  /**
   * Reads a count followed by that many UTF key/value pairs; a count of zero or less yields null.
   */
  public static Properties readProperties1(InputStream in) throws IOException {
    int        size = PDataStream.readInt(in);
    Properties p    = null;
    if (size > 0) {
      p = new Properties();
      readDictionary0(in, p, size);
    }
    return p;
  }
  //OSGi MR externalization - end  

  private static void readDictionary0(InputStream in, Dictionary dict, int size)
  throws IOException {
    for (int i = 0; i < size; i++)
      dict.put(PDataStream.readUTF(in), PDataStream.readUTF(in));
  } //readDictionary0()

  public String toString() {
    // Wrapped attributes print only the wrapped object's own toString; otherwise every field is
    // listed, with arrays shown through append.
    StringBuffer buffer = new StringBuffer(300).append("AE {");
    if (wrapped != null)
      buffer.append("wrapped=").append(wrapped);
    else {
      buffer.append("id=").append(id).
             append(", name=").append(name).
             append(", desc=").append(description).
             append(", cardinality=").append(cardinality).
             append(", syntax=").append(syntax).
             append(", labels=");
      append(buffer, labels);
      buffer.append(", values=");
      append(buffer, values);
      buffer.append(", defaults=");
      append(buffer, defaults);
      buffer.append(", modifiers=").append(modifiers).
             append(", properties=").append(properties);
     }
    return buffer.append('}').toString();
  }

  /**
   * Null arrays print as <NULL>; otherwise elements are joined with ", " inside brackets, so an
   * empty array prints [].
   */
  private static void append(StringBuffer buffer, Object[] array) {
    if (array == null)
      buffer.append("<NULL>");
    else {
      buffer.append('[');
      if (array.length > 0) {
        for (int i = 0;;) {
          buffer.append(array[i]);
          if (++i == array.length)
            break;
          buffer.append(", ");
        }
      }
      buffer.append(']');
    }
  }

  /**
   * Replacing null with "" keeps the MPRM layout readable, since each string slot always holds a
   * UTF value.
   */
  private static void writeUTF(OutputStream out, String str) throws IOException {
    PDataStream.writeUTF(str == null ? "" : str, out);
  }

  /**
   * Uses PDataStream.writeString, unlike writeUTFArray, so arrays from this method must be read
   * with readStringArray.
   */
  protected static void writeStringArray(String[] array, OutputStream out) throws IOException {
    if (array == null)
      PDataStream.writeInt(-1, out);
    else {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++)
        PDataStream.writeString(array[i], out);
    }
  }

  private static  void writeUTFArray(String[] array, OutputStream out) throws IOException {
    if (array == null)
      PDataStream.writeInt(-1, out);
    else {
      PDataStream.writeInt(array.length, out);
      for (int i = 0; i < array.length; i++)
        PDataStream.writeUTF(array[i], out);
    }
  }

  protected static String[] readStringArray(InputStream in)
  throws IOException {
    int length = PDataStream.readInt(in);
    // -1 marks a null array; any other negative count is treated as a corrupt stream.
    if (length == -1) 
      return null;
    if (length < 0)
      throw new IOException("Invalid array length: " + length);
    Vector items = new Vector();
    for(int i = 0; i < length; i++) 
      items.addElement(PDataStream.readString(in));    
    String[] array = new String[items.size()];
    items.copyInto(array);
    return array;
  } //readStringArray()

  /**
   * Same count rules as readStringArray, but the elements are read as UTF strings, matching
   * writeUTFArray.
   */
  private static String[] readUTFArray(InputStream in) throws IOException {
    int length = PDataStream.readInt(in);
    if (length == -1)
      return null;
    if (length < 0)
      throw new IOException("Invalid array length: " + length);
    Vector items = new Vector();
    for (int i = 0; i < length; i++)
      items.addElement(PDataStream.readUTF(in));
    String[] array = new String[items.size()];
    items.copyInto(array);
    return array;
  } //readUTFArray()

  private static boolean matches(String obj, String[] array) {
    for (int i = 0; i < array.length; i++)
      if (obj.equals(array[i]))
        return true;
    return false;
  } //matches()

  

  /**
   * Non-counting syntaxes always pass; for counting ones the value must lie within minValue and
   * maxValue, both inclusive. Example: INTEGER with maxValue "10" gives a message for "12" and ""
   * for "10". Any parse or compare exception is returned as its message.
   */
  private String correct(String value, int syntax) {
    try {
      if (!isCounting(syntax))
        return "";
      Object obj = Util.makeObject(value, syntax);
      String str = getProperty("minValue");
      if (str != null) {
        Object min = Util.makeObject(str, syntax);
        if (Util.compareObjects(obj, min, syntax) < 0)
          return "Value " + obj + " is lower than its possible minimum: " + str;
      }
      // A missing maxValue means no upper bound, so the value passes once the minimum check is
      // done.
      if ((str = getProperty("maxValue")) == null)
        return "";
      Object max = Util.makeObject(str, syntax);
      return Util.compareObjects(obj, max, syntax) <= 0
            ? ""
            : "Value " + obj + " exceeds its possible maximum: " + str;
    } catch (Exception ex) {
      return ex.getMessage();
    }
  } //correct() 
  
  private String getProperty(String name) {
    if (properties != null) {
      Object obj = properties.get(name);
      return obj == null ? null : obj.toString();
    }
    return null;
  }
  
  /**
   * True when at least one bound is set, which is enough to send validation to correct().
   */
  private boolean hasInterval() {
    return properties != null &&
           (getProperty("minValue") != null || getProperty("maxValue") != null);
  }

  /**
   * Lists the syntaxes whose values can be ordered for bound checks, including the codes 9 and 10
   * as they stand.
   */
  private static boolean isCounting(int syntax) {
    return syntax == AttributeDefinition.LONG
        || syntax == AttributeDefinition.INTEGER
        || syntax == AttributeDefinition.SHORT
        || syntax == AttributeDefinition.BYTE
        || syntax == AttributeDefinition.DOUBLE
        || syntax == AttributeDefinition.FLOAT
        || syntax == 9
        || syntax == 10
        || syntax == AttributeDefinition.CHARACTER;
  }
} //class AttributeInfo
