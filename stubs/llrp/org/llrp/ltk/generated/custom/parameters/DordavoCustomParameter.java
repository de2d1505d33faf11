package org.llrp.ltk.generated.custom.parameters;

import org.llrp.ltk.generated.parameters.Custom;
import org.llrp.ltk.types.BytesToEnd_HEX;
import org.llrp.ltk.types.LLRPBitList;
import org.llrp.ltk.types.LLRPType;
import org.llrp.ltk.types.UnsignedInteger;

/**
 * Base of the stand-ins for the reader vendor's LLRP extension parameters, which no registry
 * serves: a Custom parameter of vendor 25882 whose data holds the fields in their order.
 */
abstract class DordavoCustomParameter extends Custom {
    static final int VENDOR_DORDAVO = 25882;

    private final LLRPType[] fields;

    DordavoCustomParameter(int parameterSubtype, int fieldCount) {
        setVendorIdentifier(new UnsignedInteger(VENDOR_DORDAVO));
        setParameterSubtype(new UnsignedInteger(parameterSubtype));
        fields = new LLRPType[fieldCount];
        setData(new BytesToEnd_HEX());
    }

    /**
     * Sets a field and encodes all set fields into the data again.
     */
    void setField(int index, LLRPType value) {
        fields[index] = value;
        LLRPBitList bits = new LLRPBitList();
        for (LLRPType field : fields) {
            if (field != null) {
                bits.append(field.encodeBinary());
            }
        }
        setData(new BytesToEnd_HEX(bits));
    }
}
