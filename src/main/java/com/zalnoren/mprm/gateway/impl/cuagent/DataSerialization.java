/*
 * Encodes and decodes the binary request and reply messages exchanged over a Message/Packet
 * transport for the control-unit agent. readMessage parses a request's common prefix (a request id
 * and one type byte) and reads the fields that request kind carries. It then hands them to a
 * ConnectionServingState callback, together with a reply type name derived from the request's
 * type. The write methods lay out replies as a header (request id, reply type byte, error flag)
 * followed by a type-specific payload, and createCommonMessage builds a header that can carry an
 * error text and stack trace. A system property turns on hex dumps of incoming bytes to standard
 * output.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.welnetra.services.cup.data.CUEventSubscription;
import org.welnetra.services.cup.data.HEventSubscription;
import org.welnetra.services.cup.data.SVEventSubscription;
import org.welnetra.services.metatype.MetaTypeProviderExtern;

/**
 * All members are static; the names used for type bytes and request modes come from
 * MessageConstants.
 */
public class DataSerialization implements MessageConstants {

    /**
     * Fields are consumed strictly in wire order, so any change to a case's reads must keep the
     * sender's layout; an unknown type byte or request mode ends in an IOException.
     */
    public static void readMessage(Message message, ConnectionServingState messageProcessor, Packet packet) throws IOException {
        DataInputStream in = message.getInput();
        String messageType = message.getType();
        // Every callback gets this name as its reply type, e.g. a message of type "X" is answered
        // with type "X.resp".
        String respType = messageType + ".resp";
        
        // In debug mode the whole remaining input is drained into memory and dumped, then in is
        // replaced by a stream over the same bytes so the parsing below still starts at the first
        // byte.
        if(DataSerialization.debugOn()) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            byte[] buff = new byte[2048];
            int c= 0;
                
            try {
                while((c = in.read(buff)) != -1) {
                    bOut.write(buff, 0, c);
                }
                
                byte[] bytes = bOut.toByteArray();
                DataSerialization.dump(bytes);
                    
                in = new DataInputStream(new ByteArrayInputStream(bytes));
                    
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        // read common items and delegate
        String requestId = StringStreamer.readString(in);
        
        // read() yields one unsigned byte 0–255, or -1 at end of stream, and that value selects
        // the request kind.
        int msgType = in.read();

        // Set by each case that carries a control-unit type, from that case's own payload.
        String cuType = null;

        switch (msgType) {
        
        
            case GENERAL_REQUEST_MESSAGE: // general request
                messageProcessor.processGeneralRequest(requestId, respType, packet);
                break;
                
            case SUBSCRIBE_MESSAGE: // subscribe
            {
                String subscriptionId = StringStreamer.readString(in);
                
                // Each optional subscription part is preceded by a presence byte where any
                // non-zero value means present; the parts are read in the order CU, SV, H, state
                // interfaces, and absent ones stay null.
                CUEventSubscription cuSubscription = null;
                if (in.read() != 0) {
                    cuSubscription = new CUEventSubscription();
                    cuSubscription.read(in);
                }

                SVEventSubscription svSubscription = null;
                if (in.read() != 0) {
                    svSubscription = new SVEventSubscription();
                    svSubscription.read(in);
                }

                HEventSubscription hSubscription = null;
                if (in.read() != 0) {
                    hSubscription = new HEventSubscription();
                    hSubscription.read(in);
                }

                Dictionary stateInterfaces = null;
                if (in.read() != 0) {
                    // State interfaces are decoded into a Hashtable instance.
                    stateInterfaces = DictionaryStreamer.readDictionary(in, Hashtable.class);
                }

                messageProcessor.processSubscribe(requestId, subscriptionId, cuSubscription,
                        svSubscription, hSubscription, stateInterfaces, respType, packet);

                break;
            }

            case CU_TYPES_MESSAGE: // control unit types
                messageProcessor.processCUTypesRequest(requestId, respType, packet);
                break;

            case GET_CUNITS_MESSAGE: // control units
            {
                // Every listing request starts with type, mode byte, parent-info flag and name
                // list, then a request-mode byte that decides which extra fields follow.
                cuType = StringStreamer.readString(in);
                int cuMode = in.read();
                boolean reqParentInfo = in.readBoolean();
                String[] svNamesList = StringStreamer.readStringArray(in);
                int reqMode = in.read();
                switch (reqMode) {
                    case ALL_REQ_MODE: // list all
                        messageProcessor.processListControlUnits(requestId, cuType, cuMode, svNamesList, reqParentInfo, respType, packet);
                        break;
                    case SUB_REQ_MODE: // sub control units of a parent
                    {
                        // Parent type is read before parent id.
                        String parentType = StringStreamer.readString(in);
                        String parentId = StringStreamer.readString(in);
                        messageProcessor.processGetSubControlUnits(requestId, cuType, cuMode, svNamesList, reqParentInfo, parentType, parentId, respType, packet);
                        break;
                    }
                    case ENUM_REQ_MODE: // filter by ids
                    {
                        String[] cuIds = StringStreamer.readStringArray(in);
                        messageProcessor.processGetControlUnits(requestId, cuType, cuMode, svNamesList, reqParentInfo, cuIds, respType, packet);
                        break;
                    }
                    case FIND_REQ_MODE: // filter by finder
                    {
                        String finderId = StringStreamer.readString(in);
                        // Finder arguments arrive as one value in ObjectStreamer's encoding.
                        Object arguments = ObjectStreamer.readValue(in);
                        messageProcessor.processFindControlUnits(requestId, cuType, cuMode, svNamesList, 
                               reqParentInfo, finderId, arguments, respType, packet);
                          break;
                    }
                    default:
                        // By this point the shared listing prefix has already been consumed from
                        // the stream.
                        throw new IOException("Unkown request mode in get control units.");
                }
                break;
            }

            case INVOKE_MESSAGE: // invoke action
            {
                // The target is addressed by type and id, followed by the action id and its
                // argument value.
                cuType = StringStreamer.readString(in);
                String cuId = StringStreamer.readString(in);
                String actionId = StringStreamer.readString(in);
                Object arguments = ObjectStreamer.readValue(in);
                messageProcessor.processInvokeAction(requestId, cuType, cuId, actionId,
                        arguments, respType, packet);
                break;
            }
            
            case CREATE_CU_MESSAGE: // create control unit
            {
                cuType = StringStreamer.readString(in);
                String constructorId = StringStreamer.readString(in);
                Object arguments = ObjectStreamer.readValue(in);
                messageProcessor.processCreateControlunit(requestId, cuType, constructorId,
                        arguments, respType, packet);
                break;
            }
            
            case DESTROY_CU_MESSAGE: // destroy control unit
            {
                cuType = StringStreamer.readString(in);
                String cuId = StringStreamer.readString(in);
                messageProcessor.processDestroyControlunit(requestId, cuType, cuId,
                        respType, packet);
                break;
            }
            
            case GET_METATYPE_MESSAGE: // metatype
                cuType = StringStreamer.readString(in);
                messageProcessor.processGetMetatype(requestId, cuType, respType, packet);
                break;
            
            case GET_ICON_MESSAGE: // icon
                
            	// Unlike the other requests, the source flag comes before the type string here.
            	boolean fromURL = in.readBoolean();
                cuType = StringStreamer.readString(in);
                
                if(fromURL) {
                   messageProcessor.processGetURLIcon(requestId, cuType,
                                         StringStreamer.readString(in), respType, packet);
                    
                }
                else {
                    // Java evaluates arguments left to right, so the string is read before the
                    // int, matching the wire order.
                    messageProcessor.processGetProviderIcon(requestId, cuType,
                                     StringStreamer.readString(in), in.readInt(), respType, packet);
                    
                }

                break;
                
                
            default:
                // The offending byte is included, so end of stream shows as -1.
                throw new IOException("Unrecognized request message: " + msgType);
        }        
    }

    /**
     *   Writes reply to general request. 
     */
    public static void writeGeneralReplyMessage(String requestId, Message reply) throws IOException {
        DataOutputStream out = reply.getOutput();
        // The payload follows an error-free header.
        writeHeader(out, GENERAL_RESPONSE_MESSAGE, requestId);
        // write control unit agent version 
        StringStreamer.writeString(out, "1.0");
    }

    /**
     * Writes event message.
     */
    public static void writeEventMesage(String subscriptionId, CUInfo cu, Message eventMessage) throws IOException {
        DataOutputStream out = eventMessage.getOutput();
        // The subscription id is written where replies carry the request id.
        writeHeader(out, EVENT_MESSAGE, subscriptionId);
        // event type
        out.write(cu.getEventType());
        // cu info
        cu.write(out);

        // version if event type is Updated
        if(cu.getEventType() == TYPE_APPEARED) {
            StringStreamer.writeString(out, cu.getVersion());
        }
    }

    /**
     * Begins a new message of type respType on the packet and writes the request id, the response
     * type byte and an error byte (0 none, 1 present). With an error it adds the text and a
     * length-prefixed stack trace, then returns the message.
     */
    public static Message createCommonMessage(int responseType, String requestId, Exception error,
            String respType, Packet response) throws IOException
    {
        
        Message result = response.beginMessage(respType);
        
            DataOutputStream out = result.getOutput();
        
            StringStreamer.writeString(out, requestId);
            out.write(responseType);
            out.write(error == null? 0 : 1);
            
            if (error != null)
            {
                String errorMsg = error.getMessage();
                if (errorMsg == null) 
                {
                    // Exceptions without a message fall back to toString(), which includes the
                    // class name.
                    errorMsg = error.toString();
                }
                StringStreamer.writeString(out, errorMsg);
                byte[] stackTrace = null;
                try {
                   stackTrace = getExceptionStackTraceBytes(error);
                }
                catch(Throwable t){
                    if(DataSerialization.debugOn()) {
                        System.out.println("Failed to get exception bytes: " + t.getMessage());
                        System.out.println("Real exception msg: " + error.getMessage()); 
                    } 
                    
                    // If capturing the trace throws, a substitute text with the failure reason and
                    // the original message is sent in its place, so the error part keeps its
                    // layout.
                    stackTrace = ("Failed to get actual exception bytes, reason: " + t.getMessage()
                            + " Real exception msg: " + error.getMessage()).getBytes();
                }
                // Trace bytes are prefixed by their length as a 16-bit short; a longer trace is cut.
                out.writeShort(Math.min(stackTrace.length, 0xFFFF));
	            // A 70000-byte trace gets prefix 0xFFFF and only its first 65535 bytes; a 300-byte
	            // trace is sent whole.
	            out.write(stackTrace, 0, Math.min(stackTrace.length, 0xFFFF));
            }  
    	return result;
 	}

    /**
     * Captures the full printStackTrace output, causes included, as bytes in the platform default
     * charset.
     */
    private static byte[] getExceptionStackTraceBytes(Exception error) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        error.printStackTrace(new PrintStream(bOut));
        return bOut.toByteArray();
    }
    
