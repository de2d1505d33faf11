package org.llrp.ltk.generated.custom.enumerations;

import org.llrp.ltk.types.UnsignedShort;

/**
 * Stand-in for the reader vendor's LLRP extension enumeration of the same name, which no
 * registry serves: a 16-bit value.
 */
public class DordavoLowDutyCycleMode extends UnsignedShort {

    public DordavoLowDutyCycleMode(int value) {
        super(value);
    }
}
