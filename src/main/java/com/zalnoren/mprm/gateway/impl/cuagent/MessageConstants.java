/*
 * Holds the constants shared by the agent's message code: the request message type, a response
 * suffix, the protocol version, the numeric codes for request and reply messages, and single-bit
 * event flags.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

/**
 * Message constants.
 */
public interface MessageConstants {
	//request message
    static final String CU_PROTOCOL_REQ    = "mbs.cup.msg";
    static final String RESPONSE_POSTFIX = ".resp";
    static final String PROTOCOL_VERSION   = "1.0";

    /**
     * Request codes run from 1 to 9, and the request modes use 65 to 68.
     */
    static final int GENERAL_REQUEST_MESSAGE = 1;
    static final int SUBSCRIBE_MESSAGE       = 2;

    static final int CU_TYPES_MESSAGE        = 3;
    static final int GET_CUNITS_MESSAGE      = 4;
    static final int INVOKE_MESSAGE          = 5;
    static final int CREATE_CU_MESSAGE       = 6;
    static final int DESTROY_CU_MESSAGE      = 7;
    static final int GET_METATYPE_MESSAGE    = 8;
    static final int GET_ICON_MESSAGE        = 9;
    static final int ALL_REQ_MODE            = 65;
    static final int SUB_REQ_MODE            = 66;
    static final int ENUM_REQ_MODE           = 67;
    static final int FIND_REQ_MODE           = 68;

    /**
     * Reply codes count down from 255. For example, CU_TYPES_REPLY_MESSAGE is 254 and
     * EVENT_MESSAGE is 246, so replies use 246 to 255 and never overlap the request codes or
     * modes.
     */
    static final int GENERAL_RESPONSE_MESSAGE      = 255;
    static final int CU_TYPES_REPLY_MESSAGE        = GENERAL_RESPONSE_MESSAGE -1;
    static final int RECEIVE_CUNITS_MESSAGE        = GENERAL_RESPONSE_MESSAGE -2;
    static final int INVOCATION_REPLY_MESSAGE      = GENERAL_RESPONSE_MESSAGE -3;
    static final int CREATION_REPLY_MESSAGE        = GENERAL_RESPONSE_MESSAGE -4;
    static final int DESTRUCTION_REPLY_MESSAGE     = GENERAL_RESPONSE_MESSAGE -5;
    static final int METATYPE_REPLY_MESSAGE        = GENERAL_RESPONSE_MESSAGE -6;
    static final int ICON_REPLY_MESSAGE            = GENERAL_RESPONSE_MESSAGE -7;
    static final int SUBSCRIPTION_REPLY_MESSAGE    = GENERAL_RESPONSE_MESSAGE -8;
    static final int EVENT_MESSAGE                 = GENERAL_RESPONSE_MESSAGE -9;

    /**
     * Each flag is a distinct single bit, so flags can be combined with OR and tested with AND.
     * For example, REG | SV is 3, and all seven together give 127, which still fits in a signed
     * byte.
     */
    static final byte HIERARCHY_DETACHED    = 64; //01000000
    static final byte HIERARCHY_ATTACHED    = 32; //00100000
    static final byte TYPE_DISAPPEARED      = 16; //00010000
    static final byte TYPE_APPEARED         = 8;  //00001000
    static final byte UNREG                 = 4;  //00000100
    static final byte REG                   = 2;  //00000010
    static final byte SV                    = 1;  //00000001
}