    /**
     * Writes a list of control unit types and versions.
     */
    public static void writeTypesReplyMessage(String requestId, String[][] types_versions,
            Message message) throws IOException {
        DataOutputStream out = message.getOutput();
        
        writeHeader(out, CU_TYPES_REPLY_MESSAGE, requestId);
        
        // A presence byte of 0 means no list follows; otherwise a 16-bit count comes first, then
        // one string array per entry.
        out.write(types_versions == null? 0 : 1);
        
        if(types_versions != null) {
            out.writeShort(types_versions.length);
            for(int i = 0; i < types_versions.length; i++) {
                StringStreamer.writeStringArray(out, types_versions[i]);
            }
        }        
    }

    public static void writeInvocationReplyMessage(String requestId, Object invocationResult,
            Message message) throws IOException
    {
        DataOutputStream out = message.getOutput();

        writeHeader(out, INVOCATION_REPLY_MESSAGE, requestId);
        
        ObjectStreamer.writeValue(out, invocationResult);
    }

    public static void writeCreationReplyMessage(String requestId, String cuId,
            Message message) throws IOException
    {
        DataOutputStream out = message.getOutput();

        writeHeader(out, CREATION_REPLY_MESSAGE, requestId);
        StringStreamer.writeString(out, cuId);
    }

    
    public static void writeMetatypeReplyMessage(String requestId, String cuType,
                                                 MetaTypeProviderExtern provider, int xmlSize, InputStream xml, Message message) throws Exception
    {
        DataOutputStream out = message.getOutput();
        

        writeHeader(out, METATYPE_REPLY_MESSAGE, requestId);
        
        StringStreamer.writeString(out, cuType);
        
        // The XML part is a boolean flag, an int byte count and that many bytes; the provider part
        // follows with its own flag.
        out.writeBoolean(xml != null);
        if(xml != null) {
            out.writeInt(xmlSize);
            // xmlSize must equal the bytes the stream yields, because writeStream writes every
            // chunk it reads in full.
            writeStream(xmlSize, xml, out);
        }
        
        out.writeBoolean(provider != null);
        if(provider != null) {
            provider.writeObject(out);       
        }
    }
    
