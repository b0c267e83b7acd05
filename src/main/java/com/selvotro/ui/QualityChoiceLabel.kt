/*
 * Returns the label of a QualityChoice as its display text.
 */
package com.selvotro.ui

internal object QualityChoiceLabel : (QualityChoice) -> String {
    override fun invoke(choice: QualityChoice): String = choice.label
}
