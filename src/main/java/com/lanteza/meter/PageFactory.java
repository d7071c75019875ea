/*
 * Resolves each series id through PageRegistry for ItemFactory.
 */
package com.lanteza.meter;

class PageFactory extends ItemFactory {
	PageFactory() {
	}

	@Override
	RunData getSeries(int id) {
		return PageRegistry.get(id);
	}
}
