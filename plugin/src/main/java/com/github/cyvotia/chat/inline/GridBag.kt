/*
 * Builds the GridBagConstraints for one grid cell; arguments left out keep the class's own
 * defaults.
 */
package com.github.cyvotia.chat.inline

import java.awt.GridBagConstraints

/** Constraints for the inline chat's grid-bag rows. */
fun gbc(
    x: Int,
    y: Int,
    weightx: Double = 0.0,
    weighty: Double = 0.0,
    fill: Int = GridBagConstraints.NONE,
    anchor: Int = GridBagConstraints.CENTER,
): GridBagConstraints = GridBagConstraints().apply {
    gridx = x
    gridy = y
    // The parameters shadow these fields, so this. selects the constraint's field.
    this.weightx = weightx
    this.weighty = weighty
    this.fill = fill
    this.anchor = anchor
}
