package com.lanteza.meter;

class PageFactory extends RunDataFactory {
	PageFactory() {
	}

	@Override
	RunData createPage(int id) {
		// Pages are looked up by id in PageRegistry, not constructed here.
		return PageRegistry.get(id);
	}
}
