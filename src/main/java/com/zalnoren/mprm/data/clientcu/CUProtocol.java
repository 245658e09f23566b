/*
 * Defines the message codes and helpers shared by the CU Agent and the Server CU. Top-level
 * message types are small even numbers ORed with MPRM_REQ_MASK, and each response is its request
 * ORed with RESPONSE_MASK. The SYNC and event sub-codes reuse the same even/odd pairing without
 * the request mask. Static helpers carry null values and string pairs through forms that allow
 * neither.
 */
package com.zalnoren.mprm.data.clientcu;

/** Utility class, containing common constants used for the communication between the CU Agent 
   * and the Server CU
 */ 
public class CUProtocol {
	
	public static final String CU_PROTOCOL_REQ = "mprm.ccu.msg";
	
	/**
	 * Bit 0 tells a response from its request; every request code below is even, so setting it
	 * never collides with another request.
	 */
	private static final byte RESPONSE_MASK = 0x01;
	private static final byte MPRM_REQ_MASK = 0x10;
	
	/**
	 * The even low nibble plus MPRM_REQ_MASK gives the request, e.g. 0x02 | 0x10 = 0x12 for
	 * SYNC_TYPE_REQ and 0x13 for its response.
	 */
	public static final byte SYNC_REQ = 0x00 | MPRM_REQ_MASK,
							 SYNC_RESP = SYNC_REQ | RESPONSE_MASK;	// 0x11
	public static final byte SYNC_TYPE_REQ = 0x02 | MPRM_REQ_MASK,
							 SYNC_TYPE_RESP = SYNC_TYPE_REQ | RESPONSE_MASK,	// 0x13
							 SYNC_CU_REQ = 0x04 | MPRM_REQ_MASK,	
							 SYNC_CU_RESP = SYNC_CU_REQ | RESPONSE_MASK,	// 0x15
							 INVOKE_REQ = 0x06 | MPRM_REQ_MASK,
							 INVOKE_RESP = INVOKE_REQ | RESPONSE_MASK,	// 0x17
							 SET_CONFIG_REQ = 0x08 | MPRM_REQ_MASK,
							 SET_CONFIG_RESP = SET_CONFIG_REQ | RESPONSE_MASK;	// 0x19
	
	/**
	 * These sub-codes carry no MPRM_REQ_MASK, so their values overlap the 0x0n range and are only
	 * distinct within their own field.
	 */
	public static final byte
	///// SYNC:
		// states
		SYNC_STATE_REQ = 0x00,
		SYNC_STATE_RESP = SYNC_STATE_REQ | RESPONSE_MASK,
		
		// MTP IDs
		SYNC_MTP_IDS_REQ = 0x02,
		SYNC_MTP_IDS_RESP = SYNC_MTP_IDS_REQ | RESPONSE_MASK,
		
		// MTP info
		SYNC_MTP_INFO_REQ = 0x04,
		SYNC_MTP_INFO_RESP = SYNC_MTP_INFO_REQ | RESPONSE_MASK,

		// CU IDs
		SYNC_SET_ID_REQ = 0x06,
		SYNC_SET_ID_RESP = SYNC_SET_ID_REQ | RESPONSE_MASK,
	
	///// Events
		EVENT_REQ = 0x08,
		EVENT_RESP = EVENT_REQ | RESPONSE_MASK,
		
		EVENT_CUSTOM_SERIALIZER_REQ	= 0x0A,
		EVENT_CUSTOM_SERIALIZER_RESP = EVENT_CUSTOM_SERIALIZER_REQ | RESPONSE_MASK;
		
	
	///// General
	public static final int DEFAULT_ICON_SIZE = 16;
	
	
	/**
	 * Marker that stands in for null; a real value equal to this text also unwraps to null.
	 */
	private static final String NULL_VAL = "<<NULL>>";
	
	
	public static Object wrapNull(Object value){
		return value == null ? NULL_VAL : value;
	}
	
	public static Object unwrapNull(Object value){
		return NULL_VAL.equals(value) ? null : value;
	}
	

	/**
	 * Each pair is written second element first, filling from the end: {{a,b},{c,d}} becomes
	 * {b,a,d,c}. Each inner array needs at least two elements or indexing fails.
	 */
	public static String[] to1DStringArray(String[][] array2D){
		if (array2D == null){
			return null;
		}

		String[] array1D = new String[ 2 * array2D.length];
		for (int i = array2D.length, j = array1D.length; i --> 0; ){
			array1D[--j] = array2D[i][0];
			array1D[--j] = array2D[i][1];
		}
		
		return array1D;
	}
	
	/**
	 * Reverses to1DStringArray: {b,a,d,c} gives back {{a,b},{c,d}}. An odd length is rejected
	 * because the last pair would be incomplete.
	 */
	public static String[][] to2DStringArray(String[] array1D){
		if (array1D == null){
			return null;
		}

		if (array1D.length % 2 == 1){
			throw new IllegalArgumentException("The 1D array length must be 2n!");
		}
		
		String[][] array2D = new String[ array1D.length / 2 ][2];
		for (int i = array2D.length, j = array1D.length; i --> 0; ){
			array2D[i][0] = array1D[--j];
			array2D[i][1] = array1D[--j];
		}
		
		return array2D;
	}
	
	
}
