package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.DordavoFixedFrequencyMode;
import org.llrp.ltk.types.UnsignedShortArray;

/**
 * Stand-in for the reader vendor's LLRP extension parameter of the same name, which no registry
 * serves: the fixed frequency mode and its channels.
 */
public class DordavoFixedFrequencyList extends DordavoCustomParameter {

    public DordavoFixedFrequencyList() {
        super(2, 2);
    }

    public void setFixedFrequencyMode(DordavoFixedFrequencyMode fixedFrequencyMode) {
        setField(0, fixedFrequencyMode);
    }

    public void setChannelList(UnsignedShortArray channelList) {
        setField(1, channelList);
    }
}
