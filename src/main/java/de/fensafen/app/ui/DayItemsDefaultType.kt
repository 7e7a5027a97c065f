package de.fensafen.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Default content type: every item yields null, so all items share one type.
 */
object DayItemsDefaultType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
