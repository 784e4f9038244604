package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError

// Belteria Error with Exception-Inheritance to work with kotlin.Result-Error
class ErrorException(val error: BelteriaError): Exception("${error.tag}: ${error.code}. ${error.message}")
