package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.types.UnsignedInteger;
import org.llrp.ltk.types.UnsignedShort;

/**
 * Stand-in for the reader vendor's LLRP extension parameter of the same name, which no registry
 * serves: the debounce time of a GPI port.
 */
public class DordavoGPIDebounceConfiguration extends DordavoCustomParameter {

    public DordavoGPIDebounceConfiguration() {
        super(4, 2);
    }

    public void setGPIPortNum(UnsignedShort gpiPortNum) {
        setField(0, gpiPortNum);
    }

    public void setGPIDebounceTimerMSec(UnsignedInteger gpiDebounceTimerMSec) {
        setField(1, gpiDebounceTimerMSec);
    }
}
