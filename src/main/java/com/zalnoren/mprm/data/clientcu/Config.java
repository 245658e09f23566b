/*
 * Holds the agent settings sent by the Server CU: five text settings and two string arrays.
 * writeObject sends the strings, turning blank ones into null, and then the arrays. readObject
 * reads them back in the same order. The fields are volatile, so a reader thread sees each newly
 * read field. Nothing, though, makes a whole readObject call visible at once.
 */
package com.zalnoren.mprm.data.clientcu;

import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** CCU Agent configuration from the Server CU 
 */
public class Config implements Externalizable {
	
	/**
	 * Volatile gives per-field visibility only; another thread can observe some fields from a new
	 * read and others from the old one.
	 */
	private volatile String managedTypes;
	private volatile String eventsCUOffline;
	private volatile String eventsCUSkip;
	private volatile String eventsVarOffline;
	private volatile String eventsVarSkip;	
	private volatile String[] frequencyPeriods;
	private volatile String[] pollPeriods;
	
	public Config(){
	}

	/**
	 * Arrays are stored as given, so later changes by the caller show through the getters.
	 */
	public Config(String managedTypes, String eventsCUOffline, String eventsCUSkip, String eventVarOffline, String eventVarSkip,
										String[] frequencyPeriods, String[] pollPeriods) {
		this.managedTypes = managedTypes;
		this.eventsCUOffline = eventsCUOffline;
		this.eventsCUSkip = eventsCUSkip;
		this.eventsVarOffline = eventVarOffline;
		this.eventsVarSkip = eventVarSkip;
		this.frequencyPeriods = frequencyPeriods;
		this.pollPeriods = pollPeriods;
	}

	/** The configured managed CU types 
	 */
	public String getManagedTypes() {
		return managedTypes;
	}

	/** The configured CU events offline settings 
	 */
	public String getEventsCUOffline() {
		return eventsCUOffline;
	}

	/** The configured CU events skip settings 
	 */
	public String getEventsCUSkip() {
		return eventsCUSkip;
	}

	/** The configured CU variable events offline settings 
	 */
	public String getEventsVarOffline() {
		return eventsVarOffline;
	}

	/** The configured CU variable events skip settings 
	 */
	public String getEventsVarSkip() {
		return eventsVarSkip;
	}
	
	/** The configured polling frequency periods
	 */
	public String[] getFrequencyPeriods() {
		return frequencyPeriods;
	}
	
	/** The configured polling periods
	 */
	public String[] getPollPeriods() {
		return pollPeriods;
	}
	
	public void writeObject(OutputStream oStream) throws IOException {
		DataOutputStream dos = oStream instanceof DataOutputStream ? (DataOutputStream)oStream : new DataOutputStream(oStream);
		
		// Blank or whitespace-only text is sent as null, so "  " arrives as null on the other
		// side; non-blank text is sent untrimmed.
		StringStreamer.writeString(dos, managedTypes == null || managedTypes.trim().length() == 0 ? null : managedTypes);
		
		StringStreamer.writeString(dos, eventsCUOffline == null || eventsCUOffline.trim().length() == 0 ? null : eventsCUOffline);
		StringStreamer.writeString(dos, eventsCUSkip == null || eventsCUSkip.trim().length() == 0 ? null : eventsCUSkip);
		StringStreamer.writeString(dos, eventsVarOffline == null || eventsVarOffline.trim().length() == 0 ? null : eventsVarOffline);
		StringStreamer.writeString(dos, eventsVarSkip == null || eventsVarSkip.trim().length() == 0 ? null : eventsVarSkip);
		
		// Arrays are written as is, with no blank-to-null step.
		StringStreamer.writeStringArray(dos, frequencyPeriods);
		StringStreamer.writeStringArray(dos, pollPeriods);
	}

	public void readObject(InputStream iStream) throws IOException {
		DataInputStream dis = iStream instanceof DataInputStream ? (DataInputStream)iStream : new DataInputStream(iStream);
		
		// Order matches writeObject exactly: five strings, then frequencyPeriods, then
		// pollPeriods.
		managedTypes = StringStreamer.readString(dis);

		eventsCUOffline = StringStreamer.readString(dis);
		eventsCUSkip = StringStreamer.readString(dis);
		eventsVarOffline = StringStreamer.readString(dis);
		eventsVarSkip = StringStreamer.readString(dis);
		
		frequencyPeriods = StringStreamer.readStringArray(dis);
		pollPeriods = StringStreamer.readStringArray(dis);
	}
	
	/**
	 * Chains the seven field hashes with multiplier 31, so the same values in different fields
	 * give different results.
	 */
	@Override
	public int hashCode(){
		int hashCode = hashCode(managedTypes);
		hashCode = hashCode * 31 + hashCode(eventsCUOffline);
		hashCode = hashCode * 31 + hashCode(eventsCUSkip);
		hashCode = hashCode * 31 + hashCode(eventsVarOffline);
		hashCode = hashCode * 31 + hashCode(eventsVarSkip);
		hashCode = hashCode * 31 + hashCode(frequencyPeriods);
		hashCode = hashCode * 31 + hashCode(pollPeriods);
		
		return hashCode;
	}
	
	/**
	 * A null string contributes 0.
	 */
	private int hashCode(String value){
		return value == null ? 0 : value.hashCode();
	}

	/**
	 * Hashes elements in order; null and empty arrays both give 0, and {"a"} gives 0 * 31 + 97 =
	 * 97.
	 */
	private int hashCode(String[] values){
		int hashCode = 0;
		if (values != null){
			for (int i = 0; i < values.length; i++){
				hashCode = hashCode * 31 + hashCode(values[i]);
			}
		}
		
		return hashCode;
	}
	
	/**
	 * Arrays are shown through Arrays.asList so their elements print instead of an identity
	 * string.
	 */
	@Override
	public String toString(){
		return "Config:\n" +
								  "  managedTypes: " + managedTypes + ",\n" +
								  "  eventsCUOffline: " + eventsCUOffline + ", eventsCUSkip: " + eventsCUSkip + ",\n" +
								  "  eventsVarOffline: " + eventsVarOffline + ", eventsVarSkip: " + eventsVarSkip + ",\n" +
								  "  frequencyPeriods: " + (frequencyPeriods == null ? null : Arrays.asList(frequencyPeriods)) + ",\n" +
								  "  pollPeriods: " + (pollPeriods == null ? null : Arrays.asList(pollPeriods));
	}
	
}
