/*
 * Budget entry holding a single total budget amount, set at construction.
 */
package com.galbetra.weddingplanner.model2

class BudgetHeaderModel : BudgetDataInterface {
    var totalBudget: Int = 0

    constructor(totalBudget: Int) {
        this.totalBudget = totalBudget

    }
}
