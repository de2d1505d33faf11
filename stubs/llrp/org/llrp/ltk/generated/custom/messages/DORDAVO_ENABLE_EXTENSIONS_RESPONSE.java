package org.llrp.ltk.generated.custom.messages;

import org.llrp.ltk.generated.messages.CUSTOM_MESSAGE;
import org.llrp.ltk.generated.parameters.LLRPStatus;

/**
 * Stand-in for the reader vendor's LLRP extension message of the same name, which no registry
 * serves: the reader's CUSTOM_MESSAGE reply to DORDAVO_ENABLE_EXTENSIONS, whose data is an
 * LLRPStatus parameter.
 */
public class DORDAVO_ENABLE_EXTENSIONS_RESPONSE extends CUSTOM_MESSAGE {

    public DORDAVO_ENABLE_EXTENSIONS_RESPONSE(CUSTOM_MESSAGE reply) {
        setMessageID(reply.getMessageID());
        setVendorIdentifier(reply.getVendorIdentifier());
        setMessageSubtype(reply.getMessageSubtype());
        setData(reply.getData());
    }

    public LLRPStatus getLLRPStatus() {
        return new LLRPStatus(getData().encodeBinary());
    }
}
