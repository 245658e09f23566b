package com.zalnoren.mprm.util.metatype.osgi;

import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.util.bundles.LocalizationUtilities;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;
import com.zalnoren.util.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Parses a MetaData XML document and builds the localized
 * <b>OCDefinition</b> arrays and the factory configuration objects
 * described in it.
 */

public class OCDCreator implements MTProviderConstants, ExTagListener {
    /**
     * The hashtable containing all the
     * <b>ObjectClassDefinition</b> s contained in the MetaData document. The
     * key is a String with the value of the id of the
     * <b>ObjectClassDefinition</b> . The value of an entry of the hashtable is
     * an array of <b>OCDefinition</b> instances, one per locale specified in
     * the <b>MetaData</b> section.
     */
    private Hashtable ocds = new Hashtable(1);

    /**
     * Contains the <b>localization</b> attribute
     * of the MetaData tag.
     */
    private String localization = null;

    /**
     * Contains the <code>Properties</code>
     * objects which contains localized key value pairs. The keys represent
     * <b>String</b> that have to be localized.
     * The values repesent localized string.
     *
     * <p>
     * The hashtable
     * contains an entry per locale name. The keys represents locale names. The
     * values are instances of <code>Properties</code> class.
     */
    private Hashtable localizationProps = null;

    /**
     * Contains the files contained in the bundle
     * meta-data directory. The key is the path string. The
     * value is the byte array representation of the file.
     */
    private Hashtable dirEntries;

    /**
     * Table containing the obect configuration
     * definitions obtained from the Designate tags. The key represents the
     * ObjectClassDefinition id attribute. The value represents a vector of
     * OCDefinition configuration objects.
     */
    private Hashtable designates = null;

    /**
     * Constructor.
     */
    private OCDCreator(Hashtable dirEntries) {
        this.dirEntries = dirEntries;
        // Created eagerly because parse reads designates even when the document has no Designate.
        designates = new Hashtable(5, 2.0f);
    }

