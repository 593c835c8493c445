/*
 * Combo box model that turns choosing an action entry into a click on its link, leaving the
 * current selection unchanged.
 */
package com.github.cyvotia.model.component

import javax.swing.DefaultComboBoxModel

class ModelComboBoxModel : DefaultComboBoxModel<ModelItem>() {

    override fun setSelectedItem(anItem: Any?) {
        if (anItem is ModelItem.Action) {
            anItem.actionLink.doClick()
            return
        }
        super.setSelectedItem(anItem)
    }

}
