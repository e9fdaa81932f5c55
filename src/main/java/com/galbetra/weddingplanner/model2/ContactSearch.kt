/*
 * Stateless contact entry type, with no fields or methods.
 */
package com.galbetra.weddingplanner.model2

class ContactSearch : ContactDataInterface
