/*
 * Lets data-package code use the HTTP model's address type by name.
 */
package net.belteria.payment.data

typealias AddressData = net.belteria.payment.http.AddressData