    /**
     * Parses the provided MetaData XML document.
     *
     * @param xmlName name of the document, used in log messages
     * @param xml the document content
     * @param entries the files of the bundle meta-data directory
     * @return table mapping pid to the array of localized <b>OCDefinition</b> s,
     *         or null if no definitions are found or reading fails
     */
    public static Hashtable parse(String xmlName, InputStream xml,
            Hashtable entries) {
        OCDCreator listener = new OCDCreator(entries);
        // Only IOException is caught here. The tag handlers report malformed content by throwing
        // IllegalArgumentException or IllegalStateException.
        try {
            XMLParser.parseXML(xml, listener, -1);
            // The result is also null when the document contains no OCD element.
            if (listener.ocds.size() == 0) {
                return null;
            } else {
                Hashtable res = new Hashtable(listener.ocds.size());
                Enumeration en = listener.ocds.keys();
                while (en.hasMoreElements()) {
                    Object ocdref = en.nextElement();
                    // designates and ocds share the same key, the OCD id (a Designate's ocdref).
                    // Every localized copy of this definition gets the same configs vector, which
                    // stays null when no factory Designate refers to the OCD.
                    Vector configs = (Vector) listener.designates.get(ocdref);
                    OCDefinition[] tmp = (OCDefinition[]) listener.ocds.get(ocdref);
                    // The result is keyed by the definitions' current ID, not the ocds key. A
                    // Designate replaces the ID with its factoryPid, or with its pid when there is
                    // no factoryPid, so OCD "x" designated with factoryPid "f" is returned under
                    // "f".
                    String pid = tmp[0].getID();
                    for (int i = 0; i < tmp.length; i++) {
                        tmp[i].configs = configs;
                    }
                    res.put(pid, tmp);
                }
                return res;
            }
        } catch (IOException e) {
            Log.warning("metatype.osgi", "Error occures while processing '"
                    + xmlName + "'. Details: ", e);
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalnoren.util.xml.ExTagListener#startTag(com.zalnoren.util.xml.Tag)
     */
    public void startTag(Tag xml) throws IllegalArgumentException {
        String tagName = xml.getName();
        if ("MetaData".equalsIgnoreCase(tagName)) {
            localization = xml.getAttribute("localization");
            // Properties are loaded when MetaData opens, so they are ready when the OCD elements
            // inside it close and are localized.
            localizationProps = getLocaleProps();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zalnoren.util.xml.ExTagListener#endTag(com.zalnoren.util.xml.Tag)
     */
    public void endTag(Tag xml) throws IllegalArgumentException {
        String tagName = xml.getName();
        // OCD and Designate are handled at their end tags, when all their child elements have been
        // read.
        if ("OCD".equalsIgnoreCase(tagName)) {
            OCDefinition ocd = handleObjectDefinition(xml);
            OCDefinition[] localizedOCDs = localizeOCD(ocd);
            ocds.put(ocd.getID(), localizedOCDs);
        }
        if ("Designate".equalsIgnoreCase(tagName)) {
            // A Designate only changes definitions whose OCD end tag has already been handled. If
            // its ocdref is unknown, or the OCD appears later in the document, the lookup finds
            // nothing and the Designate has no effect.
            handleDesignate(xml, ocds);
        }

    }

    /**
     * gets the object definition from the provided xml
     *
     * @param tag - the TAG xml element containing the object definition
     * @return the object definition
     */
    public static OCDefinition handleObjectDefinition(Tag tag) {
        HashIntObjNS icons = null;
        Vector required = null;
        Vector optional = null;
        String name = tag.getAttribute("name");
        // name and id must be present and non-empty.
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException(
                    "'name' attribute of 'OCD' tag is missing. Line "
                            + tag.getLine());
        }
        String description = tag.getAttribute("description");
        String id = tag.getAttribute("id");
        if ((id == null) || (id.length() == 0)) {
            throw new IllegalArgumentException(
                    "'id' attribute of 'OCD' tag is missing. Line "
                            + tag.getLine());
        }
        boolean hasAD = false;
        for (int i = 0; i < tag.size(); i++) {
            Tag tmp = tag.getTagAt(i);
            if ("Icon".equalsIgnoreCase(tmp.getName())) {
                String iSize = tmp.getAttribute("size");
                int size;
                // An empty size falls through to parseInt and is reported as an illegal value.
                if (iSize == null) {
                    throw new IllegalArgumentException(
                            "Missing or empty valued attribute 'size'. Line "
                                    + tmp.getLine());
                } else {
                    try {
                        size = Integer.parseInt(iSize);
                    } catch (NumberFormatException nf_exc) {
                        throw new IllegalArgumentException(
                                "Illegal 'size' attribute value '" + iSize
                                        + "'. Line " + tmp.getLine());
                    }
                }
                String iPath = tmp.getAttribute("resource");
                if ((iPath == null) || (iPath.length() == 0)) {
                    throw new IllegalArgumentException(
                            "Empty valued 'resource' attribute. Line "
                                    + tmp.getLine());
                }
                // icons stays null when the OCD has no Icon element. Entries are keyed by the
                // integer size.
                if (icons == null) {
                    icons = new HashIntObjNS(1, 1.0);
                }
                icons.put(size, iPath);
            } else {
                if ("AD".equalsIgnoreCase(tmp.getName())) {
                    ADefinitionInfo ad = ADCreator.handleAttributeDefinition(tmp);
                    hasAD = true;
                    // Definitions are split by their required flag. toADefinitionArray turns an
                    // absent list into null.
                    if (ad.required) {
                        if (required == null) {
                            required = new Vector(3);
                        }
                        required.addElement(ad);
                    } else {
                        if (optional == null) {
                            optional = new Vector(3);
                        }
                        optional.addElement(ad);
                    }
                } else {
                    // Only Icon and AD children are accepted.
                    throw new IllegalArgumentException(
                            "Unknown element at line: " + tmp.getLine());
                }
            }
        }

        // An OCD must contain at least one AD.
        if (!hasAD) {
            throw new IllegalArgumentException(
                    "At least one AttributeDefinition is REQUIRED at line: "
                            + tag.getLine());
        }

        return new OCDefinition(name, id, description,
                toADefinitionArray(required), toADefinitionArray(optional),
                null, null, icons, null, null);
    }

    /**
     * Applies a Designate element to the already parsed object class
     * definitions; for factory designates a configuration object is created.
     *
     * @param tag the Designate element
     * @param ocdTable the parsed object class definitions keyed by id
     */
    public void handleDesignate(Tag tag, Hashtable ocdTable) {
        String pid = tag.getAttribute("pid");
        String fpid = tag.getAttribute("factoryPid");
        boolean factory = fpid != null;
        if (fpid == null) {
            fpid = pid;
        }
        // The Designate must have exactly one child element, and it must be Object.
        if (tag.size() != 1) {
            throw new IllegalArgumentException(
                    "Error: One OBJECT is required! At Designate tag at line: "
                            + tag.getLine() + ".");
        }
        Tag obj = tag.getTagAt(0);
        // Unlike the other tag names, "Object" is matched case-sensitively.
        if (!"Object".equals(obj.getName())) {
            throw new IllegalArgumentException(
                    "Error: One OBJECT is required! At Designate tag at line: "
                            + tag.getLine() + ".");
        }
        String ocdref = obj.getAttribute("ocdref");
        // Values of the content attribute, keyed by adref.
        Hashtable adcontent = new Hashtable(5, 2.0f);
        // Text of each child element of an Attribute, in document order, keyed by adref. Attribute
        // tags that repeat an adref append to the same vector.
        Hashtable advalues = new Hashtable(5, 2.0f);
        for (int i = 0; i < obj.size(); i++) {
            Tag attribute = obj.getTagAt(i);
            String adref = attribute.getAttribute("adref");
            String content = attribute.getAttribute("content");
            // A missing adref raises IllegalStateException here, not IllegalArgumentException as
            // elsewhere.
            if (adref == null) {
                throw new IllegalStateException(
                        "Error : 'Attribute' tag must have 'adref' arrtibute!");
            } else {
                if (content != null) {
                    adcontent.put(adref, content);
                }
            }
            for (int j = 0; j < attribute.size(); j++) {
                Tag value = attribute.getTagAt(j);
                Vector vals = (Vector) advalues.get(adref);
                if (vals == null) {
                    vals = new Vector(5, 2);
                    advalues.put(adref, vals);
                }
                vals.addElement(value.getContent());
            }
        }
        OCDefinition[] tmp = (OCDefinition[]) ocdTable.get(ocdref);
        int size = (tmp != null) ? tmp.length : 0;
        // Every localized copy gets the same ID, name default and factory flag from this
        // Designate.
        for (int i = 0; i < size; i++) {
            if (tmp[i].getName() == null) {
                tmp[i].setName(fpid);
            }
            tmp[i].setID(fpid);
            tmp[i].setFactoryConfig(factory);
            if (factory) {
                OCDefinition configObj = createConfigObject(tmp[i], pid,
                        adcontent, advalues);
                Vector configs = (Vector) designates.get(ocdref);
                if (configs == null) {
                    configs = new Vector(5, 2);
                    designates.put(ocdref, configs);
                }
                // A factory configuration whose attribute values all equal those of the definition
                // is not recorded.
                if (!equalsOCD(tmp[i], configObj)) {
                    configs.addElement(configObj);
                }
            } else {
                // A non-factory Designate stores its values on the definitions themselves, and all
                // localized copies share these two tables.
                tmp[i].adContent = adcontent;
                tmp[i].adValues = advalues;
            }
        }
    }

    /**
     * Returns the <b>ADefinitionInfo</b> svector as an <b>AttributDefinition</b>
     * array.
     *
     * @param inVector adefinitionTypes (vector).
     * @return AD array.
     */
    private static final ADefinitionInfo[] toADefinitionArray(Vector inVector) {
        ADefinitionInfo[] toReturn = null;

        // Returns null for both a null and an empty vector.
        if ((inVector != null) && (inVector.size() != 0)) {
            toReturn = new ADefinitionInfo[inVector.size()];
            inVector.copyInto(toReturn);
        }
        return toReturn;
    }

    /**
     * Reads the localization properties files from the meta-data directory
     * entries.
     *
     * @return table mapping locale names to <code>Properties</code>, or null
     *         if no localization is specified
     */
    private Hashtable getLocaleProps() {
        if (localization == null) {
            return null;
        } else {
            int lLength = localization.length();
            Hashtable t = new Hashtable(5, 2.0f);
            Enumeration en = dirEntries.keys();
            while (en.hasMoreElements()) {
                String entryName = (String) en.nextElement();
                int index = entryName.lastIndexOf('/');
                String propsFileName = entryName;
                // A name whose only '/' is at position 0 is compared whole, slash included.
                if (index > 0) {
                    propsFileName = entryName.substring(index + 1);
                }
                // localization is compared with the bare file name after the last '/'. Example:
                // with "bundle", "bundle_de.properties" has lLength 6 and '.' at 9, so the locale
                // is substring(7, 9) = "de". "bundle_en_US.properties" gives "en_US".
                if (propsFileName.startsWith(localization)) {
                    index = propsFileName.indexOf('.');
                    // A file without a locale suffix, such as "bundle.properties" ('.' at 6, not
                    // past 6), adds no entry.
                    if (index > lLength) {
                        String locale = propsFileName.substring(lLength + 1,
                                index);
                        Properties props = null;
                        try {
                            props = LocalizationUtilities.readProperties((byte[]) dirEntries.get(entryName));
                        } catch (Exception ex) {
                            Log.debug("metatype.osgi", ex);
                        }
                        if (props != null) {
                            t.put(locale, props);
                        }
                    }
                }
            }
            return t;
        }
    }

    /**
     * @param ocd - the <b>ObjectClassDefinition</b> to be localized
     * @return array of the <b>OCDefinition</b> s localized for each locale
     *         specified. If there are no locale to localize, array containing
     *         only the provided <b>ObjectClassDefinition</b> to be localized
     *         will be returned. In this case the locale attribute of the
     *         OCDefinition object will contain the "*" string
     */
    private OCDefinition[] localizeOCD(OCDefinition ocd) {
        // Without a localization attribute, or without any locale file for it, the definition is
        // returned unchanged, with locale "*".
        if ((localization == null) || (localizationProps == null) || localizationProps.isEmpty()) {
            // no OCD localization
            ocd.locale = "*";
            return new OCDefinition[]{ocd};
        } else {
            Vector v = new Vector(5, 2);
            Enumeration en = localizationProps.keys();
            while (en.hasMoreElements()) {
                String locale = (String) en.nextElement();
                Properties props = (Properties) localizationProps.get(locale);
                // Each locale works on its own copy, because localizeOCD(OCDefinition, Properties)
                // replaces names and descriptions in place.
                OCDefinition tmp = copyOCDefinition(ocd);
                tmp.locale = locale;
                localizeOCD(tmp, props);
                v.addElement(tmp);
            }
            OCDefinition[] result = new OCDefinition[v.size()];
            v.copyInto(result);
            return result;
        }
    }

    /**
     * @param ocdefinition - the <b>OCDefinition</b> instance to be localized
     * @param props - the keys are strings to be localized and the values are
     *            the localized strings
     */
    private void localizeOCD(OCDefinition ocdefinition, Properties props) {
        String tmp = null;
        // first - localize name attr
        String str = ocdefinition.getName();
        // Only values starting with '%' are looked up, using the text after it: "%name" reads key
        // "name". When the key is missing, the "%..." text stays.
        if (str != null && str.startsWith("%")) {
            tmp = props.getProperty(str.substring(1));
            if (tmp != null) {
                ocdefinition.setName(tmp);
            }
        }
        // second - localize description
        str = ocdefinition.getDescription();
        if (str != null && str.startsWith("%")) {
            tmp = props.getProperty(str.substring(1));
            if (tmp != null) {
                ocdefinition.setDescription(tmp);
            }
        }
        // localize required and optional attrs
        AttributeDefinition[] ad = ocdefinition.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
        ad = localizeAD(ad, props);// get localized required attributes
        ocdefinition.setRequired(ad);
        ad = ocdefinition.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
        ad = localizeAD(ad, props);// get localized optional attributes
        ocdefinition.setOptional(ad);
    }

    /**
     * Localizes the provided <b>AttributDefinition</b> s
     *
     * @param ad - an array of <b>AttributDefinition</b> s to be localized
     * @param props - the keys are strings to be localized and the values are
     *            the localized strings
     */
    private AttributeDefinition[] localizeAD(AttributeDefinition[] ad,
            Properties props) {
        if ((props == null) || (ad == null) || (ad.length == 0)) {
            return ad;
        } else {
            AttributeDefinition[] result = new AttributeDefinition[ad.length];
            String tmp = null;
            String str = null;
            for (int i = 0; i < ad.length; i++) {
                // Elements are changed in place and the same objects are returned in a new array.
                // The cast requires every definition here to be an ADefinitionInfo.
                ADefinitionInfo adinfo = (ADefinitionInfo) ad[i];
                str = adinfo.getName();
                if (str != null && str.startsWith("%")) {
                    tmp = props.getProperty(str.substring(1));
                    if (tmp != null) {
                        adinfo.setName(tmp);
                    }
                }
                str = adinfo.getDescription();
                if (str != null && str.startsWith("%")) {
                    tmp = props.getProperty(str.substring(1));
                    if (tmp != null) {
                        adinfo.setDescription(tmp);
                    }
                }
                String[] labels = adinfo.getOptionLabels();
                int size = (labels == null) ? 0 : labels.length;
                for (int j = 0; j < size; j++) {
                    // Labels are replaced inside the array from getOptionLabels, which is then set
                    // back.
                    if (labels[j].startsWith("%")) {
                        tmp = props.getProperty(labels[j].substring(1));
                        if (tmp != null) {
                            labels[j] = tmp;
                        }
                    }
                }
                adinfo.setLabels(labels);
                result[i] = adinfo;
            }
            return result;
        }
    }

    /**
     * Returns a copy of the provided <b>OCDefinition</b> instance. The
     * configuration objects of the provided instance are not copied.
     *
     * @param from - the instance to make a copy of
     * @return a copy of the provided <b>OCDefinition</b> instance
     */
    private static OCDefinition copyOCDefinition(OCDefinition from) {
        AttributeDefinition[] tmp = from.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
        // -1 marks a null array, so in the copy a null list stays null and an empty one stays
        // empty.
        int size = (tmp == null) ? (-1) : tmp.length;
        AttributeDefinition[] req = (size == -1) ? null
                : new AttributeDefinition[size];
        for (int i = 0; i < size; i++) {
            ADefinitionInfo info = (ADefinitionInfo) tmp[i];
            req[i] = copyADefinitionInfo(info);
        }
        tmp = from.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
        size = (tmp == null) ? (-1) : tmp.length;
        AttributeDefinition[] opt = (size == -1) ? null
                : new AttributeDefinition[size];
        for (int i = 0; i < size; i++) {
            ADefinitionInfo info = (ADefinitionInfo) tmp[i];
            opt[i] = copyADefinitionInfo(info);
        }
        Dictionary modtmp = from.getModifiers();
        Hashtable mod = null;
        if (modtmp != null) {
            mod = new Hashtable(5, 2.0f);
            Enumeration en = modtmp.keys();
            while (en.hasMoreElements()) {
                Object key = en.nextElement();
                mod.put(key, modtmp.get(key));
            }
        }
        // Icons are shared with the source, modifiers are copied into a new table, and the
        // configuration fields are passed as null.
        return new OCDefinition(from.getName(), from.getID(),
                from.getDescription(), req, opt, null, null, from.getIcons()
                , null, mod);
    }

    /**
     * Returns a copy of the provided <b>ADefinitionInfo</b> instance. The
     * option labels, option values and default values are copied; the
     * configuration values are not.
     *
     * @param from - the instance to make a copy of
     * @return a copy of the provided <b>ADefinitionInfo</b> instance
     */
    private static ADefinitionInfo copyADefinitionInfo(ADefinitionInfo from) {
        String[] stmp = from.getOptionLabels();
        String[] labels = null;
        if (stmp != null) {
            labels = new String[stmp.length];
            for (int j = 0; j < stmp.length; j++) {
                labels[j] = stmp[j];
            }
        }
        stmp = from.getOptionValues();
        String[] values = null;
        if (stmp != null) {
            values = new String[stmp.length];
            for (int j = 0; j < stmp.length; j++) {
                values[j] = stmp[j];
            }
        }
        stmp = from.getDefaultValue();
        String[] defaults = null;
        if (stmp != null) {
            defaults = new String[stmp.length];
            for (int j = 0; j < stmp.length; j++) {
                defaults[j] = stmp[j];
            }
        }
        // Passing null here leaves the source's configuration values out of the copy.
        return new ADefinitionInfo(from.getName(), from.getID(),
                from.getDescription(), from.getSyntax(), from.getCardinality(),
                values, labels, defaults, null);
    }

    /**
     * Creates a new instance of <b>OCDefinition</b> using the provided
     * parameters.
     *
     * @param main - the main instance to copy form
     * @param pid - the new pid to set to the returned instance
     * @param adcontent - the attribute definition contet info
     * @param advalues - the attribute definition values info
     * @return a new instance of the type <b>OCDefinition</b>
     */
    private static OCDefinition createConfigObject(OCDefinition main,
            String pid, Hashtable adcontent, Hashtable advalues
    ) {
        OCDefinition tmp = copyOCDefinition(main);
        // The configuration object is named after the Designate's pid.
        tmp.setName(pid);
        // ALL asks for all attribute definitions, required and optional.
        AttributeDefinition[] ad = tmp.getAttributeDefinitions(ObjectClassDefinition.ALL);
        for (int i = 0; (ad != null) && (i < ad.length); i++) {
            ADefinitionInfo info = (ADefinitionInfo) ad[i];
            // For the same adref a content attribute wins over child values. Content is split by
            // ADCreator.separateString; child values are used as given.
            Object value = adcontent.get(info.getID());
            if (value != null) {
                info.setValues(ADCreator.separateString((String) value));
            } else {
                value = advalues.get(info.getID());
                if (value != null) {
                    Vector v = (Vector) value;
                    info.setValues((String[]) v.toArray(new String[v.size()]));
                }
            }
        }
        tmp.setConfigObject(true);
        return tmp;
    }

    /**
     * Checks if the values of the two provided <b>ObjectClassDefinition</b> s
     * are equal.
     *
     * @param mainODC - the first instance to be compared
     * @param configOCD - the second instance to be compared
     * @return true if the two instances are equal, otherwise false.
     */
    private boolean equalsOCD(OCDefinition mainODC, OCDefinition configOCD) {
        AttributeDefinition[] mainad
                = mainODC.getAttributeDefinitions(ObjectClassDefinition.ALL);
        AttributeDefinition[] configad
                = configOCD.getAttributeDefinitions(ObjectClassDefinition.ALL);
        if (mainad == null) {
            if (configad == null) {
                return true;
            } else {
                return false;
            }
        }
        // Definitions are matched by ID only. Each main definition needs an equally valued
        // counterpart in configad; extra entries in configad are not examined, and null entries
        // are skipped.
        for (int i = 0; i < mainad.length; i++) {
            int j = 0;
            for (; j < configad.length; j++) {
                if ((mainad[i] == null) || (configad[j] == null)) {
                    continue;
                }
                if (mainad[i].getID().equals(configad[j].getID())) {
                    if (equalsAD(mainad[i], configad[j])) {
                        break;
                    } else {
                        return false;
                    }
                }
            }
            // j reaches configad.length only when no entry with the same ID was found.
            if (j == configad.length) {
                return false;
            }
        }
        return true;
    }

    private boolean equalsAD(AttributeDefinition ad1, AttributeDefinition ad2) {
        if (ad1 == null) {
            if (ad2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            // Both array checks go through arraysEquals, which ignores order.
            return ad1.getCardinality() == ad2.getCardinality()
                    && strEquals(ad1.getDescription(), ad2.getDescription())
                    && strEquals(ad1.getID(), ad2.getID())
                    && strEquals(ad1.getName(), ad2.getName())
                    && ad1.getType() == ad2.getType()
                    && arraysEquals(ad1.getDefaultValue(), ad2.getDefaultValue())
                    && arraysEquals(ad1.getOptionLabels(), ad2.getOptionLabels())
                    && arraysEquals(ad1.getOptionValues(), ad2.getOptionValues());
        }
    }


    /**
     * null equals only null.
     */
    private static boolean strEquals(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            return s1.equals(s2);
        }
    }

    /**
     * Returns true if the arays are equals.
     *
     * @param array1 Array 1.
     * @param array2 Array 2.
     * @return true id the arrays are equals.
     */
    public static boolean arraysEquals(String[] array1, String[] array2) {
        // Also true when both are null.
        if (array1 == array2) {
            return true;
        } else if ((array1 == null) || (array2 == null)
                || (array1.length != array2.length)) {
            return false;
        } else {
            int j;
            // Order is ignored, and each element of array1 only has to occur somewhere in array2.
            // With equal lengths, {"a","b"} and {"b","a"} compare equal, and so do {"a","a"} and
            // {"a","b"}.
            for (int i = 0; i < array1.length; i++) {
                for (j = 0; j < array2.length; j++) {
                    if (strEquals(array1[i], array2[j])) {
                        break;
                    }
                }
                if (j == array2.length) {
                    return false;
                }

            }
            return true;
        }
    }
}
