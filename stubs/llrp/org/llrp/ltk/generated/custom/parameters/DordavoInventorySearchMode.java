package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.DordavoInventorySearchType;

/**
 * Stand-in for the reader vendor's LLRP extension parameter of the same name, which no registry
 * serves: the inventory search type.
 */
public class DordavoInventorySearchMode extends DordavoCustomParameter {

    public DordavoInventorySearchMode() {
        super(1, 1);
    }

    public void setInventorySearchMode(DordavoInventorySearchType inventorySearchMode) {
        setField(0, inventorySearchMode);
    }
}
