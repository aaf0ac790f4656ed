// Stand-in for the device OAID service's SDK (MSA), which no registry serves: receives the ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
