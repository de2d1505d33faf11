package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.custom.enumerations.DordavoLinkMonitorMode;
import org.llrp.ltk.types.UnsignedShort;

/**
 * Stand-in for the reader vendor's LLRP extension parameter of the same name, which no registry
 * serves: the link monitor mode and its link down threshold.
 */
public class DordavoLinkMonitorConfiguration extends DordavoCustomParameter {

    public DordavoLinkMonitorConfiguration() {
        super(5, 2);
    }

    public void setLinkMonitorMode(DordavoLinkMonitorMode linkMonitorMode) {
        setField(0, linkMonitorMode);
    }

    public void setLinkDownThreshold(UnsignedShort linkDownThreshold) {
        setField(1, linkDownThreshold);
    }
}