    /**
     * Writes the icon for a control unit type whose size is known.
     * @param requestId
     * @param size
     * @param icon
     * @param message
     * @throws IOException 
     */
    public static void writeIconReplyMessage(String requestId, int size, InputStream icon, Message message) throws IOException {    
        DataOutputStream out = message.getOutput();

        writeHeader(out, ICON_REPLY_MESSAGE, requestId);
        
        // A null icon sends only the false flag, with no size or data.
        out.writeBoolean(icon != null);
        if(icon != null) {                    
            out.writeInt(size);
            writeStream(size, icon, out);
        }   
    }
    
    /**
     * Writes the icon for a control unit type. This method is used when the size of the icon
     * is not known and needs to be calculated.
     * @param requestId
     * @param icon
     * @param message
     * @throws IOException 
     */
    public static void writeIconReplyMessage(String requestId, InputStream icon, Message message) throws IOException {    
        // The stream is buffered to learn its length. A null icon leaves zero bytes, so the reply
        // carries a true flag, size 0 and no data.
        ByteArrayOutputStream bOUt = new ByteArrayOutputStream();
        byte[] iconBytes = new byte[0];
         
        if(icon != null) {
            int count= 0;
            byte[] buff = new byte[4096];
                
            while((count = icon.read(buff)) != -1) {
                bOUt.write(buff, 0, count);
            }
        }   
        iconBytes = bOUt.toByteArray();              
        // A ByteArrayInputStream holding exactly size bytes makes writeStream copy precisely the
        // announced length.
        writeIconReplyMessage(requestId, iconBytes.length, new ByteArrayInputStream(iconBytes), message);
    }

