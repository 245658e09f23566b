/*
 * Carries a request to run an action on a client-side CU, named by CU type, CU id and action id,
 * together with an argument object. writeObject streams the three strings and then the argument.
 * readObject reads them back in the same order into an instance made with the no-argument
 * constructor.
 */
package com.zalnoren.mprm.data.clientcu;

import com.zalnoren.mprm.commands.Command;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Additional MPRM Command - invokes an action on a Client-Side CU.
 */
public class ClientCUCommand implements Command{
	public static final String TYPE = "osgidm.clientcu.command";
	
	private String cuType;
	private String cuId;
	private String actionId;
	private Object actionArgs;
	
	/**
	 * Needed so a receiver can create an empty command and fill it through readObject.
	 */
	public ClientCUCommand(){
	}

	public ClientCUCommand(String cuType, String cuId, String actionId, Object actionArgs) {
		this.cuType = cuType;
		this.cuId = cuId;
		this.actionId = actionId;
		this.actionArgs = actionArgs;
	}

	public String getType() {
		return TYPE;
	}
	
	public void readObject(InputStream iStream) throws IOException {
		// Wraps the stream only when it is not already a DataInputStream, so the caller's stream
		// is read directly where possible.
		DataInputStream in = iStream instanceof DataInputStream ? (DataInputStream)iStream : new DataInputStream(iStream);
		
		cuType = StringStreamer.readString(in);
		cuId = StringStreamer.readString(in);
		actionId = StringStreamer.readString(in);
		// Fields must be read in the order writeObject writes them; reordering either method
		// breaks the wire format.
		actionArgs = ObjectStreamer.readValue(in);
	}

	public void writeObject(OutputStream oStream) throws IOException {
		DataOutputStream out = oStream instanceof DataOutputStream ? (DataOutputStream)oStream : new DataOutputStream(oStream);
		
		StringStreamer.writeString(out, cuType);
		StringStreamer.writeString(out, cuId);
		StringStreamer.writeString(out, actionId);
		ObjectStreamer.writeValue(out, actionArgs);
	}


	/** The CU type 
	 */
	public String getCuType() {
		return cuType;
	}

	/** The CU ID 
	 */
	public String getCuId() {
		return cuId;
	}

	/** The action ID 
	 */
	public String getActionId() {
		return actionId;
	}
	
	/** The action input arguments 
	 */
	public Object getActionArgs() {
		return actionArgs;
	}

	@Override
	public String toString(){
		// Renders as type[.id].action(args), e.g. "T[.1].run(null)".
		return "ClientCUCommand: " + cuType + "[." + cuId + "]." + actionId + "(" + actionArgs + ")";
	}
}
