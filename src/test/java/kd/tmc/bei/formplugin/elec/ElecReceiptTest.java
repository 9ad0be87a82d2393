/*
 * Exercises the electronic-receipt list and the forms around it: viewing, downloading and printing
 * receipt files, the fast-scan wizard, the receipt import result form and the receipt query link
 * form. A class-wide setup writes PDF, PNG and OFD files under a temporary root and starts an
 * image-system server over the fpy folder. It also stores a user, an image configuration and
 * receipts R1 to R8 whose fields point at those files. Each test logs in as that user first. The
 * static helpers build files and views or read back what a view sent to the client; pdf is public
 * so other test classes reuse it.
 */
package kd.tmc.bei.formplugin.elec;

import static kd.tmc.bei.formplugin.TestData.store;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.server.ImageSystemServer;

/** The electronic-receipt forms. */
public class ElecReceiptTest {
    @TempDir
    static Path root;
    static ImageSystemServer server;
    /**
     * Shared by all tests, which only read them; the one exception is config, which
     * nextLoadsScanPage switches off and restores in a finally block.
     */
    static DynamicObject user, config, one, two, pic, fpy1, fpy2, noFile, missing, ofd;
    static DynamicObject bei, cas, srcBill, tgtBill;

    /**
     * Writes a blank PDF with the given number of A6 pages; two.pdf gets 2 so that the print test
     * can expect one image row per page.
     */
    public static void pdf(Path file, int pages) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage(PDRectangle.A6));
            }
            doc.save(file.toFile());
        }
    }

    static void png(Path file, Color color) throws Exception {
        // A 40 x 20 pixel picture filled with one colour, so any sampled pixel tells which file a
        // download or render came from.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 40, 20);
        ImageIO.write(image, "png", file.toFile());
    }

    /** Two 100 x 50 mm pages, each with the picture at 10,10 (40 x 20 mm) and the text "回单 No.<page>". */
    static void ofd(Path file, Path red) throws Exception {
        // The first %s is the element name and %1$s repeats it in the closing tag; the second %s
        // supplies the rest of the start tag and the body, starting either with > or with
        // attributes.
        String ns = "<ofd:%s xmlns:ofd=\"http://www.ofdspec.org/2016\"%s</ofd:%1$s>";
        // Entry name and XML body pairs, read two at a time by the loop below. The root names
        // Doc_0/Document.xml, which lists page 1 by a relative path and page 2 by an absolute one.
        // The resource file's BaseLoc Res places red.png at Doc_0/Res/red.png.
        String[] parts = {"OFD.xml", String.format(ns, "OFD", "><ofd:DocBody><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody>"),
            "Doc_0/Document.xml", String.format(ns, "Document", "><ofd:CommonData><ofd:PageArea><ofd:PhysicalBox>0 0 100 50</ofd:PhysicalBox></ofd:PageArea>"
                + "<ofd:DocumentRes>DocumentRes.xml</ofd:DocumentRes></ofd:CommonData><ofd:Pages><ofd:Page BaseLoc=\"Pages/Page_1/Content.xml\"/>"
                + "<ofd:Page BaseLoc=\"/Doc_0/Pages/Page_2/Content.xml\"/></ofd:Pages>"),
            "Doc_0/DocumentRes.xml", String.format(ns, "Res", " BaseLoc=\"Res\"><ofd:MultiMedias><ofd:MultiMedia ID=\"9\"><ofd:MediaFile>red.png</ofd:MediaFile></ofd:MultiMedia></ofd:MultiMedias>")};
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < parts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(parts[i]));
                zip.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            for (int page = 1; page <= 2; page++) {
                // Page entries go where the BaseLoc values point, so both the relative and the
                // absolute page reference land on them.
                zip.putNextEntry(new ZipEntry("Doc_0/Pages/Page_" + page + "/Content.xml"));
                zip.write(String.format(ns, "Page", "><ofd:Content><ofd:Layer><ofd:ImageObject ResourceID=\"9\" Boundary=\"10 10 40 20\"/>"
                    + "<ofd:TextObject Boundary=\"55 10 40 10\" Size=\"5\"><ofd:TextCode Y=\"5\">回单 No." + page
                    + "</ofd:TextCode></ofd:TextObject></ofd:Layer></ofd:Content>").getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("Doc_0/Res/red.png"));
            // The picture resource is a byte copy of the given PNG; setUp passes the red fpy1.png.
            zip.write(Files.readAllBytes(red));
        }
    }

    /**
     * For image-system receipts, fileserverurl names a file in the fpy folder served by the
     * server. The download test then expects a PDF named after uploadfilename, for example
     * scan1.jpg becoming scan1.pdf.
     */
    static DynamicObject receipt(String billno, boolean fileflag, String uploadfilename, String fileserverurl) {
        return store("bei_elecreceipt", "billno", billno, "fileflag", fileflag, "uploadfilename", uploadfilename, "fileserverurl", fileserverurl);
    }

    @BeforeAll
    static void setUp() throws Exception {
        // The file root is the files folder, so uploadfilename receipts/one.pdf resolves to
        // files/receipts/one.pdf; fpy lies outside it and is handed to the server instead.
        System.setProperty("kd.file.root", root.resolve("files").toString());
        Files.createDirectories(root.resolve("files/receipts"));
        Files.createDirectories(root.resolve("fpy"));
        pdf(root.resolve("files/receipts/one.pdf"), 1);
        pdf(root.resolve("files/receipts/two.pdf"), 2);
        png(root.resolve("files/receipts/pic.png"), Color.GREEN);
        png(root.resolve("fpy/fpy1.png"), Color.RED);
        png(root.resolve("fpy/fpy2.png"), Color.BLUE);
        // The OFD embeds the red fpy1.png as the picture on both of its pages.
        ofd(root.resolve("files/receipts/two.ofd"), root.resolve("fpy/fpy1.png"));
        // Serves the fpy folder and takes the client id and secret that config stores below.
        // config points imageurl at this server, and its enable value A marks it usable, as
        // nextLoadsScanPage shows by switching it to B.
        server = new ImageSystemServer(root.resolve("fpy"), "cid", "secret");
        // The stored phone reappears in the scan page URL checked in nextLoadsScanPage.
        user = store("bos_user", "name", "receipt user", "phone", "13800000000");
        config = store("bas_imageconfig", "imageurl", server.getUrl(), "clientid", "cid", "clientsecret", "secret", "enable", "A");
        one = receipt("R1", true, "receipts/one.pdf", null);
        two = receipt("R2", true, "receipts/two.pdf", null);
        pic = receipt("R3", true, "receipts/pic.png", null);
        fpy1 = receipt("R4", true, "scan1.jpg", "fpy1.png");
        fpy2 = receipt("R5", true, "scan2.jpg", "fpy2.png");
        noFile = receipt("R6", false, null, null);
        // R7 has fileflag set but its file was never written, which gives the failing case for
        // downloads and printing.
        missing = receipt("R7", true, "receipts/missing.pdf", null);
        ofd = receipt("R8", true, "receipts/two.ofd", null);
        // Applications and form metadata for the query link form: bei_transdetail of app bei
        // serves as the source bill, and cas_recbill of app cas as the target bill.
        bei = store("bos_app", "number", "bei", "name", "银企");
        cas = store("bos_app", "number", "cas", "name", "出纳");
        srcBill = store("bos_formmeta", "number", "bei_transdetail", "modeltype", "BillFormModel", "bizappid", bei.getPkValue());
        tgtBill = store("bos_formmeta", "number", "cas_recbill", "modeltype", "BillFormModel", "bizappid", cas.getPkValue());
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    @BeforeEach
    void login() {
        // Runs before each test so the fast-scan form reads this user's phone and the organisation
        // permission granted to this user applies.
        RequestContext.get().setCurrUserId(user.getLong("id"));
    }

    /**
     * The expected URL of a file under the file root, in the form the views open or download it.
     */
    static String uri(String path) {
        return root.resolve("files").resolve(path).toUri().toString();
    }

    /**
     * Maps each receipt to its row index by primary key; a receipt missing from the list gives -1.
     */
    static int[] indexes(ListView view, DynamicObject... receipts) {
        List<Object> ids = view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return Arrays.stream(receipts).mapToInt(r -> ids.indexOf(r.getPkValue())).toArray();
    }

    static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Tests read the most recent entry because earlier actions on the same view leave their own
     * notices in the list.
     */
    static String last(List<FormView.Notice> notices) {
        return notices.get(notices.size() - 1).toString();
    }

    /**
     * Collects the url parameter of every openUrl action the view has sent so far, so counts
     * include earlier calls on the same view.
     */
    static List<Object> openedUrls(FormView view) {
        return view.getClientActions().stream().filter(a -> "openUrl".equals(a.getKey()))
                .map(a -> a.getValue().get("url")).collect(Collectors.toList());
    }

    @Test
    void viewreceiptOpensReceiptUnderCursor() {
        ListView view = FormRuntime.openList("bei_elecreceipt");
        // viewreceipt works on the focused row, so focusing is enough and no selection is made.
        view.focusRow(indexes(view, two)[0]);
        view.invokeOperation("viewreceipt");
        assertEquals(Arrays.asList(uri("receipts/two.pdf")), openedUrls(view));
        // A receipt without a file: a tip instead.
        view.focusRow(indexes(view, noFile)[0]);
        view.invokeOperation("viewreceipt");
        // The count stays at one: the receipt without a file adds no URL, only the tip.
        assertEquals(1, openedUrls(view).size());
        assertEquals("tip: 单据编号R6 无银行回单文件可查看。", last(view.getNotifications()));
    }

    @Test
    void synelecreceiptOpensSyncForm() {
        ListView view = FormRuntime.openList("bei_elecreceipt");
        view.invokeOperation("synelecreceipt");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bei_synelecreceipt", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
    }

    @Test
    void parametersPresetFiltersOncePerPage() {
        // Two accounts of one company and one account of another, plus three receipts of which
        // only the first matches company, account and date together.
        DynamicObject company = store("bos_org", "name", "ELR3");
        store("bd_accountbanks", "bankaccountnumber", "6222003001", "company", company);
        DynamicObject account = store("bd_accountbanks", "bankaccountnumber", "6222003002", "company", company);
        DynamicObject other = store("bd_accountbanks", "bankaccountnumber", "6222003009", "company", store("bos_org", "name", "other"));
        DynamicObject receipt = store("bei_elecreceipt", "company", company, "accountbank", account, "bizdate", java.sql.Date.valueOf("2024-05-06"));
        store("bei_elecreceipt", "company", company, "accountbank", account, "bizdate", java.sql.Date.valueOf("2024-05-07"));
        store("bei_elecreceipt", "company", other.get("company"), "accountbank", other, "bizdate", java.sql.Date.valueOf("2024-05-06"));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bei_elecreceipt");
        // The ids go in as strings and the date as text, and each becomes the default of its
        // filter column.
        parameter.setCustomParam("company.id", company.getPkValue().toString());
        parameter.setCustomParam("accountbank.id", account.getPkValue().toString());
        parameter.setCustomParam("bizdate", "2024-05-06");
        ListView view = (ListView) FormRuntime.open(parameter);
        List<FilterColumn> columns = view.getFilterColumns();
        assertEquals(company.getPkValue().toString(), columns.get(0).getDefaultValue());
        CommonFilterColumn accounts = (CommonFilterColumn) columns.get(1);
        // The account column lists only the two accounts of the opening company; the other
        // company's account is left out.
        assertEquals(Arrays.asList("6222003001", "6222003002"),
                accounts.getComboItems().stream().map(i -> i.getCaption().toString()).collect(Collectors.toList()));
        assertEquals(account.getPkValue().toString(), accounts.getDefaultValue());
        // The single date becomes a range whose start and end are both that day.
        assertEquals(Arrays.asList("2024-05-06", "2024-05-06"), ((CommonFilterColumn) columns.get(2)).getDefaultValues());
        assertEquals(Arrays.asList(receipt.getPkValue()), view.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The filter container built again on the same page keeps the user's choices.
        List<FilterColumn> again = new ArrayList<>(Arrays.asList(new CommonFilterColumn("company.name")));
        view.getPlugin(ElecReceiptList.class).filterContainerInit(new FilterContainerInitArgs(again));
        assertNull(again.get(0).getDefaultValue());
    }

    @Test
    void downloadreceiptfile() throws Exception {
        ListView view = FormRuntime.openList("bei_elecreceipt");
        // Six receipts: one and pic have files under the root, fpy1 and fpy2 come from the image
        // system, noFile has none, and missing points at an absent file.
        view.selectRows(indexes(view, one, pic, fpy1, fpy2, noFile, missing));
        view.invokeOperation("downloadreceiptfile");
        // missing still has fileflag set, so the confirm counts it among the five downloadable
        // receipts; only noFile counts as having no file.
        assertEquals("共选择6笔电子回单数据，其中5笔可下载银行回单文件，1笔无银行回单文件，是否继续？", view.getConfirms().get(0).message);
        view.answerConfirm(MessageBoxResult.Yes);
        List<String> downloads = view.getDownloads();
        // Four downloads remain: one.pdf, pic.png and a PDF for each image-system scan, while
        // missing fails and is named in the final message.
        assertEquals(4, downloads.size());
        assertTrue(downloads.containsAll(Arrays.asList(uri("receipts/one.pdf"), uri("receipts/pic.png"))));
        // Each image-system file is downloaded as a PDF of its own picture.
        for (String download : downloads) {
            if (download.endsWith(".pdf") && !download.endsWith("one.pdf")) {
                try (PDDocument doc = Loader.loadPDF(new File(URI.create(download)))) {
                    // Pixel 20,10 falls inside the picture, so its colour shows which scan the PDF
                    // was built from: red for scan1, blue for scan2.
                    Color expected = download.endsWith("scan1.pdf") ? Color.RED : Color.BLUE;
                    assertEquals(expected.getRGB(), new PDFRenderer(doc).renderImage(0).getRGB(20, 10));
                }
            }
        }
        assertEquals("message: 回单文件下载成功4笔，失败1笔。\n文件路径：/receipts/missing.pdf，回单文件不存在，请检查回单文件名。",
                last(view.getMessages()));
        // None of the selection has a file: only a message.
        view.selectRows(indexes(view, noFile));
        view.invokeOperation("downloadreceiptfile");
        assertEquals(1, view.getConfirms().size());
        assertEquals("message: 选择电子回单笔数：1，其中可下载银行回单文件的笔数：0，无银行回单文件的笔数：1。\n单据编号R6 无银行回单文件可下载。",
                last(view.getMessages()));
    }

    static List<DataRowSet> print(DynamicObject receipt) {
        // Loads the data of print template EleReceipt for the image field, giving one DataRowSet
        // per printed image.
        return FormRuntime.loadPrintData("bei_elecreceipt", receipt.getPkValue(), "EleReceipt", Arrays.asList("image"));
    }

    @Test
    void printFillsOneImageRowPerPage() throws Exception {
        // Each pair is a receipt and its expected row count: two.pdf has two pages, while the PNG
        // and the image-system file give one each.
        for (Object[] expected : new Object[][]{{two, 2}, {pic, 1}, {fpy1, 1}}) {
            List<DataRowSet> rows = print((DynamicObject) expected[0]);
            assertEquals(expected[1], rows.size());
            for (DataRowSet row : rows) {
                // Each row's image field holds a local file path that must read back as a picture.
                assertNotNull(ImageIO.read(new File((String) row.getField("image").getValue())));
            }
        }
        // OFD: a row per page.
        assertEquals(2, print(ofd).size());
        // A missing file stops the print with the download error.
        assertEquals("电子回单文件下载失败。", assertThrows(KDBizException.class, () -> print(missing)).getMessage());
    }

    @Test
    void nextLoadsScanPage() {
        // One organisation owning two accounts, both picked together with it on the first wizard
        // step.
        DynamicObject org = store("bos_org", "name", "扫描组织");
        DynamicObject a1 = store("bd_accountbanks", "bankaccountnumber", "6222100001", "company", org);
        DynamicObject a2 = store("bd_accountbanks", "bankaccountnumber", "6222100002", "company", org);
        FormView view = FormRuntime.open("bei_fastscan");
        view.f7Select("ocracct", a1.getPkValue(), a2.getPkValue());
        view.f7Select("ocrorg", org.getPkValue());
        // Next moves to the scan step, which shows as stepstatus 2, wizard step 1 and the scan
        // tab.
        view.click("btn_next");
        assertEquals(2, view.getModel().getValue("stepstatus"));
        assertEquals(1, ((Wizard) view.getControl("wizardap")).getCurrentStep());
        assertEquals("tabscan", ((Tab) view.getControl("tabap")).getCurrentTab());
        // The scan URL carries the user's phone, the picked account numbers joined by a comma and
        // encoded as %2C, and the URL-encoded organisation name.
        assertEquals(server.getUrl() + "/scan?phone=13800000000&acctnums=6222100001%2C6222100002&orgnames="
                + URLEncoder.encode("扫描组织", StandardCharsets.UTF_8), ((IFrame) view.getControl("iframeap")).getSrc());
        // Without an enabled image configuration: a tip, no scan page.
        config.set("enable", "B");
        // Saving config with enable B makes it unusable; the finally block restores A because
        // config is shared with the other tests.
        SaveServiceHelper.save(new DynamicObject[]{config});
        try {
            FormView other = FormRuntime.open("bei_fastscan");
            other.click("btn_next");
            assertEquals("tip: 影像系统配置基础资料不可用，请先维护该数据。", last(other.getNotifications()));
            assertNull(((IFrame) other.getControl("iframeap")).getSrc());
        } finally {
            config.set("enable", "A");
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }

    @Test
    void pickersListAuthorisedOrganisationsOnly() {
        DynamicObject mine = store("bos_org", "name", "授权组织");
        DynamicObject other = store("bos_org", "name", "未授权组织");
        DynamicObject account = store("bd_accountbanks", "bankaccountnumber", "6222200001", "company", mine);
        store("bd_accountbanks", "bankaccountnumber", "6222200002", "company", other);
        // Only mine is granted to the user for bei_fastscan, so neither picker may offer anything
        // of other.
        store("perm_userorg", "userid", user.getPkValue(), "org", mine, "entitynum", "bei_fastscan", "permitem", "47150e89000000ac");
        FormView view = FormRuntime.open("bei_fastscan");
        BeforeF7SelectEvent accounts = view.f7Select("ocracct", account.getPkValue());
        // Opening the picker's show parameter as a list reveals its filter: only the account of
        // the granted organisation is listed.
        assertEquals(Arrays.asList(account.getPkValue()), ids(((ListView) FormRuntime.open(accounts.getFormShowParameter())).getRows()));
        BeforeF7SelectEvent orgs = view.f7Select("ocrorg", mine.getPkValue());
        assertEquals(Arrays.asList(mine.getPkValue()), ids(((ListView) FormRuntime.open(orgs.getFormShowParameter())).getRows()));
        // More than 30 picks clear the field with a tip.
        Object[] many = new Object[31];
        for (int i = 0; i < many.length; i++) {
            many[i] = store("bd_accountbanks", "bankaccountnumber", "62223" + i, "company", mine).getPkValue();
        }
        view.f7Select("ocracct", many);
        assertEquals("tip: 最多选择30个归属账号辅助识别，请重新选择。", last(view.getNotifications()));
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("ocracct")).isEmpty());
    }

    static FormView openImport(String fileUrl, String creditDebitFlag) {
        // Stores a system currency numbered XTS, which the form finds through the currency
        // parameter and shows by its name.
        store("bd_currency", "number", "XTS", "name", "测试币", "issystem", true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_receiptimportresult");
        parameter.setCustomParam("fileurl", fileUrl);
        // rowIdx is handed back unchanged in the return data when OK is clicked.
        parameter.setCustomParam("rowIdx", 3);
        parameter.setCustomParam("creditdebitflag", creditDebitFlag);
        parameter.setCustomParam("currency", "XTS");
        parameter.setCustomParam("amount", new BigDecimal("12.50"));
        parameter.setCustomParam("accno", "6222000001");
        parameter.setCustomParam("accname", "付款户名");
        return FormRuntime.open(parameter);
    }

    @Test
    void openingShowsFileAndFields() throws Exception {
        // The surrounding spaces are trimmed before the path is resolved. A PDF goes to the
        // iframe, and the image control is hidden.
        FormView view = openImport(" receipts/two.pdf ", "2");
        assertEquals(uri("receipts/two.pdf"), ((IFrame) view.getControl("iframeap")).getSrc());
        assertEquals(Boolean.TRUE, view.getVisible("iframeap"));
        assertEquals(Boolean.FALSE, view.getVisible("imageap"));
        assertEquals(new BigDecimal("12.50"), view.getModel().getValue("amount"));
        assertEquals("测试币", ((DynamicObject) view.getModel().getValue("currency")).getString("name"));
        assertTrue(((TextEdit) view.getControl("accno")).isMustInput());
        // With credit-debit flag 2 the account number is required and recno is not; with flag 1
        // recno becomes required.
        assertFalse(((TextEdit) view.getControl("recno")).isMustInput());
        FormView picture = openImport("receipts/pic.PNG", "1");
        // The upper-case PNG extension still selects the image control.
        assertEquals(uri("receipts/pic.PNG"), ((Image) picture.getControl("imageap")).getUrl());
        assertEquals(Boolean.TRUE, picture.getVisible("imageap"));
        assertTrue(((TextEdit) picture.getControl("recno")).isMustInput());
        assertEquals("error: 获取电子回单文件路径异常。", last(openImport(null, "2").getNotifications()));
        // OFD: shown as a PDF of its pages.
        String src = ((IFrame) openImport("receipts/two.ofd", "2").getControl("iframeap")).getSrc();
        try (PDDocument doc = Loader.loadPDF(new File(URI.create(src)))) {
            assertEquals(2, doc.getNumberOfPages());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void okReturnsFieldsResetReloads() {
        FormView view = openImport("receipts/one.pdf", "2");
        view.click("btnok");
        assertEquals(3, ((Map<String, Object>) view.getReturnData()).get("rowIdx"));
        assertEquals(false, ((Map<String, Object>) view.getReturnData()).get("dataChanged"));
        assertTrue(view.isClosed());
        FormView edited = openImport("receipts/one.pdf", "2");
        edited.getModel().setValue("accname", "改过的户名");
        // Reset reloads the fields from the opener's parameters, so the edited account name goes
        // back to the passed one.
        edited.click("btnreset");
        assertEquals("付款户名", edited.getModel().getValue("accname"));
        edited.getModel().setValue("recname", "收款户名");
        edited.click("btnok");
        Map<String, Object> data = (Map<String, Object>) edited.getReturnData();
        assertEquals(true, data.get("dataChanged"));
        // The currency is returned by its name, not by the number the opener passed.
        assertEquals("测试币", data.get("currency"));
        assertEquals("收款户名", data.get("recname"));
        assertTrue(edited.isClosed());
        // a currency the opener names that matches none goes back empty
        FormView unknown = openImport("receipts/one.pdf", "2");
        // Changing the parameter after opening and then resetting makes the form reload currency
        // NONE, which matches no stored currency.
        unknown.getFormShowParameter().setCustomParam("currency", "NONE");
        unknown.click("btnreset");
        unknown.getModel().setValue("recname", "收款户名");
        unknown.click("btnok");
        assertNull(((Map<String, Object>) unknown.getReturnData()).get("currency"));
        assertTrue(unknown.isClosed());
    }

    static FormView openLink(DynamicObject sourceBill, DynamicObject targetBill, String rule, boolean isTail) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_receiptquerylink");
        // A null source bill also leaves the source app empty, and the form reports that as an
        // error.
        parameter.setCustomParam("sourcebillapp", sourceBill == null ? null : bei.getPkValue());
        parameter.setCustomParam("sourcebillname", sourceBill == null ? null : sourceBill.getPkValue());
        parameter.setCustomParam("targetbillapp", cas.getPkValue());
        parameter.setCustomParam("targetbillname", targetBill == null ? null : targetBill.getPkValue());
        parameter.setCustomParam("queryrule", rule);
        parameter.setCustomParam("isTail", isTail);
        return FormRuntime.open(parameter);
    }

    static List<String> comboValues(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void openingFillsLocksAndListsFields() {
        FormView view = openLink(srcBill, tgtBill, "relation", false);
        for (String key : new String[]{"sourcebillapp", "sourcebillname", "targetbillapp", "targetbillname"}) {
            // Opened with both bills and isTail false, all four app and bill fields are disabled.
            assertEquals(Boolean.FALSE, view.getEnable(key));
        }
        assertEquals("relation", view.getModel().getValue("queryrule"));
        assertEquals(Boolean.TRUE, view.getVisible("sourcequeryfield"));
        // Each query field combo lists the keys of its bill's fields, including entry fields
        // written as entry.field.
        assertTrue(comboValues(view, "sourcequeryfield").containsAll(Arrays.asList("id", "billno", "recedbillentry.e_recedbilltype")));
        assertTrue(comboValues(view, "targetqueryfield").containsAll(Arrays.asList("id", "billno", "actrecamt")));
        FormView tail = openLink(srcBill, null, null, true);
        // Without a rule the form presets botp, and with no target bill the target field combo is
        // hidden.
        assertEquals("botp", tail.getModel().getValue("queryrule"));
        assertNull(tail.getEnable("targetbillapp"));
        assertEquals(Boolean.FALSE, tail.getVisible("targetqueryfield"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void targetEditsLookupsAndOk() {
        // A bill form and a dynamic form of app bei; only the bill form may be offered as a target
        // bill.
        DynamicObject receiptBill = store("bos_formmeta", "number", "bei_elecreceipt", "modeltype", "BillFormModel", "bizappid", bei.getPkValue());
        store("bos_formmeta", "number", "bei_fastscan", "modeltype", "DynamicFormModel", "bizappid", bei.getPkValue());
        FormView view = openLink(srcBill, tgtBill, "relation", true);
        // The app picker is not limited to deployed apps.
        assertEquals(false, view.f7Select("targetbillapp", bei.getPkValue()).getFormShowParameter().getCustomParams().get("onlydeployed"));
        // Picking an app clears the target bill chosen when the form opened.
        assertNull(view.getModel().getValue("targetbillname"));
        BeforeF7SelectEvent bills = view.f7Select("targetbillname", receiptBill.getPkValue());
        assertEquals(Arrays.asList(receiptBill.getPkValue()), ids(((ListView) FormRuntime.open(bills.getFormShowParameter())).getRows()));
        // Choosing a target bill refills the field combo; bei_elecreceipt offers only id here.
        assertEquals(Arrays.asList("id"), comboValues(view, "targetqueryfield"));
        view.getModel().setValue("targetbillapp", null);
        // With no target app set, the bill picker is cancelled.
        assertTrue(view.f7Select("targetbillname", receiptBill.getPkValue()).isCancel());
        view.getModel().setValue("targetbillapp", cas.getPkValue());
        view.getModel().setValue("targetbillname", tgtBill.getPkValue());
        view.getModel().setValue("targetqueryfield", "billno");
        // another target bill drops the field chosen on the first
        view.getModel().setValue("targetbillname", receiptBill.getPkValue());
        // A new target bill clears the chosen field to an empty string rather than null.
        assertEquals("", view.getModel().getValue("targetqueryfield"));
        view.getModel().setValue("targetbillname", tgtBill.getPkValue());
        view.getModel().setValue("targetqueryfield", "billno");
        view.invokeOperation("ok");
        Map<String, Object> data = (Map<String, Object>) view.getReturnData();
        // OK returns seven entries, with the target bill as a DynamicObject and the query field as
        // its key.
        assertEquals(7, data.size());
        assertEquals(tgtBill.getPkValue(), ((DynamicObject) data.get("targetbillname")).getPkValue());
        assertEquals("billno", data.get("targetqueryfield"));
        assertTrue(view.isClosed());
    }

    @Test
    void noSourceBillCancelsEveryOperation() {
        FormView view = openLink(null, tgtBill, null, true);
        // The missing source is reported as soon as the form opens.
        assertEquals("error: 源单为空。", last(view.getNotifications()));
        view.invokeOperation("ok");
        // OK is cancelled with a tip naming the empty source fields, and the form stays open.
        assertTrue(view.getOperations().get(0).cancelled);
        assertEquals("tip: 请填写“源单应用、源单”。", last(view.getNotifications()));
        assertFalse(view.isClosed());
    }
}
