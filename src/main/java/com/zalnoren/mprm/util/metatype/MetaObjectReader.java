package com.zalnoren.mprm.util.metatype;

import com.zalnoren.util.xml.ExTagListener;
import com.zalnoren.util.xml.Tag;
import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Vector;

/**
 * Reads a metatype-provider XML document into object class definitions, one per locale, and
 * configuration objects, by pid. The shape it reads (element names are ObjectClassCreator's):
 * <pre>
 * &lt;metatype-provider&gt;                      inside objectclass and attribute: the order shown; text trimmed
 *   &lt;objectclass load="true|false"&gt;           one per locale
 *     &lt;locale&gt;en&lt;/locale&gt;                    optional; without it the locale is "*"
 *     &lt;name/&gt; &lt;id&gt;pid&lt;/id&gt; &lt;description/&gt;   in this order; id not empty
 *     &lt;icon size="16"&gt;url&lt;/icon&gt;             any number
 *     &lt;attribute id="x" modifier="req|opt|in|out"&gt;   any number; the id attribute (unique) lets attribute-ref find it
 *       &lt;name/&gt; &lt;id/&gt; &lt;description/&gt; &lt;type&gt;int|long|short|byte|char|double|float|boolean|string|dictionary&lt;/type&gt;
 *       &lt;cardinality&gt;n&lt;/cardinality&gt;        optional, 0 by default
 *       &lt;key name="k" value="v"/&gt;             any number: properties (metatype.id, mbs.control.version, minValue, maxValue)
 *       &lt;value&gt;&lt;scalar&gt;x&lt;/scalar&gt;&lt;/value&gt;   optional default: one scalar, an array of scalars,
 *                                          or property elements (key="k": &lt;type/&gt; &lt;scalar/&gt;) for dictionary
 *       &lt;selected-pairs&gt;&lt;scalar&gt;label&lt;/scalar&gt;&lt;scalar&gt;value&lt;/scalar&gt;...&lt;/selected-pairs&gt;   optional options
 *     &lt;/attribute&gt;
 *     &lt;attribute-ref refid="x" modifier="..."/&gt;   any number, to an id attribute above or in an enclosing objectclass
 *     &lt;light-attribute modifier="..."&gt;&lt;id/&gt;&lt;value/&gt;&lt;/light-attribute&gt;   any number
 *     &lt;light-objectclass&gt;&lt;id/&gt;&lt;/light-objectclass&gt;   any number
 *     &lt;objectclass&gt;...&lt;/objectclass&gt;       nested, any number
 *   &lt;/objectclass&gt;
 *   &lt;configobject&gt;                        any number, each for the pid (id) of the objectclass before it
 *     &lt;id/&gt; &lt;light-attribute&gt;...&lt;/light-attribute&gt;...
 *   &lt;/configobject&gt;
 * &lt;/metatype-provider&gt;
 * </pre>
 * A document with another root element gives nothing; one that breaks a rule of ObjectClassCreator
 * throws its IllegalArgumentException.
 */
public class MetaObjectReader implements ExTagListener {

	private Dictionary localesToOCD;
	private Dictionary fpidToConfigs;
	private boolean rootSeen;
	private boolean provider;
	private String lastPid;

	/**
	 * Reads the document: puts each object class under its locale into localesToOCD and, when
	 * fpidToConfigs is not null, adds each configuration object to the Vector of its pid there.
	 */
	public void read(InputStream xml, Dictionary localesToOCD, Dictionary fpidToConfigs)
		throws IOException
	{
		this.localesToOCD = localesToOCD;
		this.fpidToConfigs = fpidToConfigs;
		// Only the root and its children are reported; deeper elements stay in their trees.
		XMLParser.parseXML(xml, this, 1);
	}

	public void startTag(Tag tag) {
		if (!rootSeen) {
			rootSeen = true;
			provider = ObjectClassCreator.PROVIDER.equals(tag.getName());
		}
	}

	public void endTag(Tag tag) {
		if (!provider) {
			return;
		}
		String name = tag.getName();
		if (ObjectClassCreator.OBJECTCLASS.equals(name)) {
			TagClass objectClass = (TagClass) tag;
			String locale = null;
			if (objectClass.size() > 0
				&& ObjectClassCreator.LOCALE.equals(objectClass.getTagAt(0).getName())) {
				locale = objectClass.getTagAt(0).getContent();
			}
			ObjectClassInfo ocd = ObjectClassCreator.makeObjectDefinition(objectClass);
			lastPid = ocd.getID();
			localesToOCD.put(locale == null ? MetaTypeProviderInfo.DEFAULT_LOCALE : locale, ocd);
		}
		else if (ObjectClassCreator.CONFIGOBJECT.equals(name)) {
			if (lastPid == null) {
				throw new IllegalArgumentException(
					"'" + name + "' element before any '" + ObjectClassCreator.OBJECTCLASS + "' element. Line " + tag.getLine()
				);
			}
			ObjectClassInfo config = ObjectClassCreator.makeConfigObject((TagClass) tag);
			config.setConfigObject(true);
			if (fpidToConfigs != null) {
				Vector configs = (Vector) fpidToConfigs.get(lastPid);
				if (configs == null) {
					configs = new Vector(2);
					fpidToConfigs.put(lastPid, configs);
				}
				configs.addElement(config);
			}
		}
	}
}
