package com.zalnoren.mprm.util.metatype;

import com.zalnoren.util.io.PDataStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 *
 * A default implementation for extended MetaTypeProvider
 * </p>
 * <b>Usage</b></br> Initialize - (InputStream xml)</br> result = new MetaTypeProviderInfo(xml);
 * </p>
 * Read - (InputStream in)</br>
 * <p/>
 * result = new MetaTypeProviderInfo();</br> result.readObject(in);
 * <p/>
 * Write - (OutputStream out)</br> metatypeProviderInfo.writeObject(out);
 */
public class MetaTypeProviderInfo implements MetaTypeProviderExtern {
  public static final String DEFAULT_LOCALE = "*";
  protected static final int MPRM_VERSION = 1024;
  protected static final int OLD_VERSION = -1;
  protected static final int VERSION = -2;
  protected static final int VERSION3 = -3;

  /** The id of the bundle of the object */
  protected long bundleId = -1L;

  protected String[] locales;

  protected Dictionary localesToOCD;
  protected Dictionary fpidToConfigs;
  protected MetaTypeProvider wrapped;
  protected String provPid;

  /**
   * The default version of the stream which is used when writing the object.
   */
  protected int defaultWriteVersion = VERSION;

  /**
   * Parses the metadata xml, including the configuration objects.
   *
   * @param xml metadata xml provided from bundles.
   * @throws IllegalArgumentException if the stream contains no metatype definitions.
   */
  public MetaTypeProviderInfo(InputStream xml) throws IOException, IllegalArgumentException {
    this(xml, true);
  }

  /**
   * Represents metadata of components.
   *
   * @param xml metadata xml provided from bundles.
   * @param readConfig object configurations will be parsed from xml
   */
  public MetaTypeProviderInfo(InputStream xml, boolean readConfig) throws IOException {
    localesToOCD = new Hashtable(2, 1);

    // With readConfig false, fpidToConfigs stays null, and getConfigurationObjects returns null
    // for every PID.
    if (readConfig) {
      fpidToConfigs = new Hashtable(10, 1);
    }
    new MetaObjectReader().read(xml, localesToOCD, fpidToConfigs);

    // Configurations alone are not enough. At least one locale entry must have been read.
    if (localesToOCD.size() == 0) {
      throw new IllegalArgumentException("Not a metatype xml.");
    }
  }

  public MetaTypeProviderInfo() {
  }

  // over 'locale -> ocd' implementation of MetaTypeProvider interface
  public MetaTypeProviderInfo(ObjectClassDefinition ocd) {
    localesToOCD = new Hashtable(1, 1);
    // A single definition is stored under the default locale only. getLocales() then returns null.
    localesToOCD.put("*", ocd);
  }

  /**
   * Clearing the local maps makes every accessor delegate to the wrapped provider. The locale
   * cache is cleared too, because it may hold the old locales.
   */
  protected void init(MetaTypeProvider wrappedProvider, String providerPid) {
    wrapped = wrappedProvider;
    provPid = providerPid;

    locales = null;
    localesToOCD = null;
    fpidToConfigs = null;
  }

  /**
   * Returns an array of the locales for which this <code>MetaTypeProvider</code> can localize its
   * resource objects.
   * <p/>
   * The locale string is in a format defined as the toString value of an instance of
   * java.util.locale. Example &quot;en_GB&quot;. The default locale is not included.
   *
   * @return An array with locale string or <code>null</code> if this <code>MetaTypeProvider</code>
   *         doesn't have any localizable resources.
   */
  public String[] getLocales() {
    if (wrapped != null) {
      return wrapped.getLocales();
    }

    // The result is cached in locales. Anything that replaces localesToOCD must reset it to null,
    // as init and readObject(InputStream, int) do. If "*" is the only key, the result stays null,
    // so it is recomputed on every call.
    if (locales == null && localesToOCD != null && localesToOCD.size() > 0) {
      String[] locs = null;

      if (localesToOCD.get(DEFAULT_LOCALE) == null) {
        locs = new String[localesToOCD.size()];
        int i = 0;
        for (Enumeration e = localesToOCD.keys(); e.hasMoreElements(); ) {
          locs[i++] = e.nextElement().toString();
        }
      } else {
        // The array is one shorter because "*" is skipped. The earlier get() has proved that it is
        // a key.
        if (localesToOCD.size() > 1) { // without '*'
          locs = new String[localesToOCD.size() - 1];
          int i = 0;
          for (Enumeration e = localesToOCD.keys(); e.hasMoreElements(); ) {
            String locale = e.nextElement().toString();
            if (!DEFAULT_LOCALE.equals(locale)) {
              locs[i++] = locale;
            }
          }
        }
      }
      locales = locs;
    }
    return locales;
  }

