/*
 * Drives the receipt/payment workbench list page, which shows summary cards above the list:
 * to-be-confirmed, confirmed and all, each split by currency, plus an in-transit card for
 * collection or payment bills. initialize picks the entity names and query columns from the list's
 * entity name. setFilter captures the chosen orgs, bank accounts and business-date range into the
 * page cache and stores the serialized filters. It then asks the client for an asynchronous
 * callback, and clientCallBack runs the queries and fills the per-prefix card entries.
 * showDefaultInfo and click then page through those entries one currency row at a time, and
 * clicking rec_panel opens the in-transit bill list with the same selection.
 */
package kd.tmc.bei.formplugin.workbench;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.helper.LspWapper;
import kd.tmc.bei.common.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收付款卡片列表插件
 */
public class WorkbenchCardBaseListPlugin extends AbstractListPlugin implements ClickListener {

    private static final Log LOGGER = LogFactory.getLog(WorkbenchCardBaseListPlugin.class);
    /**
     * 固定容器控件前缀
     */
    private static final String[] staticCardPrefix = { "tobeconfirm", "confirm", "all" };
    /**
     * 智能记录单业务单据名称，这些单据是卡片容器的数据来源
     */
    private String businessBillName = "";
    /**
     * 在途单据的实体名称
     */
    private String enRouteBillName = "";

    /**
     * 智能交易记录单标识
     */
    private static final String BEI_INTELREC_LIST = "bei_intelrec_list";

    /**
     * Column list for the in-transit bill query; the amount is aliased to actamt so the grouping
     * and row reads in refreshOnWayCard work for both bill types.
     */
    private String onRouteSelectedFields = "";

    /**
     * Column list for the business-bill query; the case expressions turn the status into 0/1 flags
     * (unacount, alacount, othercount) that refreshCard sums to get counts per currency.
     */
    private String selectedFields = "";

    /**
     * Runs before the other handlers here read businessBillName, enRouteBillName or the field
     * lists, so every query and label choice depends on this branch.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Any list other than bei_intelrec falls into the payment branch, so this one plugin
        // serves both the receipt and the payment list.
        String listName = this.getModel().getDataEntityType().getName();
        if (BEI_INTELREC_LIST.equalsIgnoreCase(listName)) {
            this.businessBillName = "bei_intelrec";
            this.enRouteBillName = "cas_recbill";
            // 在途查询的字段
            this.onRouteSelectedFields =
                "id,actrecamt as actamt,currency,currency.name,currency.sign";
            // 业务单据数据查询字段增加有效的统计字段
            this.selectedFields =
                "receredtype,creditamount,currency,currency.name,currency.sign,"
                    + "case when receredtype = '0' or receredtype = '5' then 1 else 0 end unacount "
                    + ",case when receredtype = '3' then 1 else 0 end alacount,"
                    + "case when receredtype != '0' and receredtype != '3' and receredtype != '5' then 1 else 0 end othercount";
        } else {
            // Payment mode aliases debitamount as creditamount, so refreshCard always reads
            // creditamount. Unlike receipt mode, only status '0' counts as unconfirmed here;
            // status '5' is not flagged in unacount.
            this.businessBillName = "bei_intelpay";
            this.enRouteBillName = "cas_paybill";
            // 在途查询的字段
            this.onRouteSelectedFields =
                "id,actpayamt as actamt,currency,currency.name,currency.sign";
            // 业务单据数据查询字段增加有效的统计字段
            this.selectedFields =
                "receredtype,debitamount creditamount,currency,currency.name,currency.sign,"
                    + "case when receredtype = '0' then 1 else 0 end unacount ,case when receredtype = '3' then 1 else 0 end alacount,"
                    + "case when receredtype != '0' and receredtype != '3' then 1 else 0 end othercount";
        }
    }

    /**
     * Every key registered here must also appear in getPrefixMap and in one of the left/right key
     * sets, or click ignores it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each card has both the arrow label (_l/_r) and its surrounding panel registered, so a
        // click on either pages the card the same way.
        addClickListeners(new String[] { "rec_panel", // 最上面的： 收款 panel
            // 上面模块左右切换面板
            "tobeconfirm_l_panel", "tobeconfirm_r_panel", "tobeconfirm_l",
            "tobeconfirm_r", "confirm_l_panel", "confirm_r_panel", "confirm_l",
            "confirm_r", "all_l_panel", "all_r_panel", "all_l", "all_r",
            // 下面模块
            "enroute_l_panel", "enroute_r_panel", "enroute_l", "enroute_r" });

    }

    /**
     * Maps every arrow control key to its card prefix. The prefix is then suffixed with "entity",
     * "_l", "_r", "currency" and so on to reach that card's entry and controls.
     */
    private Map<String, String> getPrefixMap() {
        Map<String, String> map = new HashMap<>(32);
        map.put("tobeconfirm_l_panel", "tobeconfirm");
        map.put("tobeconfirm_r_panel", "tobeconfirm");
        map.put("tobeconfirm_l", "tobeconfirm");
        map.put("tobeconfirm_r", "tobeconfirm");

        map.put("confirm_l_panel", "confirm");
        map.put("confirm_r_panel", "confirm");
        map.put("confirm_l", "confirm");
        map.put("confirm_r", "confirm");

        map.put("all_l_panel", "all");
        map.put("all_r_panel", "all");
        map.put("all_l", "all");
        map.put("all_r", "all");

        map.put("enroute_r_panel", "enroute");
        map.put("enroute_l_panel", "enroute");
        map.put("enroute_r", "enroute");
        map.put("enroute_l", "enroute");
        return map;
    }

