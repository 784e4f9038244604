package net.belteria.payment

/**
 * For example, the message reads "net.belteria.payment: 3. No internet".
 */
class ErrorException(val error: Error) : Exception("${error.tag}: ${error.code}. ${error.message}")
