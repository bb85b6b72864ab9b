/*
 * Builds a Mongo query criterion from a request map and, according to its dataType, turns the
 * string value into a Date so dates compare as dates. Values that cannot be parsed are kept as
 * given, and parseDataRange returns the value untouched.
 */
package com.obvetix.cbt.mongo.query

import com.obvetix.cbt.common.query.BaseQueryCriteria

import java.text.SimpleDateFormat

class MongoQueryCriteria extends BaseQueryCriteria {

	//2022-01-01 00:00:00
	private static ThreadLocal<SimpleDateFormat> timeFormat = ThreadLocal.withInitial { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }
	//2022-01-01
	private static ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial { new SimpleDateFormat("yyyy-MM-dd") }
	//mongo被查询字段的数据类型
	String dataType

	MongoQueryCriteria(Map map) {
		this.init(map)
		this.dataType = map.dataType
		// This runs last because the conversion reads both the value and dataType.
		this.value = convertByDataType()
	}

	def convertByDataType() {
		def result = null
		switch (this.dataType) {
			case 'date':
				try {
					Date d = dateFormat.get().parse(this.value as String)
					result = d ?: this.value
				} catch (Throwable t) {
					result = this.value
				}
				break
			case 'datetime':
				try {
					Date d = timeFormat.get().parse(this.value as String)
					result = d ?: this.value
				} catch (Throwable t) {
					result = this.value
				}
				break
			default:
				result = this.value
		}
		return result
	}

	@Override
	protected String parseDataRange() {
		return this.value
	}
}