    /**
     * Keys that page a card back one currency row.
     */
    private Set<String> getLeftBtnKeys() {
        Set<String> leftBtnKeys = new HashSet<>(16);
        leftBtnKeys.add("tobeconfirm_l_panel");
        leftBtnKeys.add("tobeconfirm_l");
        leftBtnKeys.add("confirm_l_panel");
        leftBtnKeys.add("confirm_l");
        leftBtnKeys.add("all_l_panel");
        leftBtnKeys.add("all_l");
        leftBtnKeys.add("enroute_l_panel");
        leftBtnKeys.add("enroute_l");
        return leftBtnKeys;
    }

    /**
     * Keys that page a card forward one currency row.
     */
    private Set<String> getRightBtnKeys() {
        Set<String> rightBtnKeys = new HashSet<>(16);
        rightBtnKeys.add("tobeconfirm_r_panel");
        rightBtnKeys.add("tobeconfirm_r");
        rightBtnKeys.add("confirm_r_panel");
        rightBtnKeys.add("confirm_r");
        rightBtnKeys.add("all_r_panel");
        rightBtnKeys.add("all_r");
        rightBtnKeys.add("enroute_r_panel");
        rightBtnKeys.add("enroute_r");
        return rightBtnKeys;
    }

    /**
     * Handles two kinds of click. rec_panel opens the in-transit bill list in a new tab. The arrow
     * keys move the card's current entry row and refresh its labels through showDefaultInfo.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String operateKey = source.getKey();
        Set<String> leftBtnKeys = this.getLeftBtnKeys();
        Set<String> rightBtnKey = this.getRightBtnKeys();
        Map<String, String> prefixMap = this.getPrefixMap();
        // Only bill type and account go into the list filter; org, date and status travel as
        // custom params instead.
        if (operateKey.equals("rec_panel")) {
            // 跳转到在途单据列表界面,传入组织、业务日期、单据状态(暂存、提交、审核、审批中)条件
            List<QFilter> qFilters = new ArrayList<>(1);
            // 来源单据类型及银行账户过滤
            qFilters.add(getBizBillFilter());

            ListShowParameter listShowParameter = new ListShowParameter();
            List<Object> statuList = this.getBillStatus();
            // 选择的业务日期范围
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The cached end date is exclusive (getIngRecFilter uses "<"), so one day is taken off
            // to give the inclusive yyyy-MM-dd range the target list shows. This reads the cached
            // date range, so it assumes setFilter has already cached one.
            List<String> dateRange = Arrays.asList(dateFormat.format(getSelectedDate(0)),
                dateFormat.format(DateUtils.getNextDay(getSelectedDate(1), -1)));

            // 参数设置为true,表示通过超链接打开
            Map<String, Object> customParams = new HashMap<>();
            // Marks the target list as opened by hyperlink; the other custom params below carry
            // the selection.
            customParams.put("isopenbyhyperlink", Boolean.TRUE);
            // Org ids are passed as strings; with no cached org selection, no org param is sent at
            // all.
            List<Object> selectedMyOrgIdList = this.getCachedIdList("selectedMyOrgIdList");
            if (selectedMyOrgIdList != null && !selectedMyOrgIdList.isEmpty()) {
                List<String> selectedOrgIdList =
                    selectedMyOrgIdList.stream().map(o -> o.toString()).collect(Collectors.toList());
                customParams.put("org.id", selectedOrgIdList);
            }
            customParams.put("bizdate", dateRange);
            customParams.put("billstatus", statuList);
            listShowParameter.setCustomParams(customParams);
            // enRouteBillName is cas_recbill or cas_paybill, depending on the mode chosen in
            // initialize.
            listShowParameter.setBillFormId(this.enRouteBillName);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The wrapper applies the bill-type/account filters and the parent view's style to the
            // same ListShowParameter that is then shown.
            LspWapper lspWapper = new LspWapper(listShowParameter);
            lspWapper.coverFilters(qFilters);
            lspWapper.setStyleWithParentView(this.getView());
            this.getView().showForm(listShowParameter);
        } else if (leftBtnKeys.contains(operateKey)) {
            // 根据操作的不同按钮显示不同的panel
            String prefix = prefixMap.get(operateKey);
            // Example: with 3 rows and current row 1, the left click moves to row 0, hides and
            // disables the left arrow, shows row 0 and re-enables the right arrow.
            int curIndex = this.getModel().getEntryCurrentRowIndex(prefix + "entity");
            // At row 0 this gives -1, and the check below then leaves the card unchanged.
            --curIndex;
            // Reaching the first row hides the left arrow, since nothing precedes it.
            if (curIndex == 0) {
                this.getView().setVisible(Boolean.FALSE, prefix + "_l");
                this.getView().setEnable(Boolean.FALSE, prefix + "_l");
            }
            // The current row index is updated only after the labels are filled for the new row.
            if (curIndex >= 0) {
                showDefaultInfo(prefix, curIndex);
                getModel().setEntryCurrentRowIndex(prefix + "entity", curIndex);
                this.getView().setVisible(Boolean.TRUE, prefix + "_r");
                this.getView().setEnable(Boolean.TRUE, prefix + "_r");
            }
        } else if (rightBtnKey.contains(operateKey)) {
            // Example: with 3 rows and current row 1, the right click moves to row 2, which equals
            // size-1, so the right arrow is hidden and row 2 is shown.
            String prefix = prefixMap.get(operateKey);
            int curIndex = this.getModel().getEntryCurrentRowIndex(prefix + "entity");
            DynamicObjectCollection entity = this.getModel().getEntryEntity(prefix + "entity");
            ++curIndex;
            // Reaching the last row hides the right arrow.
            if (curIndex == entity.size() - 1) {
                this.getView().setVisible(Boolean.FALSE, prefix + "_r");
                this.getView().setEnable(Boolean.FALSE, prefix + "_r");
            }
            // At the last row the index passes size, and nothing changes.
            if (curIndex < entity.size()) {
                showDefaultInfo(prefix, curIndex);
                getModel().setEntryCurrentRowIndex(prefix + "entity", curIndex);
                this.getView().setVisible(Boolean.TRUE, prefix + "_l");
                this.getView().setEnable(Boolean.TRUE, prefix + "_l");
            }
        }
    }

    /**
     * The four statuses that count a bill as in transit; both the in-transit query and the
     * hyperlinked list use this set.
     */
    private static List<Object> getBillStatus() {
        List<Object> statuList = new ArrayList<>(4);
        statuList.add(BillStatusEnum.SAVE.getValue());
        statuList.add(BillStatusEnum.SUBMIT.getValue());
        statuList.add(BillStatusEnum.AUDIT.getValue());
        statuList.add(BillStatusEnum.BEING.getValue());
        return statuList;
    }

