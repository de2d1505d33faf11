package org.llrp.ltk.generated.custom.enumerations;

import org.llrp.ltk.types.UnsignedShort;

/**
 * Stand-in for the reader vendor's LLRP extension enumeration of the same name, which no
 * registry serves: a 16-bit value.
 */
public class DordavoInventorySearchType extends UnsignedShort {

    public DordavoInventorySearchType(int value) {
        super(value);
    }
}
