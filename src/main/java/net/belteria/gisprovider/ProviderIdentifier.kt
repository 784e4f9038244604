/*
 * Names a provider, defaulting to DWA_Europa when none is given.
 */
package net.belteria.gisprovider

data class ProviderIdentifier(val name: String = "DWA_Europa")
