package com.ralrevio.api;

public class AntErrorMessage {
    
    public static byte highByte( short val ) {
        // The upper 8 bits of the value, sign extended; for example 0x1234 gives 0x12.
        return (byte)(val >> 8);
    }
    
    /**
     * The error type
     */
    public WFHardwareConnectorTypes.WFAntError errorType;

    /**
     * Default constructor.
     */
    public AntErrorMessage() {
       
    }
    
    /**
     * Constructor.
     * @param errorType - Error type.
     */
    AntErrorMessage(AntManager manager, WFHardwareConnectorTypes.WFAntError errorType) {
        this.errorType = errorType;
    }
}
