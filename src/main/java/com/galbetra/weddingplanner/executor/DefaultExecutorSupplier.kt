package com.galbetra.weddingplanner.executor

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * One process-wide pair of thread pools: one for loading data, one for light work such as decoding
 * a few photos.
 */
class DefaultExecutorSupplier private constructor() {
    /**
     * Sized from the core count: with 4 cores, 8 threads for loading and 4 for light work.
     */
    private val backgroundTasks: Executor = Executors.newFixedThreadPool(NUMBER_OF_CORES * 2)
    private val lightWeightBackgroundTasks: Executor = Executors.newFixedThreadPool(NUMBER_OF_CORES)

    fun forBackgroundTasks(): Executor = backgroundTasks

    fun forLightWeightBackgroundTasks(): Executor = lightWeightBackgroundTasks

    companion object {
        private val NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
        /**
         * lazy is synchronized by default, so concurrent first calls still share one instance.
         */
        private val supplier: DefaultExecutorSupplier by lazy { DefaultExecutorSupplier() }

        fun getInstance(): DefaultExecutorSupplier = supplier
    }
}
