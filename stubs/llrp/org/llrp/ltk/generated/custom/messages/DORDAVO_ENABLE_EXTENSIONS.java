package org.llrp.ltk.generated.custom.messages;

import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.UnsignedByte;
import org.llrp.ltk.types.UnsignedInteger;

/**
 * Stand-in for the reader vendor's LLRP extension message of the same name, which no registry
 * serves: a CUSTOM_MESSAGE of vendor 25882, with no data, that switches the vendor's extensions
 * on. The toolkit decodes every custom message as a plain CUSTOM_MESSAGE, so that is the reply
 * it waits for.
 */
public class DORDAVO_ENABLE_EXTENSIONS extends CUSTOM_MESSAGE {
    static final int VENDOR_DORDAVO = 25882;

    public DORDAVO_ENABLE_EXTENSIONS() {
        setVendorIdentifier(new UnsignedInteger(VENDOR_DORDAVO));
        setMessageSubtype(new UnsignedByte(1));
        setData(new BytesToEnd_HEX());
    }

    @Override
    public String getResponseType() {
        return new CUSTOM_MESSAGE().getName();
    }
}
