/*
 * Gives a model its category. The auto family is checked first, then the premium flag; when
 * billing or its flag is absent, the model falls to OTHER.
 */
@file:JvmName("ModelCategoryKt")

package com.github.cyvotia.model

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel

val CopilotModel.category: ModelCategory
    get() = when {
        this.modelFamily == "auto" -> ModelCategory.AUTO
        this.billing?.isPremium == true -> ModelCategory.PREMIUM
        this.billing?.isPremium == false -> ModelCategory.STANDARD
        else -> ModelCategory.OTHER
    }
