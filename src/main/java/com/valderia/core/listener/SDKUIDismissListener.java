/*
 * Declares one callback, onDismiss, that hands its implementer a String message.
 */
package com.valderia.core.listener;

import com.IPublic;

public interface SDKUIDismissListener extends IPublic {
    void onDismiss(String message);
}
