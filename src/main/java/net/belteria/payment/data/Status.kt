/*
 * Lets data-package code use the HTTP model's Status by name.
 */
package net.belteria.payment.data

typealias Status = net.belteria.payment.http.Status