    /**
     * Sets the localized card captions. The in-transit caption and the to-be-confirmed caption
     * depend on the mode chosen in initialize.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 待认领/确认tab页卡片左边栏label
        this.getModel().setValue("progtext", ResManager.loadKDString("已确认", "RecWorkbenchList_1",
            "tmc-bei-formplugin", new Object[0]));
        // 认领/确认tab页卡片右边栏label
        this.getModel().setValue("progtext2", ResManager.loadKDString("全部", "RecWorkbenchList_3",
            "tmc-bei-formplugin", new Object[0]));
        // The receipt mode caption says "pending/partly confirmed", because receipt counting
        // includes status 5 in unacount.
        if ("bei_intelrec".equalsIgnoreCase(this.businessBillName)) {
            this.getModel().setValue("progtext3",
                ResManager.loadKDString("在途收款单", "RecWorkbenchList_4", "tmc-bei-formplugin", new Object[0]));
            this.getModel().setValue("progtext1", ResManager.loadKDString("待确认/部分确认",
                "RecWorkbenchList_6", "tmc-bei-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("progtext3",
                ResManager.loadKDString("在途付款单", "RecWorkbenchList_5", "tmc-bei-formplugin", new Object[0]));
            this.getModel().setValue("progtext1",
                ResManager.loadKDString("待确认", "RecWorkbenchList_2", "tmc-bei-formplugin", new Object[0]));
        }

    }

    /**
     * Captures the list's current filter into the page cache for the cards, then appends a status
     * filter for the active tab. The cards are therefore built from the unrestricted filter, while
     * the list itself is narrowed by tab.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // The main-org filter is appended to the event's own list, so it is serialized for the
        // cards too and scanned for org ids below.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            filters.add(mainOrgQFilter);
        }

        // 获取选择的组织、银行账号和业务日期
        if (filters != null) {
            // Clears any earlier selection first, so values cached on this pass come only from the
            // filters present now.
            cacheIdList("selectedAcctIdList", null);
            cacheIdList("selectedMyOrgIdList", null);
            cacheIdList("selectedDateList", null);
            // Each condition is copied before extraction, so reading it for the cache leaves the
            // list's own filter untouched.
            for (QFilter qFilter : filters) {
                QFilter filter = qFilter.copy();
                String property = qFilter.getProperty();
                Set<String> nestedProperties =
                    qFilter.getNests(true).stream().map(o -> o.getFilter().getProperty()).collect(Collectors.toSet());
                // Matches org columns at the top level or in any nested condition; getOrgIds turns
                // the condition into a bos_org query.
                if (isOrgFilterColumn(property) || nestedProperties.stream().anyMatch(o -> isOrgFilterColumn(o))) {
                    List<Long> list = this.getOrgIds(filter);
                    this.cacheIdList("selectedMyOrgIdList", list);
                }
                // Same idea for bank account columns; the ids come from bd_accountbanks.
                if (isBankAccountFilterColumn(property)
                    || nestedProperties.stream().anyMatch(o -> isBankAccountFilterColumn(o))) {
                    List<Object> list = this.getAcctIds(filter);
                    this.cacheIdList("selectedAcctIdList", list);
                }
                // 业务日期过滤
                if (property.equals("bizdate")) {
                    // Only a top-level condition named exactly bizdate is read here. The range it
                    // yields, or the wide defaults, reaches the rest of the code only through the
                    // selectedDateList cache.
                    Date dateFilterBegin = null;
                    Date dateFilterEnd = null;
                    parseDateBeginAndEnd(dateFilterBegin, dateFilterEnd, filter);
                }

            }
        }

        // Each filter is serialized separately, because the deferred callback runs in a later
        // request and must rebuild them with QFilter.fromSerializedString.
        QFilter[] qFilterArr = filters == null ? null : filters.toArray(new QFilter[0]);
        if (EmptyUtil.isNoEmpty(qFilterArr)) {
            String[] qFilterS = new String[qFilterArr.length];
            for (int i = 0; i < qFilterArr.length; i++) {
                qFilterS[i] = qFilterArr[i].toSerializedString();
            }
            // Stored before the tab status filter is added below, so the cards count every status.
            this.getPageCache().put("filterForCard", SerializationUtils.toJsonString(qFilterS));
        } else {
            this.getPageCache().remove("filterForCard");
        }
        // 刷新卡片
        setLoadingImage("rec_panel", Boolean.TRUE);
        // Shows the loading images now; clientCallBack hides them after the refresh.
        setLoadingImage("detail_panel", Boolean.TRUE);
        sendActionRefresh("refreshCard");
        // With no tab recorded in the cache, the default is the pending/partly-confirmed status
        // set.
        String tabKey = this.getPageCache().get("tabKey");
        QFilter receredQf = null;
        // 按页签追加认领/确认状态过滤
        Set<String> canAndPartConfirmType = new HashSet<>(8);
        canAndPartConfirmType.add(ReceredtypeEnum.Pending.getValue());
        canAndPartConfirmType.add(ReceredtypeEnum.PARTCONFIRM.getValue());
        // Pending and PARTCONFIRM are grouped because this tab shows both.
        if (tabKey == null) {
            // 待认领/部分认领
            receredQf = new QFilter("receredtype", QCP.in, canAndPartConfirmType);
        } else {
            switch (tabKey) {
                case "alrecord":
                    // 已认领
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.ACCOUNTED.getValue());
                    break;
                case "norecord":
                    // 待认领/部分认领
                    receredQf = new QFilter("receredtype", QCP.in, canAndPartConfirmType);
                    break;
                case "noneedrecord":
                    // 无需确认
                    receredQf = new QFilter("receredtype", QCP.equals, ReceredtypeEnum.NOCONFIRM.getValue());
                    break;
                default:
                    break;
            }
        }
        // An unknown tab key leaves receredQf null, and no status filter is added.
        if (filters != null && receredQf != null) {
            filters.add(receredQf);
        }
    }

    /**
     * 判断是否为组织过滤字段
     * 
     * @param filterColumnName
     * @return
     */
    private boolean isOrgFilterColumn(String filterColumnName) {
        // A plain "company" key matches as well as "company.x"; processFilterProp maps the
        // one-part form to "id".
        return filterColumnName.startsWith("org.") || filterColumnName.startsWith("company");
    }