    /**
     * Copies in 4096-byte chunks until at least size bytes are written. For example, size 10000
     * from a stream holding exactly that many bytes takes reads of 4096, 4096 and 1808.
     */
    private static void writeStream(int size, InputStream in, OutputStream out) throws IOException {
        byte[] buff = new byte[4096];
        int count = 0, c = 0;

        while(count < size) {
            c = in.read(buff);
            out.write(buff, 0, c);
            count += c;
        }
    }
    
    /**
     * First method to call when writing a list of control units. Writes all control units must be written after 
     * and must be the number of <code>cuIds.length</code>. Write control units using 
     * {@link #writeCUnit(Message, CUInfo)}.
     * @param requestId
     * @param cuIds
     * @param message
     * @throws IOException
     */
    public static void startCUnitsMessage(String requestId, String[] cuIds, Message message) throws IOException {
        DataOutputStream out = message.getOutput();
        writeHeader(out, RECEIVE_CUNITS_MESSAGE, requestId);
        // A null list writes only the false flag and no count.
        out.writeBoolean(cuIds != null);
        if(cuIds != null) {
            out.writeInt(cuIds.length);
        }
    }

    /**
     * Writes control unit.
     * @param message
     * @param cuInfo
     * @throws IOException
     */
    public static void writeCUnit(Message message, CUInfo cuInfo) throws IOException {
        DataOutputStream out = message.getOutput();
        // Units are written back to back with no separator, so only the count from
        // startCUnitsMessage tells how many follow.
        cuInfo.write(out);
    }