  /**
   * Returns the ObjectClassDefinition for the provided locale.
   *
   * @param pid    The PID or factory PID for which the ObjectClassDefinition is requested.
   * @param locale The locale of the requested ObjectClassDefinition. See {@link #getLocales()} for
   *               the format of the locale. If <code>null</code> the default locale is used.
   * @return ObjectClassDefinition, or <code>null</code> if this <code>MetaTypeProvider</code>
   *         does not recognize the passed <code>pid</code>.
   * @see #getLocales()
   */
  public ObjectClassDefinition getObjectClassDefinition(String pid, String locale) {
    ObjectClassDefinition ocd = null;
    if (wrapped == null) {
      if (localesToOCD != null && !localesToOCD.isEmpty()) {

        // A requested locale falls back to its parent. For example, "en_GB_x" tries "en_GB", then
        // "en". After that the default "*" entry is used, and then any entry at all. So a
        // non-empty map never yields null here.
        if (locale != null) {
          locale = getExistingLocale(locale, getLocales());
          if (locale != null) {
            ocd = (ObjectClassDefinition) localesToOCD.get(locale);
          }
        }
        if (ocd == null) {
          ocd = (ObjectClassDefinition) localesToOCD.get(DEFAULT_LOCALE);
          if (ocd == null) {
            ocd = (ObjectClassDefinition) localesToOCD.elements().nextElement();
          }
        }
      }
    } else if (pid == null || pid.equals(provPid)) {
      ocd = wrapped.getObjectClassDefinition(pid, locale);
    }
    return ocd;
  }

  /**
   * Returns the configuration ObjectClassDefinitions for the provided PID.
   *
   * @param pid The PID for which the ObjectClassDefinitions are requested.
   * @return {@link ObjectClassDefinition} array, or <code>null</code> if there are none.
   */
  public ObjectClassDefinition[] getConfigurationObjects(String pid) {
    if (wrapped == null) {
      // The stored Vector is copied into a new array. Changes to the returned array do not reach
      // the map.
      if (fpidToConfigs != null && pid != null) {
        Vector objectVec = (Vector) fpidToConfigs.get(pid);
        if (objectVec != null) {
          ObjectClassDefinition[] objects = new ObjectClassDefinition[objectVec.size()];
          objectVec.copyInto(objects);
          return objects;
        }
      }
    } else if (wrapped instanceof MetaTypeProviderExtern) {
      return ((MetaTypeProviderExtern) wrapped).getConfigurationObjects(pid);
    }
    return null;
  }

  /**
   * Set a version for the MetaTypeProviderInfo.
   *
   * @param writeVersion version value
   * @throws IllegalArgumentException if unknown version.
   */
  public void setWriteVersion(int writeVersion) throws IllegalArgumentException {
    // VERSION3 and VERSION fall through to the shared assignment, and so do OLD_VERSION and
    // MPRM_VERSION. All four are accepted.
    switch (writeVersion) {
      case VERSION3:
      case VERSION:
        // supports configuration objects
      case OLD_VERSION:
      case MPRM_VERSION:
        defaultWriteVersion = writeVersion;
        break;
      default:
        throw new IllegalArgumentException("Unknown version: " + writeVersion);
    }
  }

  /**
   * Serializes the instance
   *
   * @param out the stream where the object to be written
   * @throws IOException
   */
  public void writeObject(OutputStream out) throws IOException {
    writeObject(out, defaultWriteVersion);
  }

