/*
 * One query criterion taken from a request map: the field, the operator and the value to compare.
 * Subclasses say how the value reads as a data range.
 */
package com.obvetix.cbt.common.query

abstract class BaseQueryCriteria {

	String field
	String operator
	def value

	void init(Map map) {
		this.field = map.field
		this.operator = map.operator
		this.value = map.value
	}

	protected abstract String parseDataRange()
}
