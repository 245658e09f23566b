package com.zalnoren.mprm.util.metatype.osgi;

import com.zalnoren.mprm.debug.Log;
import com.zalnoren.mprm.util.bundles.LocalizationUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;

/**
 * This class is responsible for the creation of {@link MTProvider} instances
 * based on the input provided. The input here is a JAR file, containing a 
 * given folder, or a containing a given category of files.
 * This use of the <code>MTProviderReader</code> is according to the
 * OSGi MetaType specification.
 */
public class MTProviderReader {

	/**
	 * This is the path to the folder containing the metatype resources.
	 */
	public static final String MTP_BASE_DIR	= "OSGI-INF/metatype";
	
	/**
	 * This method will parse the given
	 * {@link InputStream} and will create {@link MTProvider}
	 * members, based on the information it provides with the data from 
	 * <code>localizationFiles</code> <code>Hashtable</code>.
	 * 
	 *  This method will operate only on JAR files
	 * 
	 * @param in the {@link InputStream} containing the resources to be parsed. 
	 * @return an array of {@link MTProvider}s
	 * @throws IOException
	 */
	public static MTProvider[] readOSGiCOnfigurations(InputStream in) throws IOException {
		// entries maps directory to (file name to bytes). localizationFiles maps the full entry
		// name to bytes.
		Hashtable entries = new Hashtable(5, 2);
		Hashtable localizationFiles = new Hashtable(5, 2);

		byte[] buffer = new byte[4096];
		ByteArrayOutputStream entryWriter	= null;
		ZipInputStream zipReader	= new ZipInputStream(in);
		try {
			ZipEntry zipEntry	= null;
			while( (zipEntry = zipReader.getNextEntry()) != null ) {
				String entryName = zipEntry.getName();
				// XML is read only under the base directory, but .properties files are read from
				// anywhere in the archive.
				boolean read = (entryName.startsWith(MTP_BASE_DIR) && entryName.endsWith(".xml")) 
								|| entryName.endsWith(".properties");
				
				if( !zipEntry.isDirectory() && read ) {
					// A new buffer per entry. read returns -1 at the end of the current entry, not
					// at the end of the archive.
					entryWriter = new ByteArrayOutputStream();
					
					int bytesRead	= 0;
					while((bytesRead = zipReader.read(buffer)) != -1) {
						entryWriter.write(buffer, 0, bytesRead);
					}
					
					processMTPResource(entryName, entryWriter.toByteArray(), entries, localizationFiles);
				}
			}
		}
		finally{
			// Close failures are ignored, so they do not replace an exception thrown while
			// reading.
			try{
				in.close();
				zipReader.close();
			}catch(Exception exc){
			}
		}
			
		
		// Everything is collected before parsing, so every XML sees all localization files
		// whatever their order in the archive.
		return buildOSGiCOnfigurations(entries, localizationFiles);
	}
	
