/*
 * Parses one clause of a semicolon-separated manifest header, such as
 * a.b;c.d;version="[1.0,2.0)";resolution:=optional, into package names, a package version range, a
 * required bundle name and version range, an optional flag and leftover attributes. The
 * constructor sets defaults and then calls parse, which splits the text on ';' and sends each part
 * to the matching handler. The getters then read the filled fields, turning version strings into
 * numbers through BundleUtilities.codeBundleVersion. The static helpers check version strings and
 * need no instance.
 */
package com.zalnoren.mprm.util.bundles;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Package {
    /**
     * Prefixes are matched with startsWith on the trimmed part, so they must appear exactly, in
     * lowercase and with no space before '='; a part like "version = 1.0" falls through to
     * parseAttribute instead.
     */
    public static String     VERSION_ATTRIBUTE           = "version=";
    public static String     SPECIFICATION_VERSION       = "specification-version=";
    public static String     SYMBOLICNAME_ATTRIBUTE      = "bundle-symbolic-name=";
    public static String     BUNDLE_VERSION              = "bundle-version=";
    public static String     RESOLUTION                  = "resolution";
    public static String     RESOLUTION_OPTIONAL         = RESOLUTION+":="+"optional";
    public static String     MANDATORY_ATTRIBUTES        = "mandatory:"; 

    private String           packageValue;
    /**
     * Names are kept in the order they appear; only parts without '=' land here.
     */
    private Vector           package_names;
    /**
     * Maps each attribute key to a Vector of String values, filled by parseAttribute.
     */
    private Hashtable        attributes;
    private String           requireBundleSymbolicName;
    /**
     * Starts true and is cleared only by a resolution:=optional part.
     */
    private boolean          mandatory;
    private BundleVersion    packageVersion;
    private BundleVersion    requireBundleVersion;

    /**
     * The fields must be set before parse runs, because parse writes into both BundleVersion
     * objects and the collections; a quoted value without its closing quote, or a range without
     * ',', makes the constructor throw.
     */
    public Package(String packageValue) throws Exception{
        this.packageValue = packageValue;
        this.package_names = new Vector();
        this.attributes = new Hashtable();
        this.mandatory = true;
        this.packageVersion = new BundleVersion();
        this.requireBundleVersion = new BundleVersion();

        this.parse();
    }

    public String[] getPackageNames(){
        // Copies the names into a new array, so changing the array leaves this object unchanged.
        String[] result = new String[this.package_names.size()];
        this.package_names.copyInto(result);
        return result;
    }

    public String getRequireBundle(){
        return this.requireBundleSymbolicName;
    }

    public String getRequireBundleVersion(){
        // Gives null when no bundle-version part was seen, "1.0+" for a single version, and range
        // form such as "[1.0, 2.0)" otherwise.
        return this.requireBundleVersion.toString();
    }
    
    public boolean includeRequireBundleVersionFloor(){
        return this.requireBundleVersion.includeFloor;
    }

    public boolean includeRequireBundleVersionCeiling(){
        return this.requireBundleVersion.includeCeiling;
    }

    public String getStringRequireBundleVersion(){
        return this.requireBundleVersion.floor;
    }

    /**
     * -1 marks an absent floor; otherwise the string is coded into a long by BundleUtilities.
     */
    public long getRequireBundleVersionFloor() throws Exception{
        if (this.requireBundleVersion.floor == null){
            return -1;
        }
        return BundleUtilities.codeBundleVersion(this.requireBundleVersion.floor);
    }

    public long getRequireBundleVersionCeiling() throws Exception{
        if (this.requireBundleVersion.ceiling == null){
            return -1;
        }
        return BundleUtilities.codeBundleVersion(this.requireBundleVersion.ceiling);
    }

    public boolean isMandatory(){
        return this.mandatory;
    }
    
    public boolean includeFloor(){
        return this.packageVersion.includeFloor;
    }
    
    public boolean includeCeiling(){
        return this.packageVersion.includeCeiling;
    }
    
    public String getStringVesion(){
        return this.packageVersion.floor;
    }
    
    public long getFloor() throws Exception{
        return BundleUtilities.codeBundleVersion(this.packageVersion.floor);
    }

    /**
     * -1 marks a range with no upper end, as for a plain version like 1.0.
     */
    public long getCeiling() throws Exception{
        if (this.packageVersion.ceiling != null){
            return BundleUtilities.codeBundleVersion(this.packageVersion.ceiling);
        }
        return -1;
    }

    /**
     * Returns the table held by this object, not a copy, so a caller's changes show up here.
     */
    public Hashtable getParameters(){
        return this.attributes;
    }

    private void parse() throws Exception{
        // StringTokenizer drops empty parts, and it splits on every ';', so a ';' inside a quoted
        // value splits that value too.
        StringTokenizer tokenizer = new StringTokenizer(this.packageValue, ";");
        String equal = "=";
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            token = token.trim();
            int index = token.indexOf(equal); 
            // A part with no '=' is a package name; parts that are blank after trimming are
            // skipped.
            if (index == -1){
                token = token.trim(); 
                if (token.length() > 0){ 
                	this.package_names.addElement(token);  
        	}
    	        continue;
    	    }
    	    
            // version= and specification-version= both fill packageVersion, so when both appear
            // the later one overwrites the fields it sets.
            if (token.startsWith(Package.VERSION_ATTRIBUTE)){
                String versionRange = token.substring(Package.VERSION_ATTRIBUTE.length()).trim();                      
                parseVersion(this.packageVersion, versionRange);
            } else if (token.startsWith(Package.SPECIFICATION_VERSION)){
                String versionRange = token.substring(Package.SPECIFICATION_VERSION.length()).trim();                      
                parseVersion(this.packageVersion, versionRange); 
            } else if (token.startsWith(Package.SYMBOLICNAME_ATTRIBUTE)){
                this.requireBundleSymbolicName = token.substring(Package.SYMBOLICNAME_ATTRIBUTE.length()).trim(); 
            } else if (token.startsWith(Package.BUNDLE_VERSION)){
                String versionRange = token.substring(Package.BUNDLE_VERSION.length()).trim();                      
                parseVersion(this.requireBundleVersion, versionRange); 
            } else if (token.startsWith(Package.RESOLUTION)){
                if (token.indexOf(Package.RESOLUTION_OPTIONAL) != -1){
                    this.mandatory = false;
                }
            } else { 
        	parseAttribute(token);
            }
        }
    }

    private void parseSpecificationVersion(BundleVersion bundleVersion, String version) throws Exception{
        version = version.trim();
  	String versionRange = version.substring(Package.SPECIFICATION_VERSION.length()).trim();
    	boolean quotes = versionRange.startsWith("\"");
    	if (quotes){
    	    versionRange = versionRange.substring(1);
    	    int index = versionRange.indexOf("\"");
    	    if (index == -1){
                throw new Exception("Error package name : "+this.packageValue+"!");
    	    }
    	    bundleVersion.floor = versionRange.substring(0, index).trim();
    	} else {
    	    int index = versionRange.indexOf(";");
    	    if (index == -1){
    		bundleVersion.floor = versionRange;
    	    } else {
    		bundleVersion.floor = versionRange.substring(0, index).trim();
    	    }
    	}
    }
    
    /**
     * Trace for [1.0, 2.0) in quotes: the opening quote is dropped, '[' sets includeFloor, floor
     * is "1.0" before the comma, ')' is found so includeCeiling is false, and ceiling is "2.0";
     * the closing quote after ')' is ignored.
     */
    private void parseVersion(BundleVersion bundleVersion, String versionRange) throws Exception{
        boolean interval = false;
        
        versionRange = versionRange.trim();
    	// Only the opening quote is stripped here; the branches below cut the text off before the
    	// closing one.
    	boolean quotes = versionRange.startsWith("\"");
    	if (quotes){
            versionRange = versionRange.substring(1).trim();
    	}
    	    
    	if (versionRange.startsWith("[")){
            interval = true;
            bundleVersion.includeFloor = true;
    	} else if (versionRange.startsWith("(")){
    	    interval = true;
    	    bundleVersion.includeFloor = false;
    	}
    	    
    	if (interval == true){
            versionRange = versionRange.substring(1).trim();
    	    int index1 = versionRange.indexOf(",");
    	    if (index1 == -1){
                throw new Exception("Error package name : "+this.packageValue+"!");
    	    }
    	    bundleVersion.floor = versionRange.substring(0, index1).trim();
    	    // A ')' anywhere after the opening bracket wins over ']'; only when no ')' exists is
    	    // ']' used and the ceiling counted inclusive.
    	    int index2 = versionRange.indexOf(")");
    	    if (index2 == -1){
    	        index2 = versionRange.indexOf("]");
    	        bundleVersion.includeCeiling = true;
    	    } else {
    		bundleVersion.includeCeiling = false;
    	    }
    	    bundleVersion.ceiling = versionRange.substring(index1+1, index2).trim();
    	} else if (quotes){                 
    	    int index = versionRange.indexOf("\"");
    	    if (index == -1){
                throw new Exception("Error package name : "+this.packageValue+"!");
    	    }
    	    bundleVersion.floor = versionRange.substring(0, index).trim();
    	} else {
    	    // Parts coming from parse hold no ';', so here the whole trimmed text becomes the
    	    // floor.
    	    int index = versionRange.indexOf(";");
    	    if (index == -1){
    		bundleVersion.floor = versionRange;
    	    } else {
    		bundleVersion.floor = versionRange.substring(0, index).trim();
    	    }
    	}
    }
    
    /**
     * For foo="a, b" the quoted text is split on commas into "a" and "b"; for foo=bar the Vector
     * holds just "bar". A later part with the same key replaces the earlier Vector.
     */
    private void parseAttribute(String attribute) throws Exception{
    	attribute = attribute.trim();
    	String equal = "=";
    	int index = attribute.indexOf(equal);
    	String key = attribute.substring(0, index);
    	index++;
    	// Skips whitespace after '=', so foo= "a" still finds the opening quote.
    	for(;index < attribute.length() && Character.isSpace(attribute.charAt(index)); index++);
    	Vector values = new Vector();
    	if(index < attribute.length() && attribute.charAt(index) == '\"'){ 
    	    int last = attribute.indexOf("\"", index+1);
    	    if (last == -1){
                throw new Exception("Error package name : "+packageValue+"!");
    	    }
    	    StringTokenizer tokenizer = new StringTokenizer(attribute.substring(index+1, last), ",");
    	    while(tokenizer.hasMoreTokens()){
    		values.addElement(tokenizer.nextToken().trim());  
    	    }
    	} else {
    	    values.addElement(attribute.substring(index).trim());
    	}
    	attributes.put(key, values);
    }

    
    /**
     * Holds a range as raw strings; both bounds default to inclusive, and a null floor means no
     * version was given.
     */
    class BundleVersion {
        String  floor = null;
        String  ceiling = null;
        boolean includeFloor = true;
        boolean includeCeiling = true;

        public String toString(){
            if (this.floor == null){
                return null;
            }
            
            if (this.ceiling == null){
                return this.floor + "+";
            }
            
            return (this.includeFloor ? "[":"(") + this.floor + ", "+this.ceiling+(this.includeCeiling ? "]":")");
        }
    }

    /**
     * True only for a non-empty string of ASCII letters, digits, '_' and '-'; "beta-1" passes,
     * while "beta.1" and "rc+1" fail.
     */
    public static boolean isTooken(String element){
        if (element == null || element.length() == 0){
            return false;
        }
        
        for(int k = 0; k < element.length(); k++){
            char ch = element.charAt(k);
            if (!(ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '_' || ch == '-')){
                return false;
            }
        }

        return true;
    }

    /**
     * Null or empty passes. "1.2.3.beta-1" passes, "1.2.3.4.5" fails the count check, and "1.x"
     * throws NumberFormatException from parseInt. StringTokenizer skips empty parts, so "1..2" is
     * read as two parts.
     */
    public static void validateVersion(String version) throws Exception {
        if (version == null || version.equals("")) return;
        StringTokenizer parser = new StringTokenizer(version, ".");
        int count = parser.countTokens() ;
        if ( count > 4 ) throw new Exception("Invalid version syntax.");
        for (int i = 0 ; i< count;i++){
	        String s = parser.nextToken(); 
	        if (i < 3) {
	        	Integer.parseInt(s);
	        } else if (!isTooken(s)) throw new Exception("Invalid version syntax.") ;
        }
    }
}
