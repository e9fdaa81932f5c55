/*
 * Contact entry whose only state is an isVendor flag set at construction.
 */
package com.galbetra.weddingplanner.model2

class ContactButtons : ContactDataInterface {
    var isVendor: Boolean = false

    constructor(isVendor: Boolean) {
        this.isVendor = isVendor
    }
}
