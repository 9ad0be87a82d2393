/*
 * Wraps a list show parameter and changes that parameter in place.
 */
package kd.tmc.bei.common.helper;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 列表打开参数的包装。
 */
public class LspWapper {

	private final ListShowParameter lsp;

	public LspWapper(ListShowParameter lsp) {
		this.lsp = lsp;
	}

	/**
	 * 用给定条件覆盖列表的过滤条件。
	 */
	public void coverFilters(List<QFilter> filters) {
		// Clears and refills the parameter's own filter list, so filters set earlier are lost and
		// the caller's filters are copied in rather than shared.
		List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
		qFilters.clear();
		qFilters.addAll(filters);
	}

	/**
	 * 列表在父页面所在应用中打开。
	 */
	public void setStyleWithParentView(IFormView parentView) {
		lsp.setAppId(parentView.getFormShowParameter().getAppId());
	}
}
