/*
 * Tests MSOfficeConverter in both directions with Apache POI. Export tests pass option Params
 * (sheet name, column list, row list) and read the stream back as an HSSF or XSSF workbook to
 * check cells, widths, heights, validations and pictures; the flyer export fetches its images from
 * a local HttpServer. Import tests build small workbooks with book() and check the Param lists and
 * error messages that the analyze methods return. In each exported sheet, the first row Param
 * holds the header labels and later ones hold data keyed by each column's KEY.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MSOfficeConverterTest
{
	/**
	 * A column spec with only KEY set; callers chain WIDTH or TYPE onto the returned Param.
	 */
	private static Param col(String key)
	{
		return new Param().setString(MSOfficeConverter.Col.KEY, key);
	}

	@SafeVarargs
	private static <T> FaiList<T> list(T... items)
	{
		FaiList<T> l = new FaiList<T>();
		for (T t : items) {
			l.add(t);
		}
		return l;
	}

	private static Param option(String name, FaiList<Param> colList, FaiList<Param> rowList)
	{
		return new Param().setString(MSOfficeConverter.Option.SHEET_NAME, name)
			.setList(MSOfficeConverter.Option.COL_LIST, colList).setList(MSOfficeConverter.Option.ROW_LIST, rowList);
	}

	/**
	 * A row or cell that was never created makes this throw NullPointerException, so an absent
	 * cell fails the test rather than reading as empty.
	 */
	private static String text(Sheet sheet, int row, int col)
	{
		return sheet.getRow(row).getCell(col).getStringCellValue();
	}

	private static double num(Sheet sheet, int row, int col)
	{
		return sheet.getRow(row).getCell(col).getNumericCellValue();
	}

	// 一行一个Object[](String, Number或Boolean), null行不建Row, null单元格不建Cell
	private static byte[] book(boolean xlsx, Object[]... rows) throws IOException
	{
		Workbook wb = xlsx ? new XSSFWorkbook() : new HSSFWorkbook();
		Sheet sheet = wb.createSheet("s");
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] == null) {
				continue;
			}
			// Row index equals array index, so a null entry leaves a gap: book(x, row(a), null,
			// row(b)) puts b in row 2.
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				// Cells of any other type, null included, are not created.
				if (rows[r][c] instanceof String) {
					row.createCell(c).setCellValue((String) rows[r][c]);
				} else if (rows[r][c] instanceof Number) {
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
				} else if (rows[r][c] instanceof Boolean) {
					row.createCell(c).setCellValue((Boolean) rows[r][c]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	private static Object[] row(Object... cells)
	{
		return cells;
	}

	// 表头行 + 一行数据(整数, 字符串, 留言, 日期), 有提示语
	private static FaiList<Param> orderSheet(Calendar cal)
	{
		// WIDTH 5 comes back as 5 * 256, POI's 1/256-character units; a column without WIDTH gets
		// 10 characters, as checkOrderSheet expects.
		FaiList<Param> cols = list(col("id").setInt(MSOfficeConverter.Col.WIDTH, 5), col("name"), col("msg"), col("time"));
		// The header row leaves msg unset, and the converter writes a fixed label there instead.
		FaiList<Param> rows = list(new Param().setString("id", "编号").setString("name", "名称").setString("time", "时间"),
			new Param().setInt("id", 7).setString("name", "笔").setString("msg", "hi").setCalendar("time", cal));
		// With HAS_NOTE, the note text lands HTML-escaped in row 3, column 1.
		Param option = option("订单", cols, rows).setBoolean(MSOfficeConverter.Option.HAS_NOTE, true)
			.setString(MSOfficeConverter.Option.NOTE_MSG, "<b>注意</b>");
		// 缺少行列表的option被跳过
		return list(option, new Param().setString(MSOfficeConverter.Option.SHEET_NAME, "空"));
	}

	private static void checkOrderSheet(Workbook wb, Calendar cal, boolean note)
	{
		// The second option has no row list and makes no sheet, so only one sheet exists.
		assertEquals(1, wb.getNumberOfSheets());
		Sheet sheet = wb.getSheet("订单");
		assertEquals("编号", text(sheet, 0, 0));
		assertEquals("给卖家留言", text(sheet, 0, 2));
		assertEquals(5 * 256, sheet.getColumnWidth(0));
		assertEquals(10 * 256, sheet.getColumnWidth(1));
		assertEquals(7, num(sheet, 1, 0), 0);
		assertEquals("笔", text(sheet, 1, 1));
		assertEquals("hi", text(sheet, 1, 2));
		// A Calendar value becomes a date cell holding the same instant.
		assertEquals(cal.getTime(), sheet.getRow(1).getCell(3).getDateCellValue());
		// The excelToZip workbook carries no note, so that call passes false here.
		if (note) {
			assertEquals("&lt;b&gt;注意&lt;/b&gt;", text(sheet, 3, 1));
		}
	}

	@Test
	public void excelConverterToXlsAndXlsxAndExcelToZip() throws Exception
	{
		Calendar cal = Calendar.getInstance();
		// Milliseconds are zeroed so the date read back compares equal.
		cal.set(2020, Calendar.JANUARY, 2, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Without the flag the output is an .xls (HSSF) workbook; with true it is .xlsx (XSSF).
		MSOfficeConverter.excelConverter(out, orderSheet(cal));
		checkOrderSheet(new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())), cal, true);

		out.reset();
		MSOfficeConverter.excelConverter(out, orderSheet(cal), true);
		checkOrderSheet(new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())), cal, true);

		Workbook zip = MSOfficeConverter.excelToZip(orderSheet(cal));
		assertTrue(zip instanceof XSSFWorkbook);
		checkOrderSheet(zip, cal, false);
	}

	@Test
	public void excelConverterForFlowCorpAndMemberFeature() throws Exception
	{
		FaiList<Param> cols = list(col("opt"), col("id"), col("pick"));
		FaiList<Param> rows = list(new Param().setString("opt", "选项").setString("id", "编号").setString("pick", "选择"),
			new Param().setString("opt", "甲").setLong("id", 5000000000L).setList("pick", list("甲", "乙")),
			new Param().setString("opt", "乙").setInt("id", 2).setFloat(MSOfficeConverter.RowKey.HEIGHT, 30f));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MSOfficeConverter.excelConverterForFlowCorp(out, list(option("流量", cols, rows)));
		XSSFSheet sheet = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("流量");
		// This export is XSSF, hides column 0, keeps a long id as a numeric cell, and applies a
		// row's HEIGHT in points.
		assertTrue(sheet.isColumnHidden(0));
		assertEquals("选择", text(sheet, 0, 2));
		assertEquals(5000000000.0, num(sheet, 1, 1), 0);
		assertEquals(30f, sheet.getRow(2).getHeightInPoints(), 0);
		// 列表单元格: 取隐藏第一列的下拉选项
		assertEquals(1, sheet.getDataValidations().size());
		// The one validation lists A2:A3, the two data cells of the hidden first column.
		assertEquals("$A$2:$A$3", sheet.getDataValidations().get(0).getValidationConstraint().getFormula1());

		cols = list(col("name"), col("vip"));
		rows = list(new Param().setString("name", "姓名").setString("vip", "会员"),
			new Param().setString("name", "张三").setBoolean("vip", true),
			new Param().setString("name", "李四").setBoolean("vip", false));
		out.reset();
		// A true Boolean is written as a fixed yes-text and false as an empty string, on a sheet
		// named sheet in an HSSF workbook.
		MSOfficeConverter.excelConverterForMemberFeature(out, rows, cols, list(1, 2));
		Sheet member = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet("sheet");
		assertEquals("会员", text(member, 0, 1));
		assertEquals("是", text(member, 1, 1));
		assertEquals("", text(member, 2, 1));
	}

	@Test
	public void excelConverterForFlyerFetchesPictures() throws Exception
	{
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		List<String> asked = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves the PNG for the two paths below and 404 for everything else, recording each
		// requested path in order.
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			asked.add(path);
			// a.png只有缩略图, b.png只有原图
			boolean found = path.equals("/a!200x200.png") || path.equals("/b.png");
			ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			try (OutputStream os = ex.getResponseBody()) {
				if (found) {
					os.write(png.toByteArray());
				}
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// TYPE pic marks the column whose URL cells become embedded pictures.
			FaiList<Param> cols = list(col("name"), col("pic").setString(MSOfficeConverter.Col.TYPE, "pic"));
			FaiList<Param> rows = list(new Param().setString("name", "名称").setString("pic", "图片"),
				new Param().setString("name", "甲").setString("pic", base + "a.png").setFloat(MSOfficeConverter.RowKey.HEIGHT, 60f),
				new Param().setString("name", "乙").setString("pic", base + "b.png"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MSOfficeConverter.excelConverterForFlyer(out, list(option("传单", cols, rows)));

			// For each URL the converter first asks for the !200x200 name and, after a 404, the
			// plain one: a is served at once, while b takes two requests.
			assertEquals(list("/a!200x200.png", "/b!200x200.png", "/b.png"), asked);
			HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
			HSSFSheet sheet = wb.getSheet("传单");
			// The cell keeps the URL, shown here as text for a and as a hyperlink address for b.
			assertEquals(base + "a.png", text(sheet, 1, 1));
			assertEquals(base + "b.png", sheet.getRow(2).getCell(1).getHyperlink().getAddress());
			assertEquals(60f, sheet.getRow(1).getHeightInPoints(), 0);
			assertEquals(2, wb.getAllPictures().size());
			assertArrayEquals(png.toByteArray(), wb.getAllPictures().get(0).getData());
			// Child 1 is the second picture, anchored at row 2, column 1, which is b's cell.
			HSSFPicture pic = (HSSFPicture) sheet.getDrawingPatriarch().getChildren().get(1);
			assertEquals(2, pic.getClientAnchor().getRow1());
			assertEquals(1, pic.getClientAnchor().getCol1());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * One order with head, info and item sections; extras adds the coupon and points fields, which
	 * add two summary lines.
	 */
	private static Param order(String code, boolean extras)
	{
		Calendar cal = Calendar.getInstance();
		Param head = new Param().setDouble("shipPrice", 10.0).setDouble("spread", 2.0).setString("code", code)
			.setCalendar("settleTime", cal).setString("status", "已付款").setString("payMode", "微信")
			.setString("shipType", "快递");
		Param item = new Param().setString("productName", "笔").setString("productCode", "P1")
			.setString("shoppingOption", "红色").setDouble("unitPrice", 5.0).setInt("quantity", 2).setDouble("subtotal", 10.0);
		Param order = new Param().setString("name", "订单" + code).setParam("head", head)
			.setList("infoList", list(new Param().setString("key", "收货人").setString("val", "张三")))
			.setList("dataList", list(item)).setDouble("savePrice", 1.5).setString("totalPrice", "20.5");
		if (extras) {
			order.setParam("couponInfo", new Param().setDouble("cop", 1.0));
			order.setParam("integralInfo", new Param().setDouble("offsetMoney", 0.5));
		}
		return order;
	}

	@Test
	public void excelConverter2WritesOneOrderSheetPerOrder() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each order gets its own sheet, named by the order's name field.
		MSOfficeConverter.excelConverter2(out, list(order("A1", true), order("B2", false)), false);
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, wb.getNumberOfSheets());

		Sheet sheet = wb.getSheet("订单A1");
		assertEquals("订单编号: A1", text(sheet, 1, 1));
		// The layout fixes the positions: head values sit in column 9, info pairs in columns 1 and
		// 3, and items from row 10, numbered as text in column 1.
		assertEquals("微信", text(sheet, 3, 9));
		assertEquals(12.0, num(sheet, 5, 9), 0);
		assertEquals("收货人", text(sheet, 7, 1));
		assertEquals("张三", text(sheet, 7, 3));
		assertEquals("1", text(sheet, 10, 1));
		assertEquals("笔", text(sheet, 10, 2));
		assertEquals(2, num(sheet, 10, 8), 0);
		assertEquals(10.0, num(sheet, 10, 9), 0);
		assertEquals("产品总计:10.0", text(sheet, 11, 1));
		// The coupon and points lines appear only with extras, as negative amounts; without them,
		// B2's later summary rows move up by two, from 14 and 15 to 12 and 13.
		assertEquals("使用优惠券:-1.0", text(sheet, 12, 1));
		assertEquals("积分抵消:-0.5", text(sheet, 13, 1));
		assertEquals("已节省:1.5", text(sheet, 14, 1));
		assertEquals("订单总金额:20.5", text(sheet, 15, 1));
		assertTrue(text(sheet, 17, 1).startsWith("请切换"));

		sheet = wb.getSheet("订单B2");
		assertEquals("已节省:1.5", text(sheet, 12, 1));
		assertEquals("订单总金额:20.5", text(sheet, 13, 1));
	}

	@Test
	public void importsMatchHeaderRowToTemplate() throws Exception
	{
		// 商品: 表头按模板(可含正则特殊字符)匹配, 行以表头为键; 空行之后的行照样读到
		Param result = new Param();
		// The template maps Param keys to header labels, and result gets that mapping; returned
		// rows are keyed by the labels themselves, with numbers as double, a missing cell as "",
		// and date-like text rewritten as yyyy-MM-dd HH:mm:ss.
		FaiList<Param> got = MSOfficeConverter.analyzeProductExcel("p.xlsx",
			book(true, row("名称", "价格(元)", "上架时间"), row("笔", 3, "2020/1/2 3:04"), null, row("纸", null, "无")),
			new Param().setString("name", "名称").setString("price", "价格(元)"), result);
		assertEquals(new Param().setString("name", "名称").setString("price", "价格(元)"), result);
		assertEquals(list(new Param().setString("名称", "笔").setDouble("价格(元)", 3.0).setString("上架时间", "2020-01-02 03:04:00"),
			new Param().setString("名称", "纸").setString("价格(元)", "").setString("上架时间", "无")), got);

		Ref<String> err = new Ref<String>();
		// Codes come back under the template key; a long number comes back as its full digits,
		// 12345678901, and the null row is skipped.
		got = MSOfficeConverter.analyzeHdAwardCodeExcel("c.xlsx", book(true, row("券号"), row("A1"), null, row(12345678901L)),
			new Param().setString("custom", "券号"), null, err);
		assertEquals(list(new Param().setString("custom", "A1"), new Param().setString("custom", "12345678901")), got);

		// Here the header sits on the second row, below a title row; device ids stay double and a
		// missing remark becomes "".
		got = MSOfficeConverter.analyzeShakeDeviceExcel("d.xls", book(false, row("设备导入"), row("设备ID", "备注"), row(1001, null)),
			new Param().setString("deviceId", "设备ID").setString("remark", "备注"), result, "设备ID");
		assertEquals(list(new Param().setDouble("deviceId", 1001.0).setString("remark", "")), got);

		// Staff numbers are read as text, so 7 gives "7"; a missing name leaves that key out
		// entirely, unlike the empty remark above.
		got = MSOfficeConverter.analyzeStaffExcel("s.xls", book(false, row("工号", "姓名"), row(7, "张三"), row(8, null)),
			new Param().setString("sid", "工号").setString("name", "姓名"), result, "工号");
		assertEquals(list(new Param().setString("sid", "7").setString("name", "张三"), new Param().setString("sid", "8")), got);
		assertEquals(new Param().setString("sid", "工号").setString("name", "姓名"), result);

		// 传单数据: 第一项是表头, 数值列读成double
		got = MSOfficeConverter.analyzeFlyerDataExcel("f.xls", book(false, row("姓名", "电话"), row("张三", "138"), row("李四", 139)),
			new Param(), result);
		// Header cells go under row_i keys and data cells under col_i; text stays text, while 139
		// becomes 139.0.
		assertEquals(list(new Param().setString("row_0", "姓名").setString("row_1", "电话"),
			new Param().setString("col_0", "张三").setString("col_1", "138"),
			new Param().setString("col_0", "李四").setDouble("col_1", 139.0)), got);
	}

	@Test
	public void importsTakeRowsWithoutFirstCellsAndBooleanCells() throws Exception
	{
		// 表头前第一格空的行跳过; 逻辑值单元格读成文字
		Param result = new Param();
		FaiList<Param> got = MSOfficeConverter.analyzeShakeDeviceExcel("d.xls", book(false, row(null, "说明"), row("设备ID", "备注"), row(1001, true)),
			new Param().setString("deviceId", "设备ID").setString("remark", "备注"), result, "设备ID");
		// A Boolean cell true is read as the text TRUE.
		assertEquals(list(new Param().setDouble("deviceId", 1001.0).setString("remark", "TRUE")), got);
		got = MSOfficeConverter.analyzeStaffExcel("s.xls", book(false, row(null, "说明"), row("工号", "姓名"), row(7, "张三")),
			new Param().setString("sid", "工号").setString("name", "姓名"), result, "工号");
		assertEquals(list(new Param().setString("sid", "7").setString("name", "张三")), got);
		// 只有一列的传单数据
		got = MSOfficeConverter.analyzeFlyerDataExcel("f.xls", book(false, row("姓名"), row("张三")), new Param(), result);
		// A single column still gives row_0 and col_0.
		assertEquals(list(new Param().setString("row_0", "姓名"), new Param().setString("col_0", "张三")), got);
	}

	@Test
	public void importsOfShipmentsRedPacketsAndCodes() throws Exception
	{
		// 全空的行跳过, 空行之后的行照样读到; 序号留空的行也读到最后一列
		FaiList<Param> got = MSOfficeConverter.analyzeShipTemplate("t.xls", book(false,
			row("序号", "订单号", "商品", "物流公司", "物流单号", "手机"), row("1", "A1", "笔", "顺丰", "SF1", "138"),
			row("2", "", "", "", "", ""), null, row(null, "A3", "纸", "圆通", "YT3", "139")));
		// Of the six columns, only orderId, flowCrop, flowId and flowMobile are kept; row 2, which
		// has only a serial number, gives nothing.
		assertEquals(list(new Param().setString("orderId", "A1").setString("flowCrop", "顺丰").setString("flowId", "SF1").setString("flowMobile", "138"),
			new Param().setString("orderId", "A3").setString("flowCrop", "圆通").setString("flowId", "YT3").setString("flowMobile", "139")), got);

		// Money comes back as float: 1.5 gives 1.5f and the whole number 2 gives 2f.
		got = MSOfficeConverter.anaylzeHdRedPacketExcel("r.xlsx", book(true, row("名称", "金额"), row("红包", 1.5), null, row("大红包", 2)),
			new Param().setString("name", "名称").setString("money", "金额"));
		assertEquals(list(new Param().setString("name", "红包").setFloat("money", 1.5f),
			new Param().setString("name", "大红包").setFloat("money", 2f)), got);

		// 第一行标题, 第二行表头; 重复的码不收
		Ref<Boolean> repeat = new Ref<Boolean>();
		// Remark 5 is read as the text "5"; the second C1 is dropped and repeat is set to true,
		// while the access-key import below has no repeats and leaves it false.
		got = MSOfficeConverter.anaylzeCavCodeExcel("v.xls", book(false, row("核销码"), row("兑奖码", "备注"),
			row("C1", "a"), row("C1", "b"), row("C2", 5)), new Param().setString("code", "兑奖码").setString("remark", "备注"), repeat);
		assertEquals(list(new Param().setString("code", "C1").setString("remark", "a"),
			new Param().setString("code", "C2").setString("remark", "5")), got);
		assertTrue(repeat.value);

		got = MSOfficeConverter.anaylzeAccessKeyExcel("k.xlsx", book(true, row("秘钥导入"), row("秘钥", "备注"),
			row("K1", "a"), row("K2", null)), new Param().setString("cusKey", "秘钥").setString("remark", "备注"), repeat);
		assertEquals(list(new Param().setString("cusKey", "K1").setString("remark", "a"), new Param().setString("cusKey", "K2")), got);
		assertFalse(repeat.value);
	}

	@Test
	public void importsRejectWrongWorkbooks() throws Exception
	{
		Param rowParam = new Param().setString("custom", "券号");
		Ref<String> err = new Ref<String>();
		// Each failure returns null and sets err: two columns where one is expected give a format
		// message, while a repeated code and a code of 41 characters get their own messages.
		assertNull(MSOfficeConverter.analyzeHdAwardCodeExcel("c.xls", book(false, row("券号", "备注"), row("A1", "x")), rowParam, null, err));
		assertTrue(err.value.startsWith("文档格式错误"));
		assertNull(MSOfficeConverter.analyzeHdAwardCodeExcel("c.xls", book(false, row("券号"), row("A1"), row("A1")), rowParam, null, err));
		assertEquals("兑奖码A1重复，请修改后再试。", err.value);
		assertNull(MSOfficeConverter.analyzeHdAwardCodeExcel("c.xls", book(false, row("券号"), row("A".repeat(41))), rowParam, null, err));
		assertEquals("兑奖码长度不可超过40个字符。", err.value);

		// With no header that matches the template, the product import returns null.
		assertNull(MSOfficeConverter.analyzeProductExcel("p.xls", book(false, row("别的"), row("x")),
			new Param().setString("name", "名称"), null));
		// 物流单里出现非文本单元格
		assertNull(MSOfficeConverter.analyzeShipTemplate("t.xls", book(false, row("序号", "订单号"), row("1", 123))));
	}
}
