package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.DordavoLowDutyCycleMode;
import org.llrp.ltk.types.UnsignedShort;

/**
 * Stand-in for the reader vendor's LLRP extension parameter of the same name, which no registry
 * serves: the low duty cycle mode and its timings.
 */
public class DordavoLowDutyCycle extends DordavoCustomParameter {

    public DordavoLowDutyCycle() {
        super(3, 3);
    }

    public void setLowDutyCycleMode(DordavoLowDutyCycleMode lowDutyCycleMode) {
        setField(0, lowDutyCycleMode);
    }

    public void setEmptyFieldTimeout(UnsignedShort emptyFieldTimeout) {
        setField(1, emptyFieldTimeout);
    }

    public void setFieldPingInterval(UnsignedShort fieldPingInterval) {
        setField(2, fieldPingInterval);
    }
}
