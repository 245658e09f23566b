/*
 * Builds a dependency graph of metatype providers and yields an add order in which every provider
 * comes after the providers it depends on. addCUType, called on the node from getRoot, runs
 * addMTP, which reuses any node that find locates or else fetches the provider through getMTP,
 * reads its dependencies through getDependencies and adds each one recursively as abstract. Each
 * new node is linked both ways, with superMTP pointing to its dependencies and subMTP pointing
 * back, and its order is set one above its highest dependency. listSub then walks the subMTP links
 * and sorts the nodes by that order. A stack list shared across the recursion is used to skip
 * cyclic dependencies.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.clientcu.MTPInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Representation of a relation between MTPs.
 * The relations are used when produce the order in which metatypes 
 * could be added and removed.
 */
class MTPNode implements Comparable {
	/**
	 * Category passed to every agent.debug, agent.error and isDebugOn call in this class.
	 */
	public static final String CAT = "CUAGENT.MTP_NODE";
	/**
	 * When true, getMTP skips the version check against the CU admin, and getDependencies accepts
	 * a super type of any version.
	 */
	private static final boolean IGNORE_MTP_VERSIONS = Synchronizer.IGNORE_MTP_VERSIONS;

	/**
	 * Provider identificator.
	 */
	private final String id;
	/**
	 * May be null; comparisons go through the null-safe static equals.
	 */
	private final String version;
	/**
	 * Set when the node was created only as a dependency; addMTP clears it if the same id and
	 * version is later added directly, and never sets it back.
	 */
	private boolean isAbstract;
	/**
	 * Dependencies of this node; addMTP creates the list when it creates the node, so it stays
	 * null only on the root. subMTP holds the reverse links and is created on first use.
	 */
	private List superMTP;
	private List subMTP;

	/**
	 * 0 on the root and 1 for a node with no resolved dependency; otherwise one more than its
	 * highest super. Example: supers with orders 1 and 3 give 4.
	 */
	private int order;

	/**
	 * Private constructor.
	 */
	private MTPNode(String id, String version, boolean isAbstract) {
		this.id = id;
		this.version = version;
		this.isAbstract = isAbstract;

	}

	/**
	 * The root has null id and version, which is how addMTP finds it through find(null, null) as
	 * the fallback super.
	 */
	static MTPNode getRoot(){
		return new MTPNode(null, null, false);
	}

	/**
	 * Sorts by ascending order; any argument that is not an MTPNode compares as smaller than this
	 * node.
	 */
	public int compareTo(Object obj) {
		if(obj instanceof MTPNode)
			return this.order-((MTPNode)obj).order;
		return 1;
	}

	/**
	 * Only id and version count, so the list contains check in listSub treats nodes with different
	 * order or isAbstract as the same.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof MTPNode)
			return equals(((MTPNode)obj).id, id)
				&& equals(((MTPNode)obj).version, version);
		return false;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(id).append(':').append(version).append(':').append(isAbstract).append(' ')
			.append("(order: ").append(order).append(')');
		if(superMTP != null){
			sb.append("\n  super: ");
			// Walks the supers in reverse, and each super's toString prints its own supers in
			// turn.
			for(int i = superMTP.size(); i-- > 0;){
				MTPNode next = (MTPNode)superMTP.get(i);
				sb.append(next).append(", ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Add provider to this tree of relations.
	 * 
	 * @param cuType - provider identificator.
	 * @param cuVersion - version of the provider.
	 * @param agent
	 */
	void addCUType(String cuType, String cuVersion, Agent agent)
		throws ManagementException, IOException{
		// A fresh stack for each top-level add; the node comes back null when its provider cannot
		// be obtained.
		MTPNode node = addMTP(cuType, cuVersion, false, new LinkedList(), agent);
		if(Debug.TRACE_MTP && agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "addCUType: added: "+node);
	}

	
	/**
	 * List providers that are registered in relation with this one.
	 */
	List listSub(){
		// Collects every node reachable through subMTP, excluding this one.
		List list = new LinkedList();
		listSub(list);
		// Each node's order is greater than that of each of its supers, so after sorting every
		// provider is listed after the ones it depends on.
		Collections.sort(list);
		
		List infoList = new ArrayList(list.size());
		for(int i = 0; i < list.size(); i++){
			MTPNode next = (MTPNode)list.get(i);
			infoList.add(new MTPInfo(next.id, next.version, next.isAbstract));
		}
		return infoList;
	}
	