    /**
     * 使用缓存存储id列表
     * 
     * @param key 存储key
     * @param selectedIdList id列表
     */
    private <T> void cacheIdList(String key, List<T> selectedIdList) {
        // Lists are stored as JSON; getCachedIdList reads them back as an untyped List.
        if (selectedIdList != null) {
            this.getPageCache().put(key, SerializationUtils.toJsonString(selectedIdList));
        } else {
            // A null list is stored as a null entry, which is how setFilter resets a selection.
            this.getPageCache().put(key, null);
        }
    }

    /**
     * 设置loading状态
     * 
     * @param moduleName 模块名
     * @param isVisible 是否可见loading图片
     */
    private void setLoadingImage(String moduleName, Boolean isVisible) {
        // Toggles a pair of controls: "image"+moduleName shows the loading gif, and the module
        // itself gets the opposite visibility.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("vi", isVisible);
        metadata.put("imageKey", "/images/pc/other/xtfw_loading_32_32.gif");
        this.getView().updateControlMetadata("image" + moduleName, metadata);
        metadata = new HashMap<>();
        // The module is hidden while loading and shown again when isVisible is false.
        metadata.put("vi", !isVisible);
        this.getView().updateControlMetadata(moduleName, metadata);
    }

    /**
     * 触发 clientCallBack 事件
     * 
     * @param moduleName 模块名
     */
    private void sendActionRefresh(String moduleName) {
        // Queues a client action that calls back the server with this name, with no delay and
        // asynchronously. The heavy queries therefore run in a later request, after the list has
        // rendered.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>();
        param.put("name", moduleName);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * Runs the deferred card refresh. Any failure is only logged, and the loading images are
     * hidden in every case, so the page never stays stuck on the spinner.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // 对refresh事件进行处理
        if (e.getName().equals("refreshCard")) {
            // The in-transit card is refreshed even when no card filter is cached; it builds its
            // own filter from the cached ids and dates.
            try {
                this.refreshOnWayCard();
                String filterS = this.getPageCache().get("filterForCard");
                if (EmptyUtil.isNoEmpty(filterS)) {
                    // The serialized filter is consumed once, so a repeated callback without a new
                    // setFilter skips the card rebuild.
                    this.getPageCache().remove("filterForCard");
                    String[] serializedFilters = SerializationUtils.fromJsonString(filterS, String[].class);
                    QFilter[] filters = new QFilter[serializedFilters.length];
                    for (int i = 0; i < filters.length; i++) {
                        filters[i] = QFilter.fromSerializedString(serializedFilters[i]);
                    }
                    this.refreshCard(filters);
                }
            } catch (Exception ex) {
                // Failures are logged at info level and not rethrown, so the user sees stale or
                // empty cards.
                LOGGER.info("refreshCard exception", ex);
            }
            // Runs after the try/catch whether or not an exception was caught.
            setLoadingImage("rec_panel", Boolean.FALSE);
            setLoadingImage("detail_panel", Boolean.FALSE);
        }
    }

    /**
     * 方法描述 刷新在途卡片信息
     *
     */
    private void refreshOnWayCard() {
        // Totals stay 0 if the query yields no rows; recAmt is summed but not written to the
        // model.
        long recCount = 0;
        BigDecimal recAmt = BigDecimal.ZERO;
        // 在途单据的过滤条件,根据上面的过滤条件组装对应的过滤条件
        QFilter ingRecFilter = getIngRecFilter();

        // The query groups by currency and gives each group a sum of actamt and a row count.
        // Try-with-resources closes the DataSet.
        try (DataSet enRouteBills =
        QueryServiceHelper.queryDataSet(this.getClass().getName(),
            this.enRouteBillName, this.onRouteSelectedFields,
                ingRecFilter.toArray(), null).groupBy(
                        new String[] {"currency", "currency.name",
                        "currency.sign" }).sum("actamt").count().finish()) {
            // Old entries are removed before new ones are added, or rows from the last refresh
            // would remain in the card.
            this.clearLabelText("enroute");
            if (EmptyUtil.isNoEmpty(enRouteBills)) {
                Map<String, Long> enRouteInfoMap = new HashMap<>(16);
                while (enRouteBills.hasNext()) {
                    Row row = enRouteBills.next();
                    long count = row.getLong("count");
                    // key=分组后的币种名称+条数+币种符号+金额
                    String key = row.getString("currency.name") + "@#&" + count + "@#&"
                        + row.getString("currency.sign") + "@#&" + row.getString("actamt");
                    // The key packs name, count, sign and amount joined by "@#&", for example
                    // "USD@#&3@#&$@#&1500.00". setLabelText splits it back apart, and the value is
                    // used to sort by count.
                    enRouteInfoMap.put(key, count);
                    recCount += count;
                    recAmt = recAmt.add(row.getBigDecimal("actamt"));
                }
                if (enRouteInfoMap != null && !enRouteInfoMap.isEmpty()) {
                    // Orders currencies by bill count, highest first, so row 0 shows the busiest
                    // currency.
                    enRouteInfoMap = this.mapReverseSorted(enRouteInfoMap);
                    setLabelText(enRouteInfoMap, "enroute");
                }
            }
        }

        // After the card's entry is rebuilt, row 0 is shown and the arrows are set for it.
        this.getModel().setValue("rec_count", recCount);
        showDefaultInfo("enroute", 0);
    }

