package com.dalvotro.inspector;

/**
 * Constant keys and bit helpers
 *
 */
public class RConstants
{
    public static final String RESULT_REPORT_NAME = "RESULT_REPORT_NAME";
    public static final String RESULT_REPORT_PATH = "RESULT_REPORT_PATH";
    public static final String RESULT_TEMPLATE_PATH = "RESULT_TEMPLATE_PATH";
    public static final String RESULT_TEMPLATE_ASSET = "RESULT_TEMPLATE_ASSET";
    public static final String REPORT_ELEMENT = "REPORT_ELEMENT";

    /* keys for SECTION, SUB_SECTION and ITEM */
    public static String SECTION = "SECTION";
    public static String SUB_SECTION = "SUB_SECTION";
    public static String ITEM = "ITEM";
    public static String SECTION_ID = "SECTION_ID";
    public static String SUB_SECTION_ID = "SUB_SECTION_ID";
    public static String ITEM_ID = "ITEM_ID";

    
    
    /**
     * Creates and returns a long from 2 int's
     * @param high - the high part of an ULong64
     * @param low - the low part of an ULong64
     * 
     * @return the result of the operation
     */
    static long MakeLong(int high, int low) {
        // The low int is masked so its sign does not spread into the high half. MakeLong(1, -1)
        // gives 0x00000001FFFFFFFF; without the mask the result would be -1.
        return ( ((long) high << 32) | (low & 0xffffffffL) );
    }
    
    /**
     * Returns the low word from a ULong64
     * @param qword - the ULong64
     * 
     * @return The low word from the ULong64
     */
    static short LowShort(long qword) {
        // Keeps bits 0–15 only.
        return (short)(qword  & 0xffff);
    }
    
    /**
     * Returns the high word from a ULong64
     * @param qword - the ULong64
     * 
     * @return The high word from the ULong64
     */
    static short HighShort(long qword) {
        // The short cast keeps bits 16–31, not the upper 32 bits. 0x12345678L gives 0x1234.
        return (short)(qword >> 16 );
    }

}
