/*
 * Fills the inherited title and content components of an onboarding page once, at construction,
 * with static HTML built by kotlinx.html; navigation links pass straight to Page.
 */
package com.github.cyvotia.onboarding.pages

import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class SuggestionsPage(nextPage : PageProgress? = null, previousPage : PageProgress? = null) : Page(nextPage, previousPage){

	init {
		title.text = createHTML().h1 {
			+"Get code suggestions in your editor"
		}

		content.text = createHTML().div {
			+"You can receive suggestions from GitHub Copilot either by starting to write the code you want to use, or by writing a natural language comment describing what you want the code to do."
			// Two consecutive br tags leave a blank line between the two paragraphs.
			br
			br
			+"Use the suggestion panel to view multiple suggestions before choosing one."
		}
	}

}
