/*
 * Marker interface with no members grouping budget item types.
 */
package com.galbetra.weddingplanner.model2

interface BudgetDataInterface
