package net.belteria.common.locale

import java.util.Locale

/** The two-letter code of the device's language, such as "de" or "en". */
fun currentLanguageCode(): String = Locale.getDefault().language
