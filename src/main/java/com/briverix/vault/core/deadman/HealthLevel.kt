/*
 * Result level for each HealthCheck item: passed, problem, or undetermined.
 */
package com.briverix.vault.core.deadman

enum class HealthLevel { OK, PROBLEM, UNKNOWN }