  /**
   * Serializes the instance
   *
   * @param out the stream where the object to be written
   * @throws IOException
   */
  protected void writeObject(OutputStream out, int version) throws IOException {
    // the MPRM format has no version and bundle id header
    if (version != MPRM_VERSION) {
      PDataStream.writeInt(version, out);
      PDataStream.writeLong(bundleId, out);
    }

    if (wrapped != null) {
      // A null locale array from the wrapped provider is written as a single "*" entry. A reader
      // therefore always gets at least one locale.
      String[] locales = wrapped.getLocales();
      if (locales != null) {
        PDataStream.writeInt(locales.length, out);

        for (int i = 0; i < locales.length; i++) {
          PDataStream.writeUTF(locales[i], out);
          ObjectClassDefinition ocd = wrapped.getObjectClassDefinition(provPid, locales[i]);
          ObjectClassInfo.writeObject(out, ocd, version);
        }
      } else {
        ObjectClassDefinition ocd = wrapped.getObjectClassDefinition(provPid, null);
        PDataStream.writeInt(1, out);
        PDataStream.writeUTF(DEFAULT_LOCALE, out);
        ObjectClassInfo.writeObject(out, ocd, version);
      }

      // configuration objects
      if (version <= VERSION) {
        ObjectClassDefinition[] configs = null;

        if (wrapped instanceof MetaTypeProviderExtern) {
          configs = ((MetaTypeProviderExtern) wrapped).getConfigurationObjects(provPid);
        }
        // The wrapped provider has at most one PID, so the count written here is 0 or 1. The
        // reader takes it as the number of PID blocks that follow.
        if (configs == null || configs.length == 0) {
          PDataStream.writeInt(0, out); // configs

        } else {
          PDataStream.writeInt(1, out); // configs
          writeConfigs(out, provPid, configs, version);
        }
      }
    } else {
      //writing OCDInfo objects
      int size = localesToOCD == null ? 0 : localesToOCD.size();
      PDataStream.writeInt(size, out);
      if (size > 0) {
        Enumeration keys = localesToOCD.keys();
        // The entry count written above must match the number of entries that follow. So the loop
        // is driven by that count, not by hasMoreElements().
        while (size-- > 0) {
          Object key = keys.nextElement();
          PDataStream.writeUTF(key.toString(), out);
          ObjectClassInfo.writeObject(out, (ObjectClassDefinition) localesToOCD.get(key), version);
        }
      }

      // writing configuration objects
      if (version <= VERSION) {
        if (fpidToConfigs == null || fpidToConfigs.isEmpty()) {
          PDataStream.writeInt(0, out);

        } else {
          size = fpidToConfigs.size();
          PDataStream.writeInt(size, out);

          Enumeration k = fpidToConfigs.keys();
          while (size-- > 0) {
            String pid = k.nextElement().toString();
            writeConfigs(out, pid, getConfigurationObjects(pid), version);
          }
        }
      }
    }
  }

  /**
   * Reconstitutes the MetaTypeProviderInfo
   *
   * @param in the object's data stream
   * @throws IOException
   */
  public void readObject(InputStream in) throws IOException {
    // The first int is either a version marker or, in the MPRM format, the locale count itself.
    // MPRM streams have no header, so any value of zero or more is taken as a count and negative
    // values as versions.
    int version = PDataStream.readInt(in);

    if (version >= 0) {
      readObjectMPRM(in, version);
    } else {
      readObject(in, version);
    }
  }

  private void readObjectMPRM(InputStream in, final int length) throws IOException {
    localesToOCD = new Hashtable(length, 1);
    locales = null;
    fpidToConfigs = null;
    for (int i = 0; i < length; i++) {
      final String locale = PDataStream.readUTF(in);
      ObjectClassInfo ocd = new ObjectClassInfo();
      ocd.readObject(new DataInputStream(in));
      localesToOCD.put(locale, ocd);
    }
  }

  public void readObject1(InputStream in) throws Exception {
    readObject(in, OLD_VERSION);
  }