    /**
     * 刷新卡片信息
     *
     * @param qFilterArr 过滤条件
     */
    private void refreshCard(QFilter[] qFilterArr) {
        // Rebuilds the three business-bill cards from the filters that setFilter captured:
        // per-currency totals for all bills, for pending bills and for accounted bills.
        IDataModel model = this.getModel();
        long accountNum = 0;
        BigDecimal accountAmt = BigDecimal.ZERO;
        long noAccountNum = 0;
        BigDecimal noAccountAmt = BigDecimal.ZERO;
        long allNum = 0;
        Map<String, Long> confirmedInfoMap = new HashMap<>(16);
        Map<String, Long> toBeConfirmedInfoMap = new HashMap<>(16);
        Map<String, Long> allInfoMap = new HashMap<>(16);

        // Both grouped sets come from copies of this one query, so the base data is read once and
        // grouped two ways.
        DataSet cardDataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), this.businessBillName,
                this.selectedFields, qFilterArr, null);
        // 分币种分组
        DataSet allDataSet = cardDataSet.copy().groupBy(new String[] { "currency",
                "currency.name", "currency.sign" }).sum("creditamount").sum("unacount")
                .sum("alacount").sum("othercount").finish();
        // 按认领状态、币种分组，状态5并入状态0
        DataSet otherDataSet =
            cardDataSet.copy()
                .select("case when receredtype = '5' then '0' else receredtype end "
                        + "receredtype,creditamount,currency,currency.name,currency.sign,unacount,alacount,othercount")
                // 分币种分组
                .groupBy(new String[] { "receredtype", "currency", "currency.name",
                        "currency.sign" })
                .sum("creditamount").sum("unacount").sum("alacount").sum("othercount").finish();

        // One row per currency. Its count adds the three flag sums, and its amount is the total
        // creditamount over all statuses.
        while (allDataSet.hasNext()) {
            Row row = allDataSet.next();
            // Example: with unacount 2, alacount 1 and othercount 0, the count is 3, and that 3
            // goes into both allNum and the key.
            long count = row.getLong("unacount") + row.getLong("alacount") + row.getLong("othercount");
            allNum += count;

            // Uses the same "@#&" key layout as the in-transit card, which setLabelText relies on.
            String key = row.getString("currency.name") + "@#&" + count + "@#&"
                    + row.getString("currency.sign") + "@#&" + row.getString("creditamount");
            allInfoMap.put(key, count);
        }
        allDataSet.close();

        // 待认领、已认领分组合计
        while (otherDataSet.hasNext()) {
            // Rows are grouped by status and currency, so a currency can appear once per status.
            // Only the Pending and ACCOUNTED groups feed the cards; other statuses are skipped.
            Row row = otherDataSet.next();
            String receredType = row.getString("receredtype");
            // In receipt mode the query mapped status '5' to '0', so partly-confirmed bills land
            // in the same group as status '0'.
            if (ReceredtypeEnum.Pending.getValue().equals(receredType)) {
                String pendingKey = row.getString("currency.name") + "@#&"
                        + row.getString("unacount") + "@#&"
                        + row.getString("currency.sign") + "@#&"
                        + row.getString("creditamount");
                long value = row.getLong("unacount");
                toBeConfirmedInfoMap.put(pendingKey, value);
                noAccountAmt = noAccountAmt.add(row.getBigDecimal("creditamount"));
                noAccountNum += row.getLong("unacount");
            } else if (ReceredtypeEnum.ACCOUNTED.getValue().equals(receredType)) {
                // 已认领分组合计
                String accountedKey = row.getString("currency.name") + "@#&"
                        + row.getString("alacount") + "@#&"
                        + row.getString("currency.sign") + "@#&"
                        + row.getString("creditamount");
                long value = row.getLong("alacount");
                confirmedInfoMap.put(accountedKey, value);
                accountAmt = accountAmt.add(row.getBigDecimal("creditamount"));
                accountNum += row.getLong("alacount");
            }
        }
        otherDataSet.close();
        cardDataSet.close();
        // All three entries are cleared, even if some maps are empty, so a card with no data ends
        // up blank instead of showing old rows.
        this.clearLabelText("tobeconfirm");
        this.clearLabelText("confirm");
        this.clearLabelText("all");
        // Each card is sorted and filled only when it has data; an empty card keeps the cleared
        // entry.
        if (toBeConfirmedInfoMap != null && !toBeConfirmedInfoMap.isEmpty()) {
            toBeConfirmedInfoMap = this.mapReverseSorted(toBeConfirmedInfoMap);
            setLabelText(toBeConfirmedInfoMap, "tobeconfirm");
        }

        if (confirmedInfoMap != null && !confirmedInfoMap.isEmpty()) {
            confirmedInfoMap = this.mapReverseSorted(confirmedInfoMap);
            setLabelText(confirmedInfoMap, "confirm");
        }

        if (allInfoMap != null && !allInfoMap.isEmpty()) {
            allInfoMap = this.mapReverseSorted(allInfoMap);
            setLabelText(allInfoMap, "all");
        }

        // These model fields hold the totals across currencies, while the card entries hold the
        // per-currency rows.
        model.setValue("accounted_num", accountNum);
        model.setValue("noaccounted_num", noAccountNum);
        model.setValue("all_num", allNum);

        // Only the business cards are reset here; refreshOnWayCard resets the in-transit card.
        for (String prefix : staticCardPrefix) {
            showDefaultInfo(prefix, 0);

        }

    }

    /**
     * 显示默认信息
     *
     * @param prefix 前缀
     * @param curIndex 当前行号
     */
    private void showDefaultInfo(String prefix, int curIndex) {
        // Copies the curIndex row of the prefix's entry into its three labels. When curIndex is 0
        // it also sets the arrows: the left one hidden, the right one shown only if a second row
        // exists.
        String entityName = prefix + "entity";
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        String ctrl_r = prefix + "_r";
        String ctrl_l = prefix + "_l";
        // An empty or missing entry takes the else branch, which blanks the labels and hides both
        // arrows.
        if ((entryEntity != null && entryEntity.size() > 0)) {
            // Reads back the values setLabelText wrote; the count is substituted into the
            // localized "%s" pattern.
            String currency = (String) getModel().getValue(prefix + "currency", curIndex);
            String amount = (String) getModel().getValue(prefix + "amount", curIndex);
            String count = (String) getModel().getValue(prefix + "count", curIndex);
            String countStr = String.format(ResManager.loadKDString("%s笔",
                    "RecWorkCardDealList_0", "tmc-bei-formplugin", new Object[0]), count);
            Label showCurrency = this.getView().getControl(prefix + "showcurrency");
            showCurrency.setText(currency);

            // Parses the stored amount again, so the label gets grouping separators.
            BigDecimal amt = new BigDecimal(amount);
            // Example: 1234567.5 is shown as "1,234,567.50".
            DecimalFormat df = new DecimalFormat("#,##0.00");
            Label showAmount = this.getView().getControl(prefix + "showamount");
            showAmount.setText(df.format(amt));
            Label showCount = this.getView().getControl(prefix + "showcount");
            showCount.setText(countStr);
            // Arrows for other rows are handled by click, which updates them as it moves.
            if (curIndex == 0) {
                this.getView().setVisible(Boolean.FALSE, ctrl_l);
                if (entryEntity.size() > 1) {
                    this.getView().setVisible(Boolean.TRUE, ctrl_r);
                    this.getView().setEnable(Boolean.TRUE, ctrl_r);
                } else {
                    this.getView().setVisible(Boolean.FALSE, ctrl_r);
                    this.getView().setEnable(Boolean.FALSE, ctrl_r);
                }
            }
        } else {
            // No data: all three labels are blanked and both arrows are hidden and disabled.
            Label showCurrency = this.getView().getControl(prefix + "showcurrency");
            showCurrency.setText("");
            Label showAmount = this.getView().getControl(prefix + "showamount");
            showAmount.setText("");
            Label showCount = this.getView().getControl(prefix + "showcount");
            showCount.setText("");
            this.getView().setVisible(Boolean.FALSE, ctrl_r, ctrl_l);
            this.getView().setEnable(Boolean.FALSE, ctrl_r, ctrl_l);
        }
    }

    /**
     * 按value倒序排列
     * 
     * @param infoMap 待排序的map
     * @return 排序后的map
     */
    private Map<String, Long> mapReverseSorted(Map<String, Long> infoMap) {
        // The LinkedHashMap keeps the sorted order for setLabelText, which adds rows in iteration
        // order.
        Map<String, Long> result = new LinkedHashMap<>(16);
        // Sorted by count, highest first. Ties keep the source HashMap's iteration order, which
        // has no defined order.
        infoMap.entrySet().stream()
            .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
            .forEachOrdered(e -> {
                result.put(e.getKey(), e.getValue());
            });
        return result;
    }

    /**
     * 设置 label 显示的内容
     *
     * @param infoMap 信息
     * @param prefix 前缀
     */
    private void setLabelText(Map<String, Long> infoMap, String prefix) {
        // Appends one entry row per map entry, in map order, so the entry's row order matches the
        // sorted currency order.
        String entityName = prefix + "entity";
        for (Map.Entry<String, Long> entry : infoMap.entrySet()) {
            String key = entry.getKey();
            // Key parts: [0] currency name, [1] count, [2] sign and [3] amount. The sign part is
            // not written to the entry.
            String[] split = key.split("@#&");
            int newEntryRow = getModel().createNewEntryRow(entityName);
            getModel().setValue(prefix + "currency", split[0], newEntryRow);
            getModel().setValue(prefix + "count", split[1], newEntryRow);
            // The amount is rounded half-up to 2 places; for example "1234.565" becomes 1234.57.
            BigDecimal lblAmount = new BigDecimal(split[3]);
            lblAmount = lblAmount.setScale(2, RoundingMode.HALF_UP);
            getModel().setValue(prefix + "amount", lblAmount, newEntryRow);

        }
        // Resets paging to the first row, matching the showDefaultInfo(prefix, 0) calls that
        // follow.
        getModel().setEntryCurrentRowIndex(entityName, 0);
    }

    /**
     * 清空 label
     *
     * @param prefix 前缀
     */
    private void clearLabelText(String prefix) {
        // Clears the entry in the data entity and then pushes the change to the client, so old
        // rows disappear before setLabelText adds new ones.
        String entityName = prefix + "entity";
        DynamicObjectCollection entries =
        this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        if (EmptyUtil.isNoEmpty(entries)) {
            entries.clear();
        }
        // updateView runs even when the entry was already empty.
        this.getView().updateView(entityName);
    }

    /**
     * 在途的条件
     * 
     * @return
     */
    private QFilter getIngRecFilter() {
        // 组织，银行账号，业务日期
        QFilter ingFilter = new QFilter("billstatus", QCP.in, this.getBillStatus());
        // Accepts in-transit bills created from the business bill or from the other source types
        // listed.
        ingFilter.and(new QFilter("sourcebilltype", QCP.in, new String[] { this.businessBillName,
            "cas_claimcenterbill", "bei_transdetail", "bei_transdetail_cas" }));

        // The cached date range is half-open: the start is included and the end is excluded.
        ingFilter.and(new QFilter("bizdate", ">=", getSelectedDate(0)))
            .and(new QFilter("bizdate", "<", getSelectedDate(1)));

        //组织权限
        List<Object> selectedMyOrgIdList = this.getCachedIdList("selectedMyOrgIdList");
        // An explicit org selection takes priority. Without one, a non-super user is limited to
        // the orgs they are authorized for; a super user gets no org restriction.
        if (selectedMyOrgIdList != null && !selectedMyOrgIdList.isEmpty()) {
            ingFilter.and(new QFilter("org.id", QCP.in, selectedMyOrgIdList));
        } else if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            // Authorization is checked against bei_intelrec in both modes.
            QFilter authorizedOrgFilter =
            OrgHelper.getQFilterAuthorizedOrgId(
                RequestContext.get().getCurrUserId(), TmcAppEnum.BEI.getValue(), "bei_intelrec",
                "47150e89000000ac", "org.id");
            ingFilter.and(authorizedOrgFilter);
        }
        //银行账户
        List<Object> selectedAcctIdList = this.getCachedIdList("selectedAcctIdList");
        if (selectedAcctIdList != null && !selectedAcctIdList.isEmpty()) {
            // The account column depends on bill type: the payer account for payment bills and the
            // receiving account for collection bills.
            if ("cas_paybill".equalsIgnoreCase(this.enRouteBillName)) {
                ingFilter.and(new QFilter("payeracctbank", QCP.in, selectedAcctIdList));
            } else {
                ingFilter.and(new QFilter("accountbank", QCP.in, selectedAcctIdList));
            }
        }
        return ingFilter;

    }

    /**
     * 查询对应业务单据的过滤条件.支持外层过滤
     * 
     * @return QFilter filter
     */
    private QFilter getBizBillFilter() {
        // Used only for the rec_panel list jump; the other conditions go as custom params instead
        // of filters.
        QFilter qFilter = new QFilter("sourcebilltype", QCP.in, new String[] {
                this.businessBillName, "cas_claimcenterbill", "bei_transdetail",
                "bei_transdetail_cas" });
        // No account condition is added when no accounts are cached.
        List<Object> selectedAcctIdList = this.getCachedIdList("selectedAcctIdList");
        if (EmptyUtil.isNoEmpty(selectedAcctIdList)) {
            if ("cas_paybill".equalsIgnoreCase(this.enRouteBillName)) {
                qFilter.and(new QFilter("payeracctbank", QCP.in, selectedAcctIdList));
            } else {
                qFilter.and(new QFilter("accountbank", QCP.in, selectedAcctIdList));
            }
        }
        return qFilter;

    }

    /**
     * 获取组织id列表
     * 
     * @param filter 过滤条件
     * @return 组织Id列表
     */
    private List<Long> getOrgIds(QFilter filter) {
        // Resolves the org conditions in the filter to concrete bos_org ids. A Set keeps the ids
        // unique when nested conditions match the same org.
        Set<Long> orgIds = new HashSet<>(16);
        if (filter != null) {
            // Example: "org.number = X" becomes "number = X" on bos_org, and "company = 5" becomes
            // "id = 5".
            QFilter qFilter = processFilterProp(filter, null, this::isOrgFilterColumn);
            // The DataSet is closed by try-with-resources.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                "queryOrgId", "bos_org", "id", new QFilter[] { qFilter }, null)) {
                while (ds.hasNext()) {
                    orgIds.add(ds.next().getLong("id"));
                }
            }

            // If an earlier filter in this setFilter pass already cached org ids, the result is
            // cut to their intersection, so several org conditions narrow each other.
            List<Object> selectedIdList = this.getCachedIdList("selectedMyOrgIdList");
            if (selectedIdList != null) {
                selectedIdList =
                    selectedIdList.stream().map(o -> Long.valueOf(o.toString()))
                        .collect(Collectors.toList());
                // Cached ids are converted to Long first, because the cached JSON list has no
                // element type.
                orgIds.retainAll(selectedIdList);
            }
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 获取缓存的业务日期范围中指定位置的日期
     *
     * @return
     */
    private Date getSelectedDate(int index) {
        // Index 0 is the start of the range and index 1 the exclusive end, as parseDateBeginAndEnd
        // cached them.
        List<Object> selectedDateList = this.getCachedIdList("selectedDateList");
        if (selectedDateList != null) {
            // Each cached entry's string form must match this pattern; a mismatch ends in a
            // RuntimeException.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return sdf.parse(selectedDateList.get(index).toString());
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        // With no range cached, callers get null.
        return null;

    }

    /**
     * 获取缓存的Id列表。包含银行账户id、组织id、所有id列表
     * 
     * @param key 存储key
     * @param <T> long类型
     * @return id列表
     */
    private <T> List<T> getCachedIdList(String key) {
        // Returns the raw deserialized JSON list with no element type, which is why callers
        // convert entries via toString.
        String cache = this.getPageCache().get(key);
        if (cache != null) {
            // A missing key gives null instead of an empty list, and callers check for both.
            return SerializationUtils.fromJsonString(cache, List.class);
        }
        return null;
    }

    /**
     * 判断是否为银行账户过滤字段
     * 
     * @param filterColumnName
     * @return
     */
    private boolean isBankAccountFilterColumn(String filterColumnName) {
        // Requires a dot and at most two parts, for example "accountbank.id" or
        // "bankaccount.number", but not "accountbank.bank.name". This matches what
        // processFilterProp can rewrite.
        return (filterColumnName.startsWith("accountbank.")
            || filterColumnName.startsWith("bankaccount.")) && filterColumnName.split("\\.").length <= 2;
    }

    /**
     * 获得资金账户列表
     *
     * @return 账户id列表
     */
    private List<Object> getAcctIds(QFilter filter) {
        // Works like getOrgIds, but against bd_accountbanks and returns a List, so ids are not
        // made unique.
        List<Object> acctIds = new ArrayList<>(10);
        if (filter != null) {
            // The account conditions are rewritten onto bd_accountbanks columns, and the one-part
            // form becomes id.
            QFilter qFilter = processFilterProp(filter, null, this::isBankAccountFilterColumn);
            // Queries the matching bank account ids.
            DynamicObjectCollection coll =
            QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[] { qFilter });
            if (!coll.isEmpty()) {
                acctIds.addAll(OrgHelper.getIdList(coll));
            }
            // The result is intersected with accounts already cached in this pass, so several
            // account conditions narrow each other.
            List<Object> selectedIdList = this.getCachedIdList("selectedAcctIdList");
            if (selectedIdList != null) {
                selectedIdList =
                    selectedIdList.stream().map(o -> Long.valueOf(o.toString()))
                        .collect(Collectors.toList());
                acctIds.retainAll(selectedIdList);
            }
        }

        return acctIds;
    }

    /**
     * 遍历所有条件，对满足checkProperty的条件加入newFilter中
     * 
     * @param filter 查询条件
     * @param newFilter 新的查询条件
     * @param checkProperty 判断filter的property是否需要加入newFilter的函数
     * @return
     */
    private QFilter processFilterProp(QFilter filter, QFilter newFilter, CheckProperty checkProperty) {
        // Walks the filter tree. Each matching condition is rebuilt against the target entity's
        // own column and joined to newFilter with and. The result stays null if nothing matched.
        if (checkProperty.invoke(filter.getProperty())) {
            String[] parts = filter.getProperty().split("\\.");
            String property = null;
            // "x.y" maps to column y, and a one-part key maps to id. Longer paths are skipped.
            if (parts.length == 2) {
                property = parts[1];
            } else if (parts.length == 1) {
                property = "id";
            }
            if (property != null) {
                // The first match starts the filter, and later matches are joined with and.
                if (newFilter == null) {
                    newFilter = new QFilter(property, filter.getCP(), filter.getValue());
                } else {
                    newFilter.and(new QFilter(property, filter.getCP(), filter.getValue()));
                }
            }
        }
        // Nested conditions are visited recursively and build on the same newFilter.
        List<QFilter.QFilterNest> list = filter.getNests(false);
        for (QFilter.QFilterNest qFilterNest : list) {
            newFilter = processFilterProp(qFilterNest.getFilter(), newFilter, checkProperty);
        }
        return newFilter;
    }

    /**
     * Predicate on a property name, supplied as isOrgFilterColumn or isBankAccountFilterColumn.
     */
    public interface CheckProperty {
        boolean invoke(String propertyName);
    }

    /**
     * 获取过滤条件中业务日期的起始值和结束值并写入页面缓存，没有则使用默认值
     * 
     * @param dateFilterBegin
     * @param dateFilterEnd
     * @param dateFilter
     */
    private void parseDateBeginAndEnd(Date dateFilterBegin, Date dateFilterEnd, QFilter dateFilter) {
        // A top-level ">=" sets the start. Any other operator sets the end, except that the value
        // "EMPTY" leaves the end unset.
        if (dateFilter != null) {
            if (QCP.large_equals.equals(dateFilter.getCP())) {
                dateFilterBegin = (Date) dateFilter.getValue();
            } else {
                Object value = dateFilter.getValue();
                // Value "EMPTY" means no end bound, which falls back to the default below.
                if (null != value && "EMPTY".equalsIgnoreCase(value.toString())) {
                    dateFilterEnd = null;
                } else {
                    dateFilterEnd = (Date) dateFilter.getValue();
                }
            }
            // Nested conditions narrow the range: a later ">=" raises the start, and an earlier
            // value under any other operator lowers the end.
            List<QFilter.QFilterNest> dateFilterNest = dateFilter.getNests(false);
            for (QFilter.QFilterNest qFilterNest : dateFilterNest) {
                QFilter filterInner = qFilterNest.getFilter();
                Date innerDate = null;
                // Nested values may be epoch milliseconds (Long) or Date, and both are turned into
                // a Date.
                if (filterInner.getValue() instanceof Long) {
                    try {
                        innerDate = new Date((Long) filterInner.getValue());
                    } catch (Exception e) {
                        LOGGER.info("类型转换失败:" + e.getMessage());
                    }
                } else if (filterInner.getValue() instanceof Date) {
                    innerDate = (Date) filterInner.getValue();
                }
                if (QCP.large_equals.equals(filterInner.getCP())) {
                    // Example: if the top-level start is A and a nested ">=" gives a later B, the
                    // start becomes B.
                    if (dateFilterBegin == null || dateFilterBegin.before(innerDate)) {
                        dateFilterBegin = innerDate;
                    }
                } else {
                    // The end only moves earlier. A null nested date leaves a set end unchanged.
                    if (dateFilterEnd == null || (innerDate != null && dateFilterEnd.after(innerDate))) {
                        dateFilterEnd = innerDate;
                    }
                }
            }
        }
        // The parameters are local copies, so the result reaches the rest of the code only through
        // the cached two-element list.
        List<Object> list = new ArrayList<>(10);
        // 默认起始时间为1970-01-01
        if (Objects.isNull(dateFilterBegin)) {
            dateFilterBegin = new Date(0);
        }
        list.add(dateFilterBegin);
        // 默认结束时间为9999-12-31
        if (Objects.isNull(dateFilterEnd)) {
            dateFilterEnd = DateUtils.stringToDate("9999-12-31 23:23:59", "yyyy-MM-dd HH:mm:ss");
        }
        list.add(dateFilterEnd);
        // Cached as [start, end] for getSelectedDate, which getIngRecFilter and the rec_panel jump
        // both read.
        this.cacheIdList("selectedDateList", list);
    }

}
