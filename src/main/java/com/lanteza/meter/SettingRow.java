/*
 * Mutable holder for a title and a detail string. The copy constructor takes both values from
 * another row through that row's getters.
 */
package com.lanteza.meter;

final class SettingRow {

    private String title;
    private String detail;

    SettingRow() {}

    String getTitle() 		{ return title; }
	String getDetail() 		{ return detail; }

    void setTitle(String title) 		{ this.title = title; }
	void setDetail(String detail) 		{ this.detail = detail; }

	SettingRow(SettingRow settingRow) {

		this.title  = settingRow.getTitle();
		this.detail = settingRow.getDetail();
	}
}