  protected void readObject(InputStream in, int version) throws IOException {
    if (version != VERSION3 && version != VERSION && version != OLD_VERSION) {
      throw new IOException("Version not supported: " + version);
    }
    bundleId = PDataStream.readLong(in);

    int length = PDataStream.readInt(in);
    localesToOCD = new Hashtable(length, 1);
    // The map is replaced, so the cached locale array no longer applies.
    locales = null;

    for (int i = 0; i < length; i++) {
      String locale = PDataStream.readUTF(in);
      localesToOCD.put(locale, new ObjectClassInfo(in, version));
    }
    // Without a configuration section, or when its count is 0 or less, no configurations are kept.
    fpidToConfigs = null;
    if (version <= VERSION) {
      length = PDataStream.readInt(in);
      if (length > 0) {
        fpidToConfigs = new Hashtable(length, 1);

        while (length-- > 0) {
          readConfigs(in, version, fpidToConfigs);
        }
      }
    }
  }

  private static void writeConfigs(OutputStream out, String pid, ObjectClassDefinition[] configs, int version) throws IOException {
    PDataStream.writeUTF(pid, out);
    ObjectClassInfo.writeOCDArray(out, configs, version);
  }

  private static void readConfigs(InputStream in, int version, Dictionary where) throws IOException {
    String pid = PDataStream.readUTF(in);
    ObjectClassInfo[] configs = ObjectClassInfo.readOCDArray(in, version);

    // A PID whose array reads back as null is not stored. Lookups for it then return null.
    if (configs != null) {
      Vector v = new Vector(configs.length);
      for (int i = 0; i < configs.length; i++) {
        v.addElement(configs[i]);
      }
      where.put(pid, v);
    }
  }

  /**
   * returns byte array representation.
   *
   * @return byte array
   * @throws Exception if writing fails
   */
  public byte[] toByteArray() throws Exception {
    ByteArrayOutputStream byteWriter = new ByteArrayOutputStream();
    writeObject(byteWriter);
    return byteWriter.toByteArray();
  }

  /**
   * Reconstitute values from byte array
   *
   * @param byteArray - object byte array.
   */
  public void fromByteArray(final byte[] byteArray) throws Exception {
    readObject(new ByteArrayInputStream(byteArray));
  }

  /**
   * An array of all <code>ObjectClassDefinition</code> objects for this MetaTypeProviderInfo
   * instance.
   *
   * @return <code>ObjectClassDefinition</code> objects.
   */
  public ObjectClassDefinition[] getObjectClassDefinitions() {
    if (wrapped != null) {
      if (wrapped instanceof MetaTypeProviderInfo) {
        return ((MetaTypeProviderInfo) wrapped).getObjectClassDefinitions();
      }
      return new ObjectClassDefinition[]{wrapped.getObjectClassDefinition(provPid, null)};
    } else if (localesToOCD != null) {
      // The order follows the Hashtable enumeration, not the locale order.
      ObjectClassDefinition[] ocds = new ObjectClassDefinition[localesToOCD.size()];
      Enumeration ocdsEnum = localesToOCD.elements();
      for (int i = 0; i < ocds.length; i++) {
        ocds[i] = (ObjectClassDefinition) ocdsEnum.nextElement();
      }
      return ocds;
    }
    return null;
  }

  /**
   * Returns a String representation of the Object.
   *
   * @return String object.
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(300);
    buffer.append("MetatypeProvider {bundleId=").append(bundleId);
    if (wrapped != null) {
      buffer.append(", wrapped=").append(wrapped);
    } else {
      buffer.append(", locale-ocd map=").append(localesToOCD);
      buffer.append(", configs=").append(fpidToConfigs);
    }
    return buffer.append('}').toString();
  }

  /**
   * Each step drops the last '_' segment, so the recursion ends when no '_' is left. It returns
   * null when locales is null or nothing matches.
   */
  private static String getExistingLocale(String locale, String[] locales) {
    if (locales != null) {
      for (int j = 0; j < locales.length; j++) {
        if (locales[j].equals(locale)) {
          return locale;
        }
      }
      // fall back to the parent locale
      int index = locale.lastIndexOf('_');
      if (index > -1) {
        return getExistingLocale(locale.substring(0, index), locales);
      }
    }
    return null;
  }
}
