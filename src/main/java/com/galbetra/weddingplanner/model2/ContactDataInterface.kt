/*
 * Marker interface with no members shared by contact entry types.
 */
package com.galbetra.weddingplanner.model2

interface ContactDataInterface