	/**
	 * Recursively list providers.
	 */
	private void listSub(List list){
		if(subMTP != null){
			for(Iterator i = subMTP.iterator(); i.hasNext();){
				MTPNode next = (MTPNode)i.next();
				// A node reachable through several supers is listed once and its subtree is walked
				// only the first time.
				if(!list.contains(next)){
					list.add(next);
					next.listSub(list);
				}
			}
		}
	}
	

	/**
	 * Finds node with given provider identificator.
	 */
	private MTPNode find(String id, String version){
		// Searches the subtrees under this node's direct supers first, then this node's own
		// subtree.
		MTPNode node = findSuper(id, version);
		if(node == null){
			node = findSub(id, version);
		}
		return node;
	}
	/**
	 * Finds node in superMTP tree.
	 */
	private MTPNode findSuper(String id, String version){
		if(equals(this.id, id)
				&& equals(this.version, version))
			return this;
		
		// Goes only one level up: it searches the subtree of each direct super, which also covers
		// sibling nodes.
		if(!(superMTP == null || superMTP.isEmpty())){
			for(Iterator i = superMTP.iterator(); i.hasNext();){
	   			MTPNode node = ((MTPNode)i.next()).findSub(id, version);
	   			if(node != null){
	   				return node;
	   			}
			}
		}
		return null;
	}
	/**
	 * Finds node in subMTP tree.
	 */
	private MTPNode findSub(String id, String version){
		if(equals(this.id, id)
				&& equals(this.version, version))
			return this;
		
		// Depth-first search in the order of the subMTP lists.
		if(!(subMTP == null || subMTP.isEmpty())){
			for(Iterator i = subMTP.iterator(); i.hasNext();){
	   			MTPNode node = ((MTPNode)i.next()).findSub(id, version);
	   			if(node != null){
	   				return node;
	   			}
			}
		}
		return null;
	}
	
	/**
	 * Recursively add provider.
	 * 
	 * @param stackList - used to detect dependency cycles.
	 */
	private MTPNode addMTP(String id, String version, boolean isAbstract
			, List stackList, Agent agent)
		throws ManagementException, IOException{
		//If MTP is not already registered in this relations tree.
		MTPNode node = find(id, version);
		// An existing node is reused; a direct (non-abstract) add upgrades it to concrete.
		if(node != null){
			if(!isAbstract && node.isAbstract){
				node.isAbstract = false;
			}
			return node;
		}

		node = new MTPNode(id, version, isAbstract);
		
		// Pushed before its dependencies are resolved, so the recursive calls see it as an
		// ancestor.
		stackList.add(0, node);
		
		MetaTypeProviderExtern mtp = getMTP(id, version, agent);
		// With no provider, the node is dropped unlinked and the caller receives null.
		if(mtp == null){
			stackList.remove(0);
			return null;
		}
		
		node.superMTP = new LinkedList();

		String[][] dependencyTypesIdAndVersion = getDependencies(id, mtp, agent);
		if(dependencyTypesIdAndVersion != null
				&& dependencyTypesIdAndVersion.length != 0){
			// Dependencies are visited from last to first.
			CHECK_NEXT_DEPENDENCY: for(int i = dependencyTypesIdAndVersion.length
					; i-- > 0;){
				// A dependency that matches any node still on the stack would close a cycle, so it
				// is skipped.
				for(int j = 0; j < stackList.size(); j++){
					MTPNode next = (MTPNode)stackList.get(j);
					if(next.id.equals(dependencyTypesIdAndVersion[i][0])
							&& equals(next.version, dependencyTypesIdAndVersion[i][1])){
						if(agent.isDebugOn(CAT, 4)){
							StringBuffer sb = new StringBuffer("addMTP: Cyclic dependency found! Chain: ");
							// The logged chain runs from the matched ancestor at index j down to
							// the current node at index 0, ending with the repeated dependency.
							for(int k = j+1; k-- > 0;){
								next = (MTPNode)stackList.get(k);
								sb.append(next.id).append(':').append(next.version).append(" -> ");
							}
							sb.append(dependencyTypesIdAndVersion[i][0]).append(':')
								.append(dependencyTypesIdAndVersion[i][1]).append('!');
							agent.debug(CAT, sb.toString());
						}
						//Ignore cyclic dependencies.
						continue CHECK_NEXT_DEPENDENCY;
					}
				}
				
				// Added as abstract; the call may return an existing node instead of a new one.
				MTPNode superType = addMTP(dependencyTypesIdAndVersion[i][0]
				   		, dependencyTypesIdAndVersion[i][1], true, stackList, agent);
				if(superType == null){
					String msg = "No dependency metatype: "+dependencyTypesIdAndVersion[i][0]
							+ ":" + dependencyTypesIdAndVersion[i][1]
							+ " for " + id + ":" + version + "!";
					agent.error(CAT, msg);
				}else {
					node.superMTP.add(superType);
					// Example: after supers of order 2 and then 1, the order is max(max(0, 3), 2)
					// = 3.
					node.order = Math.max(node.order, superType.order + 1);
				}
			}
		}
		
		// With no dependency resolved, the node hangs under the root at order 1.
		if(node.superMTP.isEmpty()){
			node.superMTP.add(find(null, null)/*MtpRoot*/);
			node.order = 1;
		}

		for(Iterator i = node.superMTP.iterator(); i.hasNext();){
			MTPNode superType = (MTPNode)i.next();
			if(superType.subMTP == null){
				superType.subMTP = new LinkedList();
			}
			superType.subMTP.add(node);
			
			if(Debug.TRACE_MTP && agent.isDebugOn(CAT, 4)){
				agent.debug(CAT, "addMTP: add relation: "+superType.id+":"+superType.version
						+" < "+id+":"+version);
			}
		}
		
		// Popped only after all dependencies are linked, so siblings do not see each other as
		// ancestors.
		stackList.remove(0);
		
		return node;
	}
	
