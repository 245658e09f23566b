package com.zalnoren.mprm.util.metatype.osgi;

import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;

import java.util.Dictionary;

/**
* The {@link MTProvider} class is implementation of the construct declared by the
* <a href="http://www.osgi.org/">OSGi Alliance</a> specification and can be used
* to parse files that describes the system components along with their configuration
* metadata like attributes, attribute types, attribute values, ... 
* Each {@link MTProvider} instance describes a single component that can be configured.
* Its metadata provides set of attributes that configure the component or the service
* managed by the component.<br>
* Each {@link MTProvider} instance may contain metadata for different locales 
* (specified as its {@link #localesToOCD} property) and in the case of {@link #isFactory}
* it may contain multiple configurations (specified as its {@link #fpidToConfigs} property).
*/
public class MTProvider extends MetaTypeProviderInfo {

	/**
	 * Unique identification (usually use reverse notation of Java 
	 * packages (i.e. like {@link #name}) ).
	 */
	public String pid;
	
	/**
	 * The full name of the component to which the metatype data belongs.
	 */
	public String name;

	/**
	 * Whether the metatype data belongs to a factory component.
	 */
	public boolean isFactory;

	/**
	 * Creates a new {@link MTProvider} and initializes its {@link #localesToOCD} and
	 * {@link #fpidToConfigs} properties.
	 * 
	 * @param locsToOCD the metatype data for different locales
	 * @param fpidConfigs the factory configurations
	 */
	public MTProvider(
			Dictionary locsToOCD, 
			Dictionary fpidConfigs){
		// Both dictionaries are stored as given. The reader passes null fpidConfigs when the
		// chosen definition has no configurations. pid, name and isFactory are set by the caller
		// after construction.
		localesToOCD = locsToOCD; 
		fpidToConfigs = fpidConfigs;
	}
	
}