    /**
     * Same layout as createCommonMessage without an error: request id, type byte, then a false
     * flag that encodes as the byte 0, just like write(0).
     */
    private static void writeHeader(DataOutputStream out, int responseType, String requestId)
            throws IOException {
        StringStreamer.writeString(out, requestId);
        out.write(responseType);
        out.writeBoolean(false);
    }
    
   /**
    * Prints a buffer of bytes to the standard output.
    * @param buf the buffer
    */
    public static final synchronized void dump(byte[] buf) {
        System.out.println();
        int p = 0;
        // Only full 16-byte rows are counted here; a 40-byte buffer gives 2 rows plus an 8-byte
        // remainder line.
        int rows = buf.length/16;
        
        for (int i = 0; i < rows; i++) {
            // The label is the row index, not the byte offset, in hex cut or zero-padded to 4
            // digits: row 26 prints 001a, row 0x12345 prints 2345.
            String lineNumber = Long.toHexString(i);
            if(lineNumber.length() > 4) {
                lineNumber = lineNumber.substring(lineNumber.length() - 4); 
            } else {
                while(lineNumber.length() < 4) {
                    lineNumber = '0' + lineNumber;
                }
            }
            System.out.print(lineNumber + "  ");
            int ptemp = p;
             //print in hex format
            for (int j = 0; j < 16; j++) {                
                
                // Bytes sign-extend to int, so negatives give eight hex digits and only the last
                // two are kept: (byte)0x8f is -113, "ffffff8f", printed as 8f.
                String HexVal = Integer.toHexString(buf[ptemp]);  

                if(HexVal.length() == 1) {
                    HexVal = "0" + HexVal;
                } else if(HexVal.length() == 8) {                    
                    HexVal = HexVal.substring(6);
                }
                System.out.print(HexVal + " ");        
                ptemp++;
            }
            System.out.print("    ");
            
            //print in ascii
            for(int j = 0; j < 16; j++) {
                // Only printable ASCII, 32 to 126, is shown as a character; every other byte
                // prints as a dot.
                if(buf[p] > 31 && buf[p] < 127) {
                    System.out.print((char)buf[p] + "");
                } else {
                    System.out.print(".");
                }  
                p += 1;
            }
            System.out.println();            
        }
        int n = 0;
        //print remaining bytes
        if(p < buf.length) {
            // The remainder line continues the row numbering, so after 2 full rows it is labelled
            // 0002.
            String lineNumber = Long.toHexString(rows);
            if(lineNumber.length() > 4) {
                lineNumber = lineNumber.substring(lineNumber.length() - 4); 
            } else {
                while(lineNumber.length() < 4) {
                    lineNumber = '0' + lineNumber;
                }
            }            
            System.out.print(lineNumber + "  ");
        }

        //print remaining in hex
        for (int i = p; i < buf.length; i++) { 
            String HexVal = Integer.toHexString(buf[i]);

            if(HexVal.length() == 1) {
                HexVal = "0" + HexVal;
            } else if(HexVal.length() == 8) {
                HexVal = HexVal.substring(6);
            }
            System.out.print(HexVal + " ");
            n++;   
        }
        
        //fill the rest
        for(int i = n; i < 16; i++) {
            System.out.print("   ");
        }
                
        System.out.print("    ");       
        //print remaining in ascii
        for(int i = p; i < buf.length; i++) {
            if(buf[i] > 31 && buf[i] < 127) {
                System.out.print((char)buf[i] + "");
            } else {
               System.out.print(".");
            }
        }        
        System.out.println();               
    }
    
    public static boolean debugOn() {
        // Boolean.getBoolean is true only when the system property cuagent.debug.bytes equals
        // "true", ignoring case, and it is read anew on every call.
        return Boolean.getBoolean("cuagent.debug.bytes");
    }
    
    /**
     * Exercises dump on two negative bytes. It prints ffffffffffffff8f, then -1, then a remainder
     * line "0000  8f ff" padded to the ASCII column, followed by two dots.
     */
    public static void main(String[] args) throws Exception {
        byte[] b = new byte[2];
        b[0] = (byte) 0x8f;   
        b[1] = (byte) 0xFF;
                
        System.out.println(Long.toHexString(b[0]));
        System.out.println(b[1]);
        DataSerialization.dump(b);
    }


}
