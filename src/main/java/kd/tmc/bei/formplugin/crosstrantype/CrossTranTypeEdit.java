/*
 * Builds and edits the per-field rule grid ("entry") of a cross-check transaction type, whose rows
 * come from the enabled records of bei_crosstranfield. After data binding, a new form gets one row
 * per enabled field, while an edited form only gains rows for fields it does not yet hold; both
 * paths then lock the checkboxes that do not apply to each row's field type. Clicks on a row's
 * default value, valid values or must-fill condition open modal dialogs, and closedCallBack writes
 * each dialog's result back into the current entry row, matched by action id. Typed default values
 * are checked in propertyChanged.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.CrossFieldTypeEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CrossTranTypeEdit extends AbstractBasePlugIn {
	/**
	 * Columns read from bei_crosstranfield; "basedatatype.number" pulls the number of the
	 * referenced base data type, which becomes the row's basedatatype value.
	 */
	private static final String[] selProps = new String[]{"number", "name", "fieldtype", "issee", "isnotnull", "basedatatype", "comboxvalue",
			"basedatatype.number"};
	/**
	 * Joins field name and field type into the key that tells whether a field already has a row.
	 */
	private static final String UNDERLINE = "_";
	 
	@Override
	public void registerListener(EventObject e) {
		// These keys are the entry cells whose clicks click() handles; each one leads to a dialog
		// whose result returns through closedCallBack.
		addClickListeners("defaultvalue", "virtualvalue", "mustfillconditiondesc");
	}
	// 2. afterBind
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A new form is filled from scratch, while an edited one is only topped up, so the rules
        // already saved on its rows are kept.
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
        loadFieldData();
        }
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            loadNewFieldData();//对已有数据根据交叉字段表已有情况兼容更新
        }
        // Rows added by the loaders are not user edits, so the form is marked unchanged and
        // opening it does not count as a pending modification.
        this.getModel().setDataChanged(false);
        
        
    }
    /**
     * Appends a row for each enabled cross field that the saved entry lacks, then reapplies the
     * enable rules to every row, old and new.
     */
    private void loadNewFieldData(){
    	QFilter sFilter = new QFilter("enable", "=", "1");//只选择启用的交叉字段
		DynamicObjectCollection fields = QueryServiceHelper.query("bei_crosstranfield", String.join(",", selProps),
				new QFilter[]{sFilter});
		if (EmptyUtil.isEmpty(fields)) {
			return;
		}
		DynamicObjectCollection existingEntries = this.getModel().getEntryEntity("entry");
		// Each key is "name_type", built the same way as the key in the loop below, so a field
		// matches an existing row only when both its name and its type match.
		List<String> crossFieldNames = new ArrayList<>(existingEntries.size());
		for (DynamicObject dyObj : existingEntries) {//查询已有entry字段属性
			crossFieldNames.add(dyObj.getString("fieldname") + UNDERLINE + dyObj.getString("fieldtype"));
		}
		TableValueSetter vs = new TableValueSetter();
		vs.addField("fieldname")
				.addField("defaultvalue")
				.addField("issee")
				.addField("isnotnull")
				.addField("islimitlength")
				.addField("maxlength")
				.addField("islimitvalue")
				.addField("virtualvalue")
				.addField("fieldtype")
				.addField("fieldkey")
				.addField("basedatatype")
				.addField("comboxvalue");
		for (DynamicObject field : fields){
			Boolean islimitlength = false;
			Boolean islimitvalue = false;
			//字段名和字段类型一起判定不重复
			String baseDataNumber =field.getString("basedatatype.number") ==null ? "" :field.getString("basedatatype.number");
			String fieldName = field.getString("name");
			String fieldType = field.getString("fieldtype");
			// For example, a field named "A" of a text type gets the key "A_" plus that type
			// value; when a saved row has the same key, the field is skipped.
			String unique = fieldName + UNDERLINE + fieldType;
			if (crossFieldNames.contains(unique)) {
				continue;
			}
			// Values follow the addField order above: the default value and valid values start
			// empty, both limit flags start false, the max length starts null, and fieldkey takes
			// the source field's number.
			vs.addRow(new Object[]{field.getString("name"), "", field.getBoolean("issee"),
					field.getBoolean("isnotnull"), islimitlength, null, islimitvalue, "",
					field.getString("fieldtype"), field.getString("number"), baseDataNumber, field.getString("comboxvalue")});
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The batch row creation is bracketed by beginInit/endInit, and the entry grid is then
		// refreshed with updateView so the new rows are shown.
		model.beginInit();
		model.batchCreateNewEntryRow("entry", vs);
		model.endInit();
		this.getView().updateView("entry");
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
		if (EmptyUtil.isEmpty(entry)) {
			return;
		}
		List<String> isCrossCurFields = Arrays.asList("paycurrency,paydate".split(","));
		List<String> disableProps = null;
		for (DynamicObject row : entry) {
			String fieldType = row.getString("fieldtype");
			// A fresh list is needed for each row, because each row's field type decides which of
			// its cells get locked.
			disableProps = new ArrayList<>();
			//文本、金额特殊处理
			if (CrossFieldTypeEnum.TEXT.getValue().equals(fieldType) || CrossFieldTypeEnum.DECIMAL.getValue().equals(fieldType)) {
				disableProps.add("islimitvalue");
			} else {
				disableProps.add("islimitlength");
				if (!CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)){//下拉框的是否限制有效值无异常
					disableProps.add("islimitvalue");
				}
			}
			// seq is 1-based while the view's row index is 0-based, so seq 1 maps to row 0.
			this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1, disableProps.toArray(new String[disableProps.size()]));
			//是否查看字段的特殊处理 付款币种和付款日期随跨币种并禁用
			String fieldKey = row.getString("fieldkey");
			// Rows for paycurrency and paydate follow the header's cross-currency flag and their
			// issee box is locked, so only isCrossCurChanged changes it afterwards.
			if (isCrossCurFields.contains(fieldKey)) {
				this.getModel().setValue("issee", this.getModel().getValue("iscrosscurrency"), row.getInt("seq") - 1);
				this.getView().setEnable(false,row.getInt("seq") - 1, new String[]{"issee"});
			}
		}
    }
	// 3. click
	@Override
	public void click(EventObject evt) {
		String btnKey = ((Control) evt.getSource()).getKey();
		// 有效值值数据录入
		if ("virtualvalue".equals(btnKey)) {
			// 下拉
			int row = this.getModel().getEntryCurrentRowIndex("entry");
			// Valid values only apply to combo fields; a click on this cell for any other type
			// does nothing.
			String fieldType = (String) this.getModel().getValue("fieldtype", row);
			if (CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)) {
				FormShowParameter parameter = this.createVirtualValuetFSPara(row);
				this.getView().showForm(parameter);
			}
		} else if ("defaultvalue".equals(btnKey)) {
			// 选择默认值
			int row = this.getModel().getEntryCurrentRowIndex("entry");
			String fieldType = (String) this.getModel().getValue("fieldtype", row);
			if (CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)) {
				// 下拉框

				Boolean isLimit = (Boolean) this.getModel().getValue("islimitvalue", row);
				String virtualValue = (String) this.getModel().getValue("virtualvalue", row);
				// A combo row that limits its values must have its valid values chosen first,
				// since the default value dialog offers a choice among them.
				if (isLimit && StringUtils.isBlank(virtualValue)) {
					this.getView().showTipNotification(

							ResManager.loadKDString("请先选择有效值。",
									"CrossTranTypeEdit_0", "tmc-bei-formplugin", new Object[0]));
					return;
				}
				FormShowParameter parameter = this.createComBoDefaultValuetFSPara(row, fieldType);
				this.getView().showForm(parameter);
			} else if (CrossFieldTypeEnum.F7.getValue().equals(fieldType)) {
				// f7
				String entityName = (String) this.getModel().getValue("basedatatype", row);
				if (EmptyUtil.isEmpty(entityName)) {
					return;
				}
				// The base data type number is turned into a form metadata id, and the list opens
				// only if bos_formmeta has a record with that id.
				String formId = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
				// 判断打开的实体是否存在
				boolean existFormMeta = QueryServiceHelper.exists("bos_formmeta", formId);
				if (existFormMeta) {
					ListShowParameter parameter = this.createF7DefaultValuetFSPara(row, fieldType);
					this.getView().showForm(parameter);
				}
			} else if (CrossFieldTypeEnum.BOOL.getValue().equals(fieldType)) {
				// 布尔
				FormShowParameter parameter = this.createComBoDefaultValuetFSPara(row, fieldType);
				this.getView().showForm(parameter);

			}else if(CrossFieldTypeEnum.DATE.getValue().equals(fieldType)){
				//日期类型
				FormShowParameter parameter = this.createComBoDefaultValuetFSPara(row, fieldType);
				this.getView().showForm(parameter);
			}
		} else if ("mustfillconditiondesc".equals(btnKey)) {
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
			// The stored condition JSON is handed to the condition form so an existing condition
			// can be edited; the result returns under action id "mustfillcondition".
			String json = (String) this.getModel().getValue("mustfillcondition_tag", rowIndex);
			CloseCallBack closeCallBack = new CloseCallBack(this, "mustfillcondition");
			BeiHelper.showConditionForm(this.getView(), "cas_paybill", json, closeCallBack);
		}

	}

	// 4. propertychanged
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case "iscrosscurrency":
				// 是否跨币种
				Boolean isCrossCurrency = (Boolean) e.getChangeSet()[0].getNewValue();
				this.isCrossCurChanged(isCrossCurrency);
				break;
			case "defaultvalue":
				String newValue = (String) e.getChangeSet()[0].getNewValue();
				int rowIdx = e.getChangeSet()[0].getRowIndex();
				String fieldType = (String) this.getModel().getValue("fieldtype", rowIdx);
				if (CrossFieldTypeEnum.F7.getValue().equals(fieldType)) {
					// When an F7 default is cleared, the id of the record picked earlier is
					// cleared too, so the two values cannot disagree.
					if (StringUtils.isBlank(newValue)) {
						this.getModel().setValue("defaultvalueid", null, rowIdx);
					}
				} else if (CrossFieldTypeEnum.DECIMAL.getValue().equals(fieldType)) {
					// An empty value is allowed; anything that is neither an integer nor a decimal
					// is wiped and a tip is shown. "12" and "-3.5" pass, "abc" is cleared.
					if (!isBigDecimal(newValue) && EmptyUtil.isNoEmpty(newValue)) {
						this.getModel().setValue("defaultvalue", null, rowIdx);
						this.getView().showTipNotification(
								ResManager.loadKDString("请输入数值。",
										"CrossTranTypeEdit_2", "tmc-bei-formplugin", new Object[0]));
					}
					//默认值日期
				} else if (StringUtils.equals(fieldType,CrossFieldTypeEnum.DATE.getValue())){
					if (EmptyUtil.isNoEmpty(newValue)) {
						String  errorMsg =  ResManager.loadKDString("请输入正确的日期格式值。",
								"CrossTranTypeEdit_3", "tmc-bei-formplugin", new Object[0]);
						try {
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							dateFormat.setLenient(false);
							dateFormat.parse(newValue);
							// The parse accepts a one-digit month or day, so the trimmed length
							// must also be exactly ten characters; a value such as one with a
							// single-digit day parses but is rejected here.
							if (newValue.trim().length() == 10){
								//排除yyyy-MM-d 情况
							}else {
								this.getModel().setValue("defaultvalue", null, rowIdx);
								this.getView().showTipNotification(errorMsg);
							}

						} catch (ParseException ex) {
							this.getModel().setValue("defaultvalue", null, rowIdx);
							this.getView().showTipNotification(errorMsg);
						}
					}
				}
				break;
		}

	}

	// 5.closedcallback
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The action id tells which dialog closed: the valid-values dialog, the default-value
		// dialog, the F7 list (action "basedatatype") or the condition form.
		String actionId = closedCallBackEvent.getActionId();
		if ("virtualvalue".equals(actionId)) {
			String returnData = (String) closedCallBackEvent.getReturnData();
			// A blank result leaves the row unchanged, so closing the dialog without choosing
			// keeps the old value.
			if (StringUtils.isNotBlank(returnData)) {
				int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
				this.getModel().setValue("virtualvalue", returnData, entryCurrentRowIndex);
			}
		} else if ("defaultvalue".equals(actionId)) {
			String returnData = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isNotBlank(returnData)) {
				int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
				// The write is bracketed by beginInit/endInit like the batch row creation, and
				// updateView is then called to refresh the cell on screen.
				this.getModel().beginInit();
				this.getModel().setValue("defaultvalue", returnData, entryCurrentRowIndex);
				this.getModel().endInit();
				this.getView().updateView("defaultvalue", entryCurrentRowIndex);
			}
		} else if ("basedatatype".equals(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (!EmptyUtil.isEmpty(returnData)) {
				this.getModel().beginInit();
				int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
				// The default value text depends on the row's fieldkey (see
				// getDataBaseTypeDefaultValByFieldKey), while defaultvalueid always stores the
				// selected record's primary key; only the first selected row is used, since the
				// list is single-select.
				this.getModel().setValue("defaultvalue", this.getDataBaseTypeDefaultValByFieldKey(returnData, entryCurrentRowIndex), entryCurrentRowIndex);
				this.getModel().setValue("defaultvalueid", returnData.get(0).getPrimaryKeyValue(), entryCurrentRowIndex);
				this.getModel().endInit();
				this.getView().updateView("defaultvalue", entryCurrentRowIndex);
				this.getView().updateView("defaultvalueid", entryCurrentRowIndex);
			}

		} else if ("mustfillcondition".equals(actionId)) {
			String returnData = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isNotBlank(returnData)) {
				CRCondition condition = JSON.parseObject(returnData, CRCondition.class);
				int row = this.getModel().getEntryCurrentRowIndex("entry");
				this.getModel().setValue("mustfillcondition_tag", returnData, row);
				String desc = condition.getExprDesc();
				// Long descriptions are shortened for display: a 60-character description becomes
				// its first 40 characters plus "......", while one of 50 characters or fewer is
				// kept whole. The full condition stays in mustfillcondition_tag.
				if (desc.length() > 50) {
					desc = desc.substring(0, 40) + "......";
				}
				this.getModel().setValue("mustfillconditiondesc", desc, row);
			}
		}
	}

	// 加载新增
	private void loadFieldData() {
		QFilter sFilter = new QFilter("enable", "=", "1");//只选择启用的交叉字段
		DynamicObjectCollection fields = QueryServiceHelper.query("bei_crosstranfield", String.join(",", selProps),
				new QFilter[]{sFilter});
		if (EmptyUtil.isEmpty(fields)) {
			return;
		}
		TableValueSetter vs = new TableValueSetter();
		vs.addField("fieldname")
				.addField("defaultvalue")
				.addField("issee")
				.addField("isnotnull")
				.addField("islimitlength")
				.addField("maxlength")
				.addField("islimitvalue")
				.addField("virtualvalue")
				.addField("fieldtype")
				.addField("fieldkey")
				.addField("basedatatype")
				.addField("comboxvalue");
		for (DynamicObject field : fields){
			Boolean islimitlength = false;
			Boolean islimitvalue = false;
			String baseDataNumber =field.getString("basedatatype.number") ==null ? "" :field.getString("basedatatype.number");
			vs.addRow(new Object[]{field.getString("name"), "", field.getBoolean("issee"),
					field.getBoolean("isnotnull"), islimitlength, null, islimitvalue, "",
					field.getString("fieldtype"), field.getString("number"), baseDataNumber, field.getString("comboxvalue")});
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		model.batchCreateNewEntryRow("entry", vs);
		model.endInit();
		this.getView().updateView("entry");
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
		if (EmptyUtil.isEmpty(entry)) {
			return;
		}
		List<String> isCrossCurFields = Arrays.asList("paycurrency,paydate".split(","));
		List<String> disableProps = null;
		for (DynamicObject row : entry) {
			String fieldType = row.getString("fieldtype");
			disableProps = new ArrayList<>();
			//文本、金额特殊处理
			if (CrossFieldTypeEnum.TEXT.getValue().equals(fieldType) || CrossFieldTypeEnum.DECIMAL.getValue().equals(fieldType)) {
				disableProps.add("islimitvalue");
			} else {
				disableProps.add("islimitlength");
				if (!CrossFieldTypeEnum.COMBOX.getValue().equals(fieldType)){//下拉框的是否限制有效值无异常
					disableProps.add("islimitvalue");
				}
			}
			this.getView().setEnable(Boolean.FALSE, row.getInt("seq") - 1, disableProps.toArray(new String[disableProps.size()]));
			//是否查看字段的特殊处理 只当付款币种和付款日期置为false并禁用
			String fieldKey = row.getString("fieldkey");
			if (isCrossCurFields.contains(fieldKey)) {
				this.getModel().setValue("issee", false, row.getInt("seq") - 1);
				this.getView().setEnable(false,row.getInt("seq") - 1, new String[]{"issee"});
			}
		}
	}

	/**
	 * Opens the valid-values dialog with the row's combo options and its current selection; the
	 * result comes back under action id "virtualvalue".
	 */
	private FormShowParameter createVirtualValuetFSPara(int row) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bei_crosstrantype_cvv");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("comboxvalue", (String) this.getModel().getValue("comboxvalue", row));
		parameter.setCustomParam("virtualvalue", (String) this.getModel().getValue("virtualvalue", row));
		parameter.setCloseCallBack(new CloseCallBack(this, "virtualvalue"));
		return parameter;
	}

	/**
	 * Shared by combo, Boolean and date rows. Boolean rows get fixed options from a localized
	 * "true:是,false:否" resource string, with no limit and no valid values; the other types pass
	 * the row's own options, limit flag and valid values. The result returns under action id
	 * "defaultvalue".
	 */
	private FormShowParameter createComBoDefaultValuetFSPara(int row, String fieldType) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bei_crosstrantype_cdv");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		Boolean isLimitValue = Boolean.FALSE;
		String virtualValue = "";
		String comboxValue = "";
		if (CrossFieldTypeEnum.BOOL.getValue().equals(fieldType)) {
			comboxValue = ResManager.loadKDString("true:是,false:否", "CrossTranTypeEdit_1",
					"tmc-bei-formplugin", new Object[0]);
		} else {
			comboxValue = (String) this.getModel().getValue("comboxvalue", row);
			isLimitValue = (Boolean) this.getModel().getValue("islimitvalue", row);
			virtualValue = (String) this.getModel().getValue("virtualvalue", row);
		}
		parameter.setCustomParam("fieldtype", fieldType);
		parameter.setCustomParam("comboxvalue", comboxValue);
		parameter.setCustomParam("virtualvalue", virtualValue);
		parameter.setCustomParam("islimitvalue", isLimitValue);
		parameter.setCustomParam("defaultvalue", (String) this.getModel().getValue("defaultvalue", row));
		parameter.setCloseCallBack(new CloseCallBack(this, "defaultvalue"));
		return parameter;
	}

	/**
	 * Opens a single-select lookup list of the row's base data type, with the current default
	 * record preselected, at a fixed size of 1068 by 648. The choice returns under action id
	 * "basedatatype".
	 */
	private ListShowParameter createF7DefaultValuetFSPara(int row, String fieldType) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId((String) this.getModel().getValue("basedatatype", row));
		parameter.setFormId("bos_listf7");
		parameter.setMultiSelect(false);
		parameter.setSelectedRow(this.getModel().getValue("defaultvalueid", row));
		parameter.setLookUp(true);
		StyleCss css = new StyleCss();
		css.setWidth("1068");
		css.setHeight("648");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Row-specific filters, at least "enabled only", are added to the list's existing filters.
		parameter.getListFilterParameter().getQFilters().addAll(this.appendQFiltersByFieldKey(row));
		parameter.setCloseCallBack(new CloseCallBack(this, "basedatatype"));
		return parameter;
	}

	/**
	 * Applies the header's cross-currency flag to the issee cell of the paycurrency and paydate
	 * rows only; the other rows are left as they are.
	 */
	private void isCrossCurChanged(Boolean isCrossCurrency) {
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
		if (EmptyUtil.isEmpty(entry)) {
			return;
		}
		List<String> isCrossCurFields = Arrays.asList("paycurrency,paydate".split(","));
		for (DynamicObject row : entry) {
			String fieldKey = row.getString("fieldkey");
			if (isCrossCurFields.contains(fieldKey)) {
				this.getModel().setValue("issee", isCrossCurrency, row.getInt("seq") - 1);
			}
		}
	}

	/**
	 * An optional sign followed by one or more digits, so "+42" and "-7" match.
	 */
	private final Pattern integerPattern = Pattern.compile("^[-\\+]?[\\d]+$");
	/**
	 * An optional sign, optional integer digits, a dot and at least one fractional digit, so ".5"
	 * and "-3.25" match but "3." does not.
	 */
	private final Pattern decimalPattern = Pattern.compile("^[-\\+]?\\d*[.]\\d+$");

	/**
	 * True when the text matches either pattern; null or empty input returns false from both
	 * checks.
	 */
	private boolean isBigDecimal(String str) {
		return isInteger(str) || isDouble(str);
	}

	private boolean isInteger(String str) {
		if ((null == str) || ("".equals(str))) {
			return false;
		}
		return this.integerPattern.matcher(str).matches();
	}

	private boolean isDouble(String str) {
		if ((null == str) || ("".equals(str))) {
			return false;
		}
		return this.decimalPattern.matcher(str).matches();
	}

	/**
	 * Every list is limited to enabled records. For branchcode and payeeuse rows (the first case
	 * falls through to the second), records are also limited to the header's bdcountry when one is
	 * set.
	 */
	private List<QFilter> appendQFiltersByFieldKey(int row) {
		String fieldKey = (String) this.getModel().getValue("fieldkey", row);
		List<QFilter> filters = new ArrayList<QFilter>(10);
		// 默认过滤启用的数据
		filters.add(new QFilter("enable", "=", "1"));
		switch (fieldKey) {
			case "branchcode":
				// 分支行
			case "payeeuse":
				DynamicObject country = (DynamicObject) this.getModel().getValue("bdcountry");
				if (EmptyUtil.isNoEmpty(country)) {
					filters.add(new QFilter("country", "=", country.getPkValue()));
				}
				break;
		}
		return filters;
	}

	/**
	 * For branchcode rows the default is the selected record's own branchcode value, read only if
	 * the base data entity has that property; otherwise it stays null. Every other fieldkey uses
	 * the selected record's number.
	 */
	private String getDataBaseTypeDefaultValByFieldKey(ListSelectedRowCollection returnData, int row) {
		String fieldKey = (String) this.getModel().getValue("fieldkey", row);
		Object pkValue = returnData.get(0).getPrimaryKeyValue();
		String defaultValue = null;
		switch (fieldKey) {
			case "branchcode":
				// 分支行
				String entityName = (String) this.getModel().getValue("basedatatype", row);
				if (EmptyUtil.isNoEmpty(entityName)) {
					MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
					DataEntityPropertyCollection properties = entityType.getProperties();
					if (properties.containsKey("branchcode")) {
						DynamicObject beBank = QueryServiceHelper.queryOne(entityName, "branchcode",
								new QFilter[]{new QFilter("id", "=", pkValue)});

						if (EmptyUtil.isNoEmpty(beBank)) {
							String branchCode = beBank.getString("branchcode");
							if (EmptyUtil.isNoEmpty(branchCode)) {
								defaultValue = branchCode;
							}
						}
					}

				}
				break;
			default:
				defaultValue = returnData.get(0).getNumber();
		}
		return defaultValue;
	}
    
}