	/**
	 * Get meta type provider by id and version.
	 * 
	 * @param MTPId - provider identificator.
	 * @param MTPVersion - provider version.
	 * @param agent
	 */
	private static MetaTypeProviderExtern getMTP(String MTPId
			, String MTPVersion, Agent agent)
		throws ManagementException, IOException{
		// A null requested version matches only a null current version; an
		// IllegalArgumentException from the lookup skips the check.
		if(!IGNORE_MTP_VERSIONS){
			try {
	    		String currentVersion = agent.getCUAdmin()
	    			.getControlUnitTypeVersion(MTPId);
	    		if(MTPVersion == null){
	    			if(currentVersion != null){
	    				if(agent.isDebugOn(CAT, 4))
	    					agent.debug(CAT, "getDependencies:     cuVersion differs: "
	                    			+currentVersion);
	    				return null;
	    			}
	    		}else if(!MTPVersion.equals(currentVersion)){
	    			if(agent.isDebugOn(CAT, 4))
	    				agent.debug(CAT, "getDependencies:     cuVersion differs: "
	    						+currentVersion);
		        	return null;
				}
			}catch(IllegalArgumentException e){
			}
		}
		
		try {
			return agent.getMetaDataManager()
					.getMetaTypeProvider(MTPId, false);
		}catch(Exception e){
	        agent.error(CAT, "Failed to get metatype for "+MTPId, e);
		}
		return null;
	}

	
	/**
	 * Produce all providers of which the given one is a subtype.
	 * 
	 * @param cuType - Identificator of the provider. 
	 * @param mtp
	 * @param agent
	 * @throws ManagementException
	 * @throws IOException
	 *
	 */
	private static String[][] getDependencies(String cuType, MetaTypeProvider mtp
			, Agent agent)
	    throws ManagementException, IOException{
		List result = new ArrayList();
		
		// Looks up the OCD whose id equals the provider id, with a null locale.
		ObjectClassDefinition ocd = mtp.getObjectClassDefinition(cuType, null);

		ObjectClassDefinition[] nested = null;
		AttributeDefinition superAD = null;
		
		// Both extension interfaces provide nested OCDs and a "super" attribute; a plain OCD
		// yields neither.
		if(ocd instanceof ObjectClassDefinitionEx){
			nested = ((ObjectClassDefinitionEx)ocd).getObjectClassDefinitions();
			
			superAD = ((ObjectClassDefinitionEx)ocd).getAttributeDefinition("super");
		}else if(ocd instanceof com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx) {
			nested = ((com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx)ocd).getObjectClassDefinitions();

			superAD = ((com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx)ocd).getAttributeDefinition("super");
		}

		if (superAD != null) {
			// Super type ids are taken from the default values of the "super" attribute, which
			// must be of STRING type.
			String superTypes[] = superAD.getDefaultValue();
            if (superTypes != null) {
                if (superAD.getType() != AttributeDefinition.STRING) {
                	agent.error(CAT, "getDependencies: Malformed attribute definition for super types. " +
                			"Declared type is: " + superAD.getType() + "!");
                } else {
                	String version = null;
                	Dictionary props = null;

                	if(superAD instanceof AttributeDefinitionEx){
                		props = ((AttributeDefinitionEx)superAD).getProperties();
                	}else if(superAD instanceof com.zalnoren.mbs.services.metatype.AttributeDefinitionEx){
                		props = ((com.zalnoren.mbs.services.metatype.AttributeDefinitionEx)superAD).getProperties();
                	}
                	if(props != null){
                		// A single required version applies to every listed super type.
                		version = (String)props.get("mbs.control.version");
                	}
                    for (int i = 0; i < superTypes.length; i++) {
                    	String currentVersion = agent.getMetaDataManager().
                    		getMetaTypeProviderVersion(superTypes[i]);
                    	// The entry stores the provider's current version, not the required one,
                    	// and is added only if that version is non-null or the provider itself can
                    	// be fetched.
                    	if(IGNORE_MTP_VERSIONS || (version == null)
                    			|| version.equals(currentVersion)){
	                    	if(currentVersion != null
	                    			|| (agent.getMetaDataManager().
	                    					getMetaTypeProvider(superTypes[i], false) != null)){
	                    		result.add(new String[] {superTypes[i], currentVersion});
	                    	}
                    	}
                    }
                }
            }
        }
    
		// Next come the metatype ids referenced by the attributes of the OCD itself and then of
		// each nested OCD, the nested ones from last to first.
		addMetatypeIds(ocd, result, agent);
		
		if(nested != null){
			for(int i = nested.length; i-- > 0;){
	    		addMetatypeIds(nested[i], result, agent);
	    	}
		}
		// Returns null rather than an empty array; addMTP handles both the same way.
		return result.isEmpty() ? null 
				: (String[][])result.toArray(new String[result.size()][2]);
	}

