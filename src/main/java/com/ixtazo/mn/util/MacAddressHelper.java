/*
 * Returns one fixed string on every call without reading any device interface.
 */
package com.ixtazo.mn.util;

public class MacAddressHelper {

    public String getMacAddress() {
        return  "00-00-00-00-00-00";
    }
}
