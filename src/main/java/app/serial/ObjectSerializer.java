/*
 * Writes and reads a tagged binary format over DataOutputStream and DataInputStream. Every value
 * starts with a one-byte type code, followed by its payload. Lists, sets and maps are written as
 * an int count, then each element tagged in turn. Arrays are written as a base type code and a
 * dimension count, then length-prefixed contents at each level. ObjectWriter and ObjectReader must
 * walk values in the same order and use the same code table, which typeCodeOf and classOfTypeCode
 * translate to and from classes; the static file helpers open a stream, handle one top-level value
 * and close it.
 */
package app.serial;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectSerializer {

  private static final byte TYPE_NULL = 0;
  private static final byte TYPE_BOOLEAN = 1;
  private static final byte TYPE_BYTE = 2;
  private static final byte TYPE_CHAR = 3;
  private static final byte TYPE_SHORT = 4;
  private static final byte TYPE_INT = 5;
  private static final byte TYPE_LONG = 6;
  private static final byte TYPE_FLOAT = 7;
  private static final byte TYPE_DOUBLE = 8;
  private static final byte TYPE_STRING = 9;
  private static final byte TYPE_ARRAY = 10;
  private static final byte TYPE_LIST = 11;
  private static final byte TYPE_SET = 12;
  private static final byte TYPE_MAP = 13;

  /**
   * Reads exactly one top-level value; any bytes after it in the file are left unread.
   */
  public static Object readObject(File input) {
    ObjectReader reader = new ObjectReader(input);
    Object result = reader.readObject();
    reader.close();
    return result;
  }

  public static void writeObject(Object obj, File output) {
    ObjectWriter writer = new ObjectWriter(output);
    writer.writeObject(obj);
    writer.close();
  }

  /**
   * Recursively turns a possibly nested array into nested ArrayLists, so int[][] {{1,2},{3}}
   * becomes [[1,2],[3]]. Primitive elements come back boxed through Array.get, and a null inner
   * array becomes a null entry because the recursive call returns null for it.
   */
  public static List arrayToList(Object array) {
    if (array == null) {
      return null;
    }
    Class elementType = array.getClass().getComponentType();
    int length = Array.getLength(array);
    if (elementType.isArray()) {
      List result = new ArrayList(length);
      for (int i = 0; i < length; i++) {
        result.add(arrayToList(Array.get(array, i)));
      }
      return result;
    } else {
      List result = new ArrayList(length);
      for (int i = 0; i < length; i++) {
        result.add(Array.get(array, i));
      }
      return result;
    }
  }

  /**
   * Inverse of arrayToList: arrayClass must be an array class, and each nested list is rebuilt
   * with the next component type. Array.set unboxes values into primitive arrays and throws
   * IllegalArgumentException when an element does not fit the component type.
   */
  public static Object listToArray(Class arrayClass, List list) {
    if (list == null) {
      return null;
    }
    Class elementType = arrayClass.getComponentType();
    Object result = Array.newInstance(arrayClass.getComponentType(), list.size());
    if (elementType.isArray()) {
      for (int i = 0; i < list.size(); i++) {
        Array.set(result, i, listToArray(elementType, (List) list.get(i)));
      }
    } else {
      for (int i = 0; i < list.size(); i++) {
        Array.set(result, i, list.get(i));
      }
    }
    return result;
  }

  /**
   * Maps only primitive classes, String, and List, Set or Map subtypes to codes. Wrapper classes
   * such as Integer.class do not equal Integer.TYPE (int.class), so they fall through to the
   * exception.
   */
  private static byte typeCodeOf(Class baseType) {
    if (baseType.equals(Boolean.TYPE)) return TYPE_BOOLEAN;
    if (baseType.equals(Byte.TYPE)) return TYPE_BYTE;
    if (baseType.equals(Character.TYPE)) return TYPE_CHAR;
    if (baseType.equals(Short.TYPE)) return TYPE_SHORT;
    if (baseType.equals(Integer.TYPE)) return TYPE_INT;
    if (baseType.equals(Long.TYPE)) return TYPE_LONG;
    if (baseType.equals(Float.TYPE)) return TYPE_FLOAT;
    if (baseType.equals(Double.TYPE)) return TYPE_DOUBLE;
    if (baseType.equals(String.class)) return TYPE_STRING;
    if (List.class.isAssignableFrom(baseType)) return TYPE_LIST;
    if (Set.class.isAssignableFrom(baseType)) return TYPE_SET;
    if (Map.class.isAssignableFrom(baseType)) return TYPE_MAP;
    throw new RuntimeException("Not a base class :" + baseType.getName());
  }

  /**
   * Inverse of typeCodeOf for array base types; collection codes yield the interface class, and
   * TYPE_NULL and TYPE_ARRAY are rejected because an array cannot have them as its base.
   */
  private static Class classOfTypeCode(byte baseTypeIndex) {
    switch (baseTypeIndex) {
      case TYPE_BOOLEAN:
        return Boolean.TYPE;
      case TYPE_BYTE:
        return Byte.TYPE;
      case TYPE_CHAR:
        return Character.TYPE;
      case TYPE_SHORT:
        return Short.TYPE;
      case TYPE_INT:
        return Integer.TYPE;
      case TYPE_LONG:
        return Long.TYPE;
      case TYPE_FLOAT:
        return Float.TYPE;
      case TYPE_DOUBLE:
        return Double.TYPE;
      case TYPE_STRING:
        return String.class;
      case TYPE_LIST:
        return List.class;
      case TYPE_SET:
        return Set.class;
      case TYPE_MAP:
        return Map.class;
      default:
        throw new RuntimeException("Not a base type index: " + baseTypeIndex);
    }
  }

  public static class ObjectReader {

    private final DataInputStream input;

    /**
     * Wraps the file in a buffered stream; a missing file surfaces as an unchecked
     * RuntimeException.
     */
    public ObjectReader(File file) {
      try {
        this.input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      }
    }

    public ObjectReader(DataInputStream input) {
      this.input = input;
    }

    public void close() {
      try {
        input.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Reads a tag and then its payload; collection and object-array readers call this per element,
     * so each such element carries its own tag.
     */
    public Object readObject() {
      try {
        return readValue(input.readByte());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Returns primitives boxed; the byte tag is widened to int for the switch, which still matches
     * the byte constants.
     */
    private Object readValue(int typeIndex) throws IOException {
      switch (typeIndex) {
        case TYPE_BOOLEAN:
          return input.readBoolean();
        case TYPE_BYTE:
          return input.readByte();
        case TYPE_SHORT:
          return input.readShort();
        case TYPE_INT:
          return input.readInt();
        case TYPE_LONG:
          return input.readLong();
        case TYPE_CHAR:
          return input.readChar();
        case TYPE_FLOAT:
          return input.readFloat();
        case TYPE_DOUBLE:
          return input.readDouble();
        case TYPE_STRING:
          return input.readUTF();
        case TYPE_LIST:
          return readList();
        case TYPE_SET:
          return readSet();
        case TYPE_MAP:
          return readMap();
        case TYPE_ARRAY:
          return readArray();
        case TYPE_NULL:
          return null;
        default:
          throw new RuntimeException("Corrupted Data.  Unknown type " + typeIndex);
      }
    }

    /**
     * The count is a plain int written by the writer; a negative value can only come from damaged
     * input.
     */
    private int readSize() throws IOException {
      int size = input.readInt();
      if (size < 0) {
        throw new RuntimeException("Corrupted Data.  Negative size " + size);
      }
      return size;
    }

    private List readList() throws IOException {
      int size = readSize();
      List result = new ArrayList();
      for (int i = 0; i < size; i++) {
        result.add(readObject());
      }
      return result;
    }

    /**
     * Elements go into a HashSet, so the written order is not kept.
     */
    private Set readSet() throws IOException {
      int size = readSize();
      Set result = new HashSet();
      for (int i = 0; i < size; i++) {
        result.add(readObject());
      }
      return result;
    }

    /**
     * Key and value are read in that order, mirroring writeMap; if a key repeats, the later value
     * replaces the earlier one.
     */
    private Map readMap() throws IOException {
      int size = readSize();
      Map result = new HashMap();
      for (int i = 0; i < size; i++) {
        Object key = readObject();
        Object value = readObject();
        result.put(key, value);
      }
      return result;
    }

    /**
     * Header is base type code then dimension count, so int[][] is read as TYPE_INT and 2, and
     * rebuilt as int wrapped twice into int[][].
     */
    private Object readArray() throws IOException {
      byte baseTypeIndex = input.readByte();
      int dimensions = input.readInt();
      if (dimensions < 1) {
        throw new RuntimeException("Corrupted Data.  Invalid array dimensions " + dimensions);
      }
      Class arrayClass = classOfTypeCode(baseTypeIndex);
      arrayClass = wrapArrayClass(arrayClass, dimensions);
      return readArrayOfType(arrayClass);
    }

    /**
     * A negative length marks a null array written by writeArrayContents as -1. Nested rows and
     * primitive elements carry no tag of their own, while other elements are read with their tag
     * through readObject.
     */
    private Object readArrayOfType(Class arrayClass) throws IOException {
      int length = input.readInt();
      if (length < 0) {
        return null;
      }
      Class elementType = arrayClass.getComponentType();
      List values = new ArrayList();
      if (elementType.isArray()) {
        for (int i = 0; i < length; i++) {
          values.add(readArrayOfType(elementType));
        }
      } else if (elementType.isPrimitive()) {
        byte typeIndex = typeCodeOf(elementType);
        for (int i = 0; i < length; i++) {
          values.add(readValue(typeIndex));
        }
      } else {
        for (int i = 0; i < length; i++) {
          values.add(readObject());
        }
      }
      // Values were gathered boxed in a list; Array.set unboxes them into a primitive array when
      // the component type is primitive.
      Object result = Array.newInstance(elementType, values.size());
      for (int i = 0; i < values.size(); i++) {
        Array.set(result, i, values.get(i));
      }
      return result;
    }

    /**
     * Each pass adds one array level by creating a zero-length array of the current class and
     * taking its class, e.g. int, then int[], then int[][].
     */
    private Class wrapArrayClass(Class baseClass, int dimensions) {
      Class result = baseClass;
      for (int i = 0; i < dimensions; i++) {
        result = Array.newInstance(result, 0).getClass();
      }
      return result;
    }
  }

  public static class ObjectWriter {

    private final DataOutputStream output;

    public ObjectWriter(File file) {
      try {
        this.output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      }
    }

    public ObjectWriter(DataOutputStream output) {
      this.output = output;
    }

    public void close() {
      try {
        output.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Checks run in order, so an object that is both a List and a Set gets TYPE_LIST; arrays are
     * tested last because they match none of the earlier types.
     */
    private byte typeCodeOfValue(Object obj) {
      if (obj == null) {
        return TYPE_NULL;
      }
      if (obj instanceof Boolean) return TYPE_BOOLEAN;
      if (obj instanceof Byte) return TYPE_BYTE;
      if (obj instanceof Character) return TYPE_CHAR;
      if (obj instanceof Short) return TYPE_SHORT;
      if (obj instanceof Integer) return TYPE_INT;
      if (obj instanceof Long) return TYPE_LONG;
      if (obj instanceof Float) return TYPE_FLOAT;
      if (obj instanceof Double) return TYPE_DOUBLE;
      if (obj instanceof String) return TYPE_STRING;
      if (obj instanceof List) return TYPE_LIST;
      if (obj instanceof Set) return TYPE_SET;
      if (obj instanceof Map) return TYPE_MAP;
      if (obj.getClass().isArray()) return TYPE_ARRAY;
      throw new IllegalArgumentException("Unsupported type :" + obj.getClass().getName());
    }

    /**
     * Writes the tag before the payload, matching ObjectReader.readObject; also called recursively
     * for collection, map and object-array elements.
     */
    public void writeObject(Object obj) {
      try {
        byte typeCode = typeCodeOfValue(obj);
        output.writeByte(typeCode);
        writeValue(typeCode, obj);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * For TYPE_NULL only the tag already written is emitted; no payload follows.
     */
    private void writeValue(byte typeIndex, Object obj) throws IOException {

      switch (typeIndex) {
        case TYPE_BOOLEAN:
          output.writeBoolean(((Boolean) obj).booleanValue());
          break;
        case TYPE_BYTE:
          output.writeByte(((Byte) obj).byteValue());
          break;
        case TYPE_SHORT:
          output.writeShort(((Short) obj).shortValue());
          break;
        case TYPE_INT:
          output.writeInt(((Integer) obj).intValue());
          break;
        case TYPE_LONG:
          output.writeLong(((Long) obj).longValue());
          break;
        case TYPE_CHAR:
          output.writeChar(((Character) obj).charValue());
          break;
        case TYPE_FLOAT:
          output.writeFloat(((Float) obj).floatValue());
          break;
        case TYPE_DOUBLE:
          output.writeDouble(((Double) obj).doubleValue());
          break;
        case TYPE_STRING:
          output.writeUTF((String) obj);
          break;
        case TYPE_LIST:
          writeCollection((List) obj);
          break;
        case TYPE_SET:
          writeCollection((Set) obj);
          break;
        case TYPE_MAP:
          writeMap((Map) obj);
          break;
        case TYPE_ARRAY:
          writeArray(obj);
          break;
        case TYPE_NULL:
          break;
        default:
          throw new RuntimeException("Unsupported object type: " + obj.getClass().getName());
      }
    }

    /**
     * Header, then contents: an int[2][3] is written as TYPE_INT, 2, then length 2, then each row
     * as 3 followed by three untagged ints.
     */
    private void writeArray(Object obj) throws IOException {
      Class clazz = obj.getClass();
      output.writeByte(baseTypeCode(clazz));
      output.writeInt(dimensionsOf(clazz));
      writeArrayContents(obj);
    }

    /**
     * Strips every array level to reach the base component, so String[][] yields TYPE_STRING; a
     * base type that typeCodeOf rejects throws its RuntimeException here.
     */
    private byte baseTypeCode(Class clazz) {
      Class theClass = clazz;
      try {
        while (clazz.isArray()) {
          clazz = clazz.getComponentType();
        }
        return typeCodeOf(clazz);
      } catch (NullPointerException e) {
        throw new IllegalArgumentException("Non-primitive array type: " + theClass.getName());
      }
    }

    /**
     * Counts array levels, e.g. 2 for int[][] and 1 for String[].
     */
    private int dimensionsOf(Class clazz) {
      int result = 0;
      while (clazz.isArray()) {
        clazz = clazz.getComponentType();
        result++;
      }
      return result;
    }

    /**
     * A null subarray is written as length -1, which readArrayOfType turns back into null. Nested
     * rows and primitive values are written without tags, since the reader derives their types
     * from the array class; other elements go through writeObject with their own tag.
     */
    private void writeArrayContents(Object obj) throws IOException {
      if (obj == null) {
        output.writeInt(-1);
        return;
      }
      int length = Array.getLength(obj);
      output.writeInt(length);
      Class elementType = obj.getClass().getComponentType();
      if (elementType.isArray()) {
        for (int i = 0; i < length; i++) {
          writeArrayContents(Array.get(obj, i));
        }
      } else if (elementType.isPrimitive()) {
        byte typeCode = typeCodeOf(elementType);
        for (int i = 0; i < length; i++) {
          writeValue(typeCode, Array.get(obj, i));
        }
      } else {
        for (int i = 0; i < length; i++) {
          writeObject(Array.get(obj, i));
        }
      }
    }

    /**
     * Writes the entry count, then each key followed by its value, in the map's own iteration
     * order.
     */
    private void writeMap(Map obj) throws IOException {
      output.writeInt(obj.size());
      for (Iterator it = obj.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        writeObject(entry.getKey());
        writeObject(entry.getValue());
      }
    }

    /**
     * Shared by lists and sets; the tag written earlier tells the reader whether to rebuild an
     * ArrayList or a HashSet.
     */
    private void writeCollection(Collection obj) throws IOException {
      output.writeInt(obj.size());
      for (Iterator it = obj.iterator(); it.hasNext(); ) {
        writeObject(it.next());
      }
    }
  }
}