	/**
	 * This method will parse the resources of the <code>bundle</code>
	 * and will create {@link MTProvider} members based on the information 
	 * it provides with the data from <code>localizationFiles</code> <code>Properties</code> file.
	 * 
	 * @param bundle the {@link Bundle} containing the resources to be parsed. 
	 * @return an array of {@link MTProvider}s
	 * @throws IOException
	 */
	public static MTProvider[] readOSGiCOnfigurations(Bundle bundle) throws IOException {
		Hashtable entries = new Hashtable(5, 2);
		Hashtable localizationFiles = new Hashtable(5, 2);

		byte[] buffer = null;
		
		
		// Unlike the stream variant, .properties files are found only under the base directory. A
		// failing entry is logged and skipped, and the rest are still read.
		Enumeration entryURLs = bundle.findEntries(MTP_BASE_DIR, "*.xml", true);
		if( entryURLs != null ) {
			buffer = new byte[4096];
			while( entryURLs.hasMoreElements() ) {
				URL xml = (URL)entryURLs.nextElement();
				try{

					// The key is trimmed to start at the base directory, so bundle and archive
					// keys agree: ".../OSGI-INF/metatype/a.xml" gives dir "OSGI-INF/metatype" and
					// name "a.xml".
					String entryName = getEntryName(xml);
					String dir = entryName;
					int index = entryName.lastIndexOf('/');
					// With no slash, or only a leading one, the whole name is both the directory
					// key and the file name.
					if( index > 0 ) {
						dir = entryName.substring(0, index);
						entryName = entryName.substring(index + 1);
					}
					Hashtable tmp = (Hashtable)entries.get(dir);
					if( tmp == null ) {
						tmp = new Hashtable(5, 2);
						entries.put(dir, tmp);
					}
					tmp.put(entryName, read(xml, buffer));
				}catch(Exception exc){
				    Log.warning(MTProviderConstants.DEBUG, "Error while processing entry '" + xml + "'. Details: ", exc);
				}
			}
		}

		entryURLs = bundle.findEntries(MTP_BASE_DIR, "*.properties", true);
		if( entryURLs != null ) {
			if( buffer == null ) {
				buffer = new byte[4096];
			}
			while( entryURLs.hasMoreElements() ) {
				URL url = (URL)entryURLs.nextElement();
				try{
				localizationFiles.put( getEntryName(url), read(url, buffer));
				}catch(Exception exc){
                    Log.warning(MTProviderConstants.DEBUG, "Error while processing entry '" + url + "'. Details: ", exc);
				}
			}
		}

		return buildOSGiCOnfigurations(entries, localizationFiles);
	}
	
	
	/**
	 * This method will process the given resource and will update the given <code>entries</code>
	 * or <code>localizationFiles</code> <code>Hashtables</code>.
	 * 
	 * @param entryName
	 * @param bytes
	 * @param entries
	 * @param localizationFiles
	 */
	public static void processMTPResource(String entryName, byte[] bytes, Hashtable entries, Hashtable localizationFiles) {
		// Properties keep their full path as key. Every other name is split into directory and
		// file name, as the bundle variant does.
		if( entryName.endsWith(".properties") ) {
			localizationFiles.put(entryName, bytes); 
		} else {
			String dir = entryName;
			int index = entryName.lastIndexOf('/');
			if( index > 0 ) {
				dir = entryName.substring(0, index);
				entryName = entryName.substring(index + 1);
			}
			Hashtable tmp = (Hashtable)entries.get(dir);
			if( tmp == null ) {
				tmp = new Hashtable(5, 2);
				entries.put(dir, tmp);
			}
			tmp.put(entryName, bytes);
		}
	}
	
	/**
	 * This method will build the {@link MTProvider}s collection from the provided tables.
	 *  
	 * @param entries
	 * @param localizationFiles
	 * @return array of {@link MTProvider}s
	 */
	public static MTProvider[] buildOSGiCOnfigurations(Hashtable entries, Hashtable localizationFiles) {
		Vector result = new Vector(5, 2);

		Enumeration dirs = entries.keys();
		while( dirs.hasMoreElements() ) {
			Hashtable tmp = (Hashtable)entries.get(dirs.nextElement());
			Enumeration names = tmp.keys();
			while( names.hasMoreElements() ) {
				String name = (String)names.nextElement();
				if( name.endsWith(".xml") ) {
					byte[] array = (byte[])tmp.get(name);
					// The byte order mark is removed before parsing.
					Hashtable ocd = OCDCreator.parse( name, new ByteArrayInputStream(checkEncoding(array)), localizationFiles );
					if( ocd != null ) {
						Enumeration pids = ocd.keys();
						while( pids.hasMoreElements() ) {
							String pid = (String)pids.nextElement();
							OCDefinition[] ocds = (OCDefinition[]) ocd.get(pid);
							Hashtable localesToOCD = new Hashtable(ocd.size() * 4 / 3 + 1);
							String[] locales = new String[ocds.length];
							for (int i = 0; i < ocds.length; i++) {
								// If a locale appears twice, the later definition wins in the map,
								// but the array keeps both.
								localesToOCD.put(ocds[i].locale, ocds[i]);
								locales[i] = ocds[i].locale;
							}

							/* Find suitable locale for pre-load at the beginning */
							String suitable = getExistingLocale(Locale.getDefault().toString(), locales);

							if( suitable == null && localesToOCD.containsKey("*") ) {
								suitable = "*";
							} 
							
							if (suitable == null) {
								suitable = getExistingLocale(Locale.US.toString(), locales);
								if (suitable == null) {
									suitable = getExistingLocale(Locale.UK.toString(), locales);
									if (suitable == null) {
										suitable = getExistingLocale(Locale.CANADA.toString(), locales);
										if (suitable == null) {
											suitable = getExistingLocale(Locale.ENGLISH.toString(), locales);
										}
									}
								}
							}

							if (suitable == null) {
								// Relies on at least one definition per pid; an empty array fails
								// here.
								suitable = locales[0];
							}

							OCDefinition toput = (OCDefinition)localesToOCD.get(suitable);
							Hashtable localesToOCD1 = new Hashtable(2);
							// Only the chosen locale is kept. "*" is stored under "en".
							localesToOCD1.put("*".equals(suitable) ? Locale.ENGLISH.toString() : suitable, toput);
							Hashtable fpidToConfigs1 = null;
							// Factory configurations are keyed by the definition id, and the table
							// stays null when there are none.
							if( toput.configs != null && toput.configs.size() > 0 ) {
								fpidToConfigs1 = new Hashtable(5, 2);
								fpidToConfigs1.put(toput.getID(), toput.configs);
							}
							MTProvider provider = new MTProvider(localesToOCD1, fpidToConfigs1);
							provider.pid = toput.getID();
							provider.name = toput.getName();
							if( provider.name == null ) {
								// For example, "Configuration Meta Data (org.x)" for pid org.x.
								provider.name = "Configuration Meta Data (" + provider.pid + ')'; 
							}
							provider.isFactory = toput.isFactory();
							result.addElement(provider);
						}
					}
				}
			}
		}


		MTProvider[] mtp = new MTProvider[result.size()];
		result.copyInto(mtp);
		
		return mtp;
	}
	
