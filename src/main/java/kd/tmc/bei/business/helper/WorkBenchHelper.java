/*
 * Applies the traceFilter custom parameter, a map from field name to value, as defaults of the
 * matching common filter columns. List values set several defaults, other non-null values set one
 * default by their string form, and columns without an entry are left as they are.
 */
package kd.tmc.bei.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;

/**
 * 工作台。
 */
public class WorkBenchHelper {

	/**
	 * 追溯打开时，参数 traceFilter（字段名 -> 值或值列表）作为常用过滤的默认值。
	 */
	@SuppressWarnings("unchecked")
	public static void setTraceFilter(FormShowParameter showParameter, List<FilterColumn> commonFilterColumns) {
		Map<String, Object> traceFilter = (Map<String, Object>) showParameter.getCustomParam("traceFilter");
		if (traceFilter == null) {
			return;
		}
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn column = (CommonFilterColumn) filterColumn;
			Object value = traceFilter.get(column.getFieldName());
			// For example, {"company": [1, 2]} sets two defaults, while {"billno": 5} sets "5".
			if (value instanceof List) {
				column.setDefaultValues((List<Object>) value);
			} else if (value != null) {
				column.setDefaultValue(value.toString());
			}
		}
	}
}