	/**
	 * Add metatype for the attributes in given OCD.
	 * 
	 * @param ocdRoot - Checked object class definition.
	 * @param result - List where the found metatypes are added.
	 * @param agent
	 * @throw ManagementException
	 *
	 */
	private static void addMetatypeIds(ObjectClassDefinition ocdRoot, List result, Agent agent)
		throws ManagementException{
    	final AttributeDefinition[] ads = ocdRoot
    			.getAttributeDefinitions(ObjectClassDefinition.ALL);
        if(ads != null)
        	for(int i = ads.length; i-- > 0;){
        		Dictionary props = null;
        		if(ads[i] instanceof AttributeDefinitionEx){
        			props = ((AttributeDefinitionEx)ads[i]).getProperties();
        		}else if(ads[i] instanceof com.zalnoren.mbs.services.metatype.AttributeDefinitionEx){
        			props = ((com.zalnoren.mbs.services.metatype.AttributeDefinitionEx)ads[i]).getProperties();
        		}
        		if(props != null){
        			// At this point derive metatype from metatype id
        			final String metatype = (String)props.get("metatype.id");
        			addMetatypeId(metatype, result, agent);
        		}
        	}
    }

	/**
	 * Add new metatype id and version to the list.
	 * 
	 * @param metatype
	 * @param result
	 * @param agent
	 * @throws ManagementException 
	 */
	private static void addMetatypeId(String metatype, List result, Agent agent)
		throws ManagementException{
		if(metatype == null)//Check.
			return;
		
		final String version = agent.getMetaDataManager()
				.getMetaTypeProviderVersion(metatype);

		// Scans every entry so far, including super types, so a pair with the same id and version
		// is added at most once.
		for(int j = result.size(); j-- > 0;){
			final String[] next = (String[])result.get(j);
			if(equals(next[0], metatype)
					&& equals(next[1], version))
				return;
		}
		result.add(new String[]{metatype, version});
	}
	
	/**
	 * Return {@code true} when both params are {@code null}
	 * or needed string comparison returns {@code true}.
	 */
    private static boolean equals(String s1, String s2){
    	// Two nulls are equal; null and a non-null string are not.
    	if(s1 == null)
    		return s2 == null;
    	if(s2 == null)
    		return false;
    	return s1.equals(s2);
    }
}