	/**
	 * This method will copy the contents of the given <code>url</code> to a <code>byte[]</code>.
	 * 
	 * @param url
	 * @param buffer
	 * @return a byte[] containing the contents of the <code>url</code>
	 * @throws IOException
	 */
	private static final byte[] read(URL url, byte[] buffer) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		InputStream is = url.openStream();
		// A null stream yields an empty array.
		if( is != null ) {
			try{
				int read	= -1;
				while((read = is.read(buffer)) != -1) {
					baos.write(buffer, 0, read);
				}
			}finally{
				is.close();
			}
		}
		return baos.toByteArray();
	}
	
	/**
	 * This method will return the name of the entry represented by the <code>entityURL</code> URL
	 * 
	 * @param entityURL
	 * @return name of the entry
	 */
	private static String getEntryName(URL entityURL) {
		String entityName = entityURL.toString();

		// The first occurrence of the base directory is used. Without one, the whole URL string is
		// returned.
		int index = entityName.indexOf(MTP_BASE_DIR);
		if( index == -1 ) {
			return entityName;
		}

		return entityName.substring(index);
	}

	/**
	 * Finds the given locale, or its closest parent locale, in <code>locales</code>.
	 * 
	 * @param locale
	 * @param locales
	 * @return locale existing in <code>locales</code>
	 */
	private static String getExistingLocale(String locale, String[] locales) {
		// Drops the last "_" part on each miss: "de_DE_EURO", then "de_DE", then "de". The match
		// returned may be a parent. Null locales give null.
		if( locales != null ) {
			for (int i = 0; i < locales.length; i++) {
				if (locales[i].equals(locale)) {
					return locale;
				}
			}

			int index = locale.lastIndexOf('_');

			if (index > -1) {
				return getExistingLocale(locale.substring(0, index), locales);
			}
		}

		return null;
	}

	/**
	 * Removes a leading byte order mark, if there is one.
	 */
	private static byte[] checkEncoding(byte[] array){
		// Drops three leading bytes when isUTF8File matches, or two when isUnicodeFile matches.
		// Otherwise the same array is returned.
		if (LocalizationUtilities.isUTF8File(array)) {
			int newArraySize = array.length-3;
			byte[] newarray= new byte[newArraySize];
			System.arraycopy(array, 3, newarray, 0, newArraySize);
			return newarray;
		} else if (LocalizationUtilities.isUnicodeFile(array)) {
			int newArraySize = array.length-2;
			byte[] newarray= new byte[newArraySize];
			System.arraycopy(array, 2, newarray, 0, newArraySize);
			return newarray;
		}
		return array;
	}
}
