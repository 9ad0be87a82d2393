/*
 * List plugin for a transaction-detail list opened by drill-through from another form. On
 * initialize it hides a fixed set of toolbar controls. When the filter container is built, it
 * fills the common filter columns with defaults taken from the custom parameters of the show
 * parameter and drops the bank filter. After a successful "receipt" operation it opens the
 * receipts whose ids come back in the operation message.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Desc : 交易明细联查列表
 */
public class TransDetailHyperlinkList extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Hides these controls by key as soon as the view is initialized, so they are never
        // offered on this list.
        this.getView().setVisible(false, new String[]{"tblgenrecbill", "tbltransup", "tbltransdown", "tblbankwithholding", "tblrecered", "bar_thmore", "btn_markrenote", "baritemap1"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Uses an explicit iterator because bank columns are removed during the walk, which a
        // for-each loop would reject with a ConcurrentModificationException.
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            // Assumes every common filter column is a CommonFilterColumn; any other type would
            // throw a ClassCastException here.
            CommonFilterColumn filterColumn = (CommonFilterColumn) iterator.next();
            String fieldName = filterColumn.getFieldName();

            if (fieldName.startsWith("company.") || fieldName.startsWith("org.")) { // 公司/组织--取参数company.id
                // The ids are turned into strings so they can match combo item values, which
                // initBankItemsList also builds as strings.
                List<Object> defaultCompanies = (List) this.getView().getFormShowParameter().getCustomParam("company.id");
                List<Object> companyIds = toStringList(defaultCompanies);
                filterColumn.setDefaultValues(companyIds);
            } else if (fieldName.startsWith("accountbank.")) { // 银行账号--取参数accountbank.id
                // Only the account-number column gets defaults; other accountbank columns keep
                // their own settings.
                if (fieldName.equals("accountbank.bankaccountnumber")) {
                    List<Object> defaultAccountBanks = (List) this.getView().getFormShowParameter().getCustomParam("accountbank.id");
                    List<Object> accountBankIds = toStringList(defaultAccountBanks);

                    // Runs before the defaults are set, so each default id already has a combo
                    // item to show.
                    setUnExistComboItems(filterColumn, accountBankIds);

                    filterColumn.setDefaultValues(accountBankIds);
                }
            } else if (fieldName.startsWith("bizdate")) { // 交易日期
                Object cusBizDate = this.getView().getFormShowParameter().getCustomParam("bizdate");
                // A list parameter means an explicit date range, shown as custom input with the
                // preset options cleared; any other value is used as the key of a dropdown option.
                if (cusBizDate instanceof List) { // 区间
                    filterColumn.getComboItems().clear();
                    filterColumn.setCustom(true);
                    List<Object> dateRange = toStringList((List) cusBizDate);
                    filterColumn.setDefaultValues(dateRange);

                } else { // 下拉
                    filterColumn.setCustom(false);
                    String dateType = cusBizDate.toString();
                    filterColumn.setDefaultValue(dateType);
                }
            } else if (fieldName.startsWith("bank.")) { // 银行
                // Removes bank columns so they never appear among the common filters.
                iterator.remove();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // With no operation result there is nothing to check, so the method stops.
        if (EmptyUtil.isEmpty(operationResult)) {
            return;
        }
        boolean success = operationResult.isSuccess();
        if (success && "receipt".equals(operateKey)) {
            List<Object> pkList = new ArrayList<>(10);
            // The message holds receipt ids separated by semicolons: for example "101;102" becomes
            // the keys "101" and "102".
            String receiptID = args.getOperationResult().getMessage();
            pkList.addAll(Arrays.asList(receiptID.split(";")));
            ViewReceiptService service = new ViewReceiptService();
            service.openReceiptById(this.getView(), pkList.toArray());
        }
    }

    /**
     * <p>设置默认银行账号的combo项,accountBankIds中不在现有combo项里的账号要新建combo项</p>
     *
     * @param filterColumn
     * @param accountBankIds
     */
    private void setUnExistComboItems(CommonFilterColumn filterColumn, List<Object> accountBankIds) {
        List<ComboItem> comboItems = filterColumn.getComboItems();
        // Example: existing values {"1","2"} and ids ["2","3"] give exist {"2"} and unExist ["3"],
        // so only account 3 is loaded. A match needs equal values, so both sides must be strings.
        Set<Object> exist = comboItems
                .stream()
                .filter(e -> accountBankIds.contains(e.getValue()))
                .map(ComboItem::getValue).collect(Collectors.toSet());
        // Works on a copy so the caller's id list is not changed.
        List<Object> unExist = new ArrayList<>(accountBankIds);
        unExist.removeAll(exist);
        if (EmptyUtil.isNoEmpty(unExist)) {
            List<ComboItem> unComboItems = initBankItemsList(unExist);
            comboItems.addAll(unComboItems);
            // Passes the grown list back to the column so it uses the appended items.
            filterColumn.setComboItems(comboItems);
        }
    }

    /**
     * <p>过滤掉不需要的选项,目前没用到</p>
     *
     * @param filterColumn
     * @param accountBankIds
     */
    private void removeUselessItems(CommonFilterColumn filterColumn, List<Object> accountBankIds) {
        List<ComboItem> comboItems = filterColumn.getComboItems();
        Iterator<ComboItem> iterator = comboItems.iterator();
        while (iterator.hasNext()) {
            ComboItem next = iterator.next();
            if (!accountBankIds.contains(next.getValue())) {
                iterator.remove();
            }
        }
    }

    private List<Object> toStringList(List<Object> list) {
        // Sized to the input; each element is replaced by its toString value, keeping the order.
        List<Object> strList = new ArrayList<Object>(list.size());
        for (Object item : list) {
            strList.add(item.toString());
        }
        return strList;
    }

    /**
     * 银行账号字段项目
     *
     * @param accountBankIds
     * @return
     */
    protected List<ComboItem> initBankItemsList(List<Object> accountBankIds) {
        List<ComboItem> acctItems = new ArrayList<>();
        List<Long> accountBankIdsLong = new ArrayList<>(accountBankIds.size());
        for (Object obj : accountBankIds) {
            // Each id must parse as a long, or a NumberFormatException is thrown.
            accountBankIdsLong.add(Long.valueOf(obj.toString()));
        }
        QFilter qFilter = new QFilter("id", "in", accountBankIdsLong.toArray(new Long[0]));
        // Loads only name and id through the cache. Ids with no matching record yield no combo
        // item.
        Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "name,id", new QFilter[]{qFilter});

        if (EmptyUtil.isNoEmpty(accountBanks)) {
            for (DynamicObject acct : accountBanks.values()) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(acct.getString("name")));
                item.setValue(acct.getString("id"));
                // Skips an item the list already contains, as judged by ComboItem equality.
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }
            }
        }
        return acctItems;
    }
}
