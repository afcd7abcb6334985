/*
 * Builds Excel workbooks from Param lists and parses uploaded Excel bytes back into Param lists,
 * using Apache POI's HSSF (.xls) and XSSF (.xlsx) models. The generic exporters turn each option
 * Param into one sheet. colList gives the column keys and widths, the first rowList entry supplies
 * header text under those keys, and later entries become cells typed by Var.parseType.
 * createStyles, createCalendarStyle and createNote supply the shared formatting. The importers
 * pick HSSF or XSSF from the file name, find a header row, match headers to caller keys through
 * replaceSpecialChar and regex, and convert each data row. Exporters log exceptions instead of
 * throwing them, and an exception while a sheet is being built means nothing is written.
 */
package fai.comm.util;

import fai.app.FileStgDef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellRangeAddress;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MSOfficeConverter {

	/**
	 * Only static methods are exposed, and the private constructor keeps the class from being
	 * instantiated.
	 */
	private MSOfficeConverter() {
	}

	/**
	 * Keys looked up in each column Param of colList. KEY names the row-Param field shown in that
	 * column; in the header row it names the field that holds the header text. WIDTH is a count of
	 * characters, and a missing or non-positive value means 10. TYPE is read only by
	 * excelConverterForFlyer.
	 */
	public static final class Col {
		public static final String KEY   = "key";
		public static final String WIDTH = "width";

		/**
		 * 类型
		 * String pic       表示图片url
		 */
		public static final String TYPE  = "type";
	}

	/**
	 * Per-row key read by excelConverterForFlowCorp, excelConverterForFlyer and
	 * excelConverterForMemberFeature. Rows without it get 12.75 points.
	 */
	public static final class RowKey {
		public static final String HEIGHT = "height";
	}

	/**
	 * Keys of a sheet option Param for the generic exporters. NAME is cleaned before it is used as
	 * a sheet name. An option missing COL_LIST or ROW_LIST is skipped, except in
	 * excelConverterForFlowCorp, which reads both without a check. HAS_NOTE together with NOTE_MSG
	 * adds a red note row through createNote.
	 */
	public static final class Option {
		public static final String SHEET_NAME = "name";
		public static final String COL_LIST   = "colList";
		public static final String ROW_LIST   = "rowList";
		public static final String HAS_NOTE   = "hasNote";
		public static final String NOTE_MSG   = "noteMsg";
		public static final String HIDDEN     = "hidden";
	}

	/**
	 * Writes one .xls sheet per option, each laid out as an order form. Rows 1–5 hold a bordered
	 * block with the order code and status fields, a consignee section starts at row 6, then come
	 * a detail table and the closing total lines. Every row is placed through the running offsets
	 * curMax and i, so inserting a row anywhere means shifting every later index. Expects head,
	 * infoList, dataList and name, with couponInfo and integralInfo optional. Column 0 and row 0
	 * stay empty.
	 */
	public static void excelConverter2(OutputStream outputStream,FaiList<Param> optionList,boolean orderMessageOpen) {
		try {
				Workbook wb = new HSSFWorkbook();//创建工作簿对象
				
				for(Param option : optionList) {
					FaiList<Param> dataList = option.getList("dataList");
					Param head = option.getParam("head");
					FaiList<Param> infoList = option.getList("infoList");
					String sheetName = option.getString("name");
					Sheet sheet = wb.createSheet(sheetName);
					
					// The casts need shipPrice and spread stored as Double. A missing key or
					// another boxed type throws, the outer catch logs it, and no workbook is
					// written for any order. The sum is shown as the delivery price on row 5.
					double postage = (double)head.getObject("shipPrice")+(double)head.getObject("spread");//运费+运费差价
					
					CellStyle codeCellStyle = wb.createCellStyle();
					Font font = wb.createFont();
					font.setFontHeightInPoints((short)10);
					font.setBoldweight(Font.BOLDWEIGHT_BOLD);
					codeCellStyle.setFont(font);
					codeCellStyle.setAlignment(CellStyle.ALIGN_CENTER);//左右居中
					codeCellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//上下居中
					
					// Column 1 holds the order code, merged down to row 5 and across to column 7.
					// On rows 1–5, column 8 holds a label and column 9 its value.
					Row codeRow = sheet.createRow(1);//第二行：单号 订单时间
					Cell codeCell = codeRow.createCell(1);
					codeCell.setCellValue("订单编号: "+head.getString("code"));
					
					// The region spans rows 1–5 and columns 1–7. Its borders are drawn further
					// down, once rows 2 to 5 have been created.
					CellRangeAddress cellRangeAddr = new CellRangeAddress(1,5,1,7);//合并单号区域 并为边界添加线框
					sheet.addMergedRegion(cellRangeAddr);
					codeCell.setCellStyle(codeCellStyle);
					
					Cell settleTimeLabelCell = codeRow.createCell(8);
					settleTimeLabelCell.setCellValue("订单时间:");
					
					CellStyle calendarStyle = createCalendarStyle(wb);
					Cell settleTimeCell = codeRow.createCell(9);
					// settleTime must be a Calendar. It is stored as an Excel date number and
					// shown through the m/d/yy format of calendarStyle.
					settleTimeCell.setCellValue((Calendar)head.getObject("settleTime"));
					settleTimeCell.setCellStyle(calendarStyle);
					
					
					
					Row statusRow = sheet.createRow(2); //第三行起 订单状态 ，支付方式，配送方式，配送价格
					Cell statusLabelCell = statusRow.createCell(8);
					statusLabelCell.setCellValue("订单状态:");
					Cell statusCell = statusRow.createCell(9);
					statusCell.setCellValue(head.getString("status"));
					
					Row payModeRow = sheet.createRow(3);
					Cell payModeLabelCell = payModeRow.createCell(8);
					payModeLabelCell.setCellValue("支付方式:");
					Cell payModeCell = payModeRow.createCell(9);
					payModeCell.setCellValue(head.getString("payMode"));
					
					Row shipTypeRow = sheet.createRow(4);
					Cell shipTypeLabelCell = shipTypeRow.createCell(8);
					shipTypeLabelCell.setCellValue("配送方式:");
					Cell shipTypeCell = shipTypeRow.createCell(9);
					shipTypeCell.setCellValue(head.getString("shipType"));
					
					
					Row shipPriceRow = sheet.createRow(5);
					Cell shipPriceLabelCell = shipPriceRow.createCell(8);
					shipPriceLabelCell.setCellValue("配送价格:");
					Cell shipPriceCell = shipPriceRow.createCell(9);
					
					// A separate style left-aligns the numeric price so it lines up with the text
					// values in the rows above it.
					CellStyle shipPriceCellStyle = wb.createCellStyle();
					shipPriceCellStyle.setAlignment(CellStyle.ALIGN_LEFT);//左对齐
					shipPriceCell.setCellValue(postage);
					shipPriceCell.setCellStyle(shipPriceCellStyle);
						
					
					//边界添加线框
					RegionUtil.setBorderTop(CellStyle.BORDER_MEDIUM,cellRangeAddr,sheet,wb);
					RegionUtil.setBorderBottom(CellStyle.BORDER_MEDIUM,cellRangeAddr,sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,cellRangeAddr,sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,cellRangeAddr,sheet,wb);
					
					// The label/value block gets medium top, bottom and right edges. Its left edge
					// meets the merged code block, whose right edge is drawn thin.
					RegionUtil.setBorderTop(CellStyle.BORDER_MEDIUM,new CellRangeAddress(1,5,8,9),sheet,wb);
					RegionUtil.setBorderBottom(CellStyle.BORDER_MEDIUM,new CellRangeAddress(1,5,8,9),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(1,5,8,9),sheet,wb);
					
					Row infoTitleRow = sheet.createRow(6);//第七行 收货人信息
					Cell infoCell = infoTitleRow.createCell(1);
					infoCell.setCellValue("收货人信息");   
					infoCell.setCellStyle(codeCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(6,6,1,9));
					RegionUtil.setBorderBottom(CellStyle.BORDER_MEDIUM,new CellRangeAddress(6,6,1,9),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(6,6,1,9),sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(6,6,1,9),sheet,wb);
					
					// Centered, wrapped style for the consignee labels in column 1 of each info
					// row.
					CellStyle infoCellStyle = wb.createCellStyle();
					infoCellStyle.setAlignment(CellStyle.ALIGN_CENTER);//左右居中
					infoCellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//上下居中
					infoCellStyle.setWrapText(true);

					CellStyle wrapTextStyle = wb.createCellStyle();
					wrapTextStyle.setWrapText(true);
					int curMax = 6; //用于保存历史行号 之后插入新的行保证位置正常
					// Each infoList entry becomes one row below the title, with key in merged
					// columns 1–2 and val in merged columns 3–9. curMax ends on the last of these
					// rows: with two entries they land on rows 7 and 8, and curMax is 8.
					for(Param tmp:infoList){ //循环插入收货人信息
						++curMax;
						Row row = sheet.createRow(curMax);
						Cell nameCell = row.createCell(1);
						nameCell.setCellValue(tmp.getString("key"));
						nameCell.setCellStyle(infoCellStyle);
						sheet.addMergedRegion(new CellRangeAddress(curMax,curMax,1,2));//合并了两列
						
						Cell valCell = row.createCell(3);//合并了7列
						sheet.addMergedRegion(new CellRangeAddress(curMax,curMax,3,9));
						valCell.setCellValue(tmp.getString("val"));
					}
					
					// Outer borders for the block of consignee rows, from row 7 down to curMax.
					RegionUtil.setBorderBottom(CellStyle.BORDER_MEDIUM,new CellRangeAddress(7,curMax,1,9),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(7,curMax,1,9),sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(7,curMax,1,9),sheet,wb);
					
					// The detail title goes directly under the consignee rows. The column header
					// row follows at curMax + 2 and the item rows start at curMax + 3.
					Row orderTitleRow = sheet.createRow(curMax+1); //插入订单明细
					Cell orderCell = orderTitleRow.createCell(1);
					orderCell.setCellValue("订单明细");
					
					orderCell.setCellStyle(codeCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(curMax+1,curMax+1,1,9));
					RegionUtil.setBorderBottom(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 1,curMax + 1,1,9),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 1,curMax + 1,1,9),sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 1,curMax + 1,1,9),sheet,wb);
					
					Row columnHeaderRow = sheet.createRow(curMax + 2);//插入列名
					// Header columns are 1 number, 2–3 product name, 4 code, 5–6 shopping option,
					// 7 unit price, 8 quantity and 9 subtotal. The item rows below reuse exactly
					// these columns and merges, so changing one layout means changing both.
					Cell numberCell = columnHeaderRow.createCell(1);
					numberCell.setCellValue("序号");
					numberCell.setCellStyle(codeCellStyle);
					RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,1,1),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,1,1),sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 2,curMax + 2,1,1),sheet,wb);
					
					Cell productNameCell = columnHeaderRow.createCell(2);
					productNameCell.setCellValue("产品名称");
					productNameCell.setCellStyle(codeCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(curMax + 2,curMax + 2,2,3));
					RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,2,3),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,2,3),sheet,wb);
					
					Cell productCodeCell = columnHeaderRow.createCell(4);
					productCodeCell.setCellValue("编号");
					productCodeCell.setCellStyle(codeCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(curMax + 2,curMax + 2,4,4));
					RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,4,4),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,4,4),sheet,wb);
					
					Cell shoppingOptionCell = columnHeaderRow.createCell(5);
					shoppingOptionCell.setCellValue("购物选项");
					shoppingOptionCell.setCellStyle(codeCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(curMax + 2,curMax + 2,5,6));
					RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,5,6),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,5,6),sheet,wb);
					
					Cell unitPriceCell = columnHeaderRow.createCell(7);
					unitPriceCell.setCellValue("单价");
					unitPriceCell.setCellStyle(codeCellStyle);
					RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,7,7),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,7,7),sheet,wb);
					
					Cell quantityCell = columnHeaderRow.createCell(8);
					quantityCell.setCellValue("数量");
					quantityCell.setCellStyle(codeCellStyle);
					RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,8,8),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,8,8),sheet,wb);
					
					Cell subtotalCell = columnHeaderRow.createCell(9);
					subtotalCell.setCellValue("小计");
					subtotalCell.setCellStyle(codeCellStyle);
					RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,9,9),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2,curMax + 2,9,9),sheet,wb);
					
					// i is the 1-based item number and also the row offset below the column
					// header. After the loop it equals dataList.size() + 1, which puts the total
					// row right after the last item. With curMax 8 and three items, the items take
					// rows 11–13, i becomes 4 and the total lands on row 14.
					int i = 1; //用于记录订单明细的序号
					double total = 0; //用于记录产品总计
					CellStyle dataCellStyle = wb.createCellStyle();
					dataCellStyle.setAlignment(CellStyle.ALIGN_CENTER);//左右居中
					dataCellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//上下居中
					dataCellStyle.setWrapText(true);
					for(Param rowData : dataList) { //循环写入具体的订单明细
						Row dataRow = sheet.createRow(curMax + 2 + i);
		
						Cell data_numberCell = dataRow.createCell(1);
						// The item number is written as text, not as a numeric cell.
						data_numberCell.setCellValue(""+i);
						data_numberCell.setCellStyle(dataCellStyle);
						RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,1,1),sheet,wb);
						RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,1,1),sheet,wb);
						RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,1,1),sheet,wb);
						
						Cell data_productNameCell = dataRow.createCell(2);
						data_productNameCell.setCellValue(rowData.getString("productName"));
						data_productNameCell.setCellStyle(dataCellStyle);
						sheet.addMergedRegion(new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,2,3));
						RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,2,3),sheet,wb);
						RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,2,3),sheet,wb);
						
						Cell data_productCodeCell = dataRow.createCell(4);
						data_productCodeCell.setCellValue(rowData.getString("productCode"));
						data_productCodeCell.setCellStyle(dataCellStyle);
						sheet.addMergedRegion(new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,4,4));
						RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,4,4),sheet,wb);
						RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,4,4),sheet,wb);
						
						Cell data_shoppingOptionCell = dataRow.createCell(5);
						data_shoppingOptionCell.setCellValue(rowData.getString("shoppingOption"));
						data_shoppingOptionCell.setCellStyle(dataCellStyle);
						sheet.addMergedRegion(new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,5,6));
						RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,5,6),sheet,wb);
						RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,5,6),sheet,wb);
						
						Cell data_unitPriceCell = dataRow.createCell(7);
						// unitPrice and subtotal must be Double and quantity must be Integer.
						// Otherwise the casts throw and the whole export is logged and dropped.
						data_unitPriceCell.setCellValue((double)rowData.getObject("unitPrice"));
						data_unitPriceCell.setCellStyle(dataCellStyle);
						RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,7,7),sheet,wb);
						RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,7,7),sheet,wb);
						
						Cell data_quantityCell = dataRow.createCell(8);
						data_quantityCell.setCellValue((int)rowData.getObject("quantity"));
						data_quantityCell.setCellStyle(dataCellStyle);
						RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,8,8),sheet,wb);
						RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,8,8),sheet,wb);
						
						Cell data_subtotalCell = dataRow.createCell(9);
						data_subtotalCell.setCellValue((double)rowData.getObject("subtotal"));
						data_subtotalCell.setCellStyle(dataCellStyle);
						RegionUtil.setBorderBottom(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,9,9),sheet,wb);
						RegionUtil.setBorderRight(CellStyle.BORDER_THIN,new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,9,9),sheet,wb);
						
						// The product total sums the subtotal values as given. Unit price times
						// quantity is not recomputed.
						total +=(double)rowData.getObject("subtotal");//计算产品总计
						i++; //下一行序号
					}
					
					CellStyle totalCellStyle = wb.createCellStyle();
					totalCellStyle.setAlignment(CellStyle.ALIGN_RIGHT);//向右居中
					totalCellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//上下居中
					totalCellStyle.setWrapText(true);
					
					Row totalRow = sheet.createRow(curMax + 2 + i);//插入下一行 用于写产品总计
					
					Cell totalCell = totalRow.createCell(1);
					// The total is appended to the label with Java's default double formatting, so
					// 12.5 prints as 12.5 and 10 prints as 10.0.
					totalCell.setCellValue("产品总计:" + total);
					totalCell.setCellStyle(totalCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(curMax + 2 + i,curMax + 2 + i,1,9));
					// Borders enclose the whole table, from the column header row down to the
					// total row.
					RegionUtil.setBorderBottom(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 2,curMax + 2 + i,1,9),sheet,wb);
					RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 2,curMax + 2 + i,1,9),sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 2,curMax + 2 + i,1,9),sheet,wb);

					// The coupon line is written only when couponInfo exists and has a cop key. It
					// goes one row below the total, at curMax + 3 + i against curMax + 2 + i. The
					// ++i then pushes every following line down by one.
					Param couponInfo = option.getParam("couponInfo");
					if(!"".equals(couponInfo)&&couponInfo!=null&&couponInfo.containsKey("cop")){
						double cop = 0.0;
						cop = couponInfo.getDouble("cop");
						Row couponRow = sheet.createRow(curMax + 3 +i);
						Cell couponCell = couponRow.createCell(1);
						couponCell.setCellValue("使用优惠券:-"+cop);
						couponCell.setCellStyle(totalCellStyle);
						sheet.addMergedRegion(new CellRangeAddress(curMax + 3 +i,curMax + 3 +i,1,9));
						RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 3,curMax + 3 +i,1,9),sheet,wb);
						RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 3,curMax + 3 +i,1,9),sheet,wb);
						++i;
					}
					// The points-offset line appears only when offsetMoney is present and
					// non-zero. Like the coupon line, it takes the next free row and bumps i.
					Param integraInfo = option.getParam("integralInfo");
					if(integraInfo!=null){
						double offsetMoney = 0.0;
						if(integraInfo.getDouble("offsetMoney")!=null){
							offsetMoney = integraInfo.getDouble("offsetMoney");
						}
						if(!"".equals(integraInfo)&&integraInfo!=null&&integraInfo.containsKey("offsetMoney")&&offsetMoney!=0){
							Row integraRow = sheet.createRow(curMax + 3 +i);
							Cell integraCell = integraRow.createCell(1);
							integraCell.setCellValue("积分抵消:-"+offsetMoney);
							integraCell.setCellStyle(totalCellStyle);
							sheet.addMergedRegion(new CellRangeAddress(curMax + 3 +i,curMax + 3 +i,1,9));
							RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 3,curMax + 3 +i,1,9),sheet,wb);
							RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 3,curMax + 3 +i,1,9),sheet,wb);
							++i;
						}
					}
					
					// The saved-amount and order-total lines always follow on the next two rows.
					// With neither optional line, curMax 8 and i 4, they fall on rows 15 and 16.
					Row savePriceRow = sheet.createRow(curMax + 3 +i);
					Cell savePriceCell = savePriceRow.createCell(1);
					savePriceCell.setCellValue("已节省:"+option.getDouble("savePrice"));
					savePriceCell.setCellStyle(totalCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(curMax+3+i,curMax + 3 +i,1,9));
					RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 3,curMax + 3 +i,1,9),sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 3,curMax + 3 +i,1,9),sheet,wb);
					
					Row orderTotalRow = sheet.createRow(curMax + 4 + i);//插入下一行 用于写订单总金额
					Cell orderTotalCell = orderTotalRow.createCell(1);
					// totalPrice is read as a string and printed unchanged after the label.
					orderTotalCell.setCellValue("订单总金额:"+option.getString("totalPrice"));
					orderTotalCell.setCellStyle(totalCellStyle);
					sheet.addMergedRegion(new CellRangeAddress(curMax + 4 + i,curMax + 4 + i,1,9));
					RegionUtil.setBorderRight(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 4,curMax + 4 + i,1,9),sheet,wb);
					RegionUtil.setBorderLeft(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 4,curMax + 4 + i,1,9),sheet,wb);
					RegionUtil.setBorderBottom(CellStyle.BORDER_MEDIUM,new CellRangeAddress(curMax + 4,curMax + 4 + i,1,9),sheet,wb);
					// With more than one order, a red note two rows below the order total tells
					// the reader to switch sheets to see other orders. Row curMax + 5 + i is left
					// blank.
					if(optionList.size()>1){
						createNote(wb,sheet,curMax + 6 + i,"请切换下方的“订单号xxxx”工作表查看其他订单信息 ");
					}
				}
				// The workbook is written only after every sheet is built. An exception on any
				// order skips this write and leaves the stream untouched.
				wb.write(outputStream);
			}
		catch(final Exception e) {
			Log.logErr(e);
		}
	}


	/**
	 * Generic table export with one sheet per usable option, as .xlsx when is2007 is set and .xls
	 * otherwise. Options that are null or lack colList or rowList are skipped. The first rowList
	 * entry is the header row and each later entry is a data row, both read through the column
	 * keys in colList order.
	 */
	public static void excelConverter(OutputStream outputStream, FaiList<Param> optionList,boolean is2007) {
		try {
			Workbook wb = null;

			if (is2007){
				wb = new XSSFWorkbook();//2007
			}else {
				wb = new HSSFWorkbook();//2003
			}

			for(Param option : optionList) {
				if(null == option || null == option.getList(Option.COL_LIST) || null == option.getList(Option.ROW_LIST))
					continue;

				FaiList<Param> colList = option.getList(Option.COL_LIST);
				FaiList<Param> rowList = option.getList(Option.ROW_LIST);
				// Each sheet builds its own header style map, so every sheet adds another header
				// style and font to the workbook.
				Map<String,CellStyle> styles = createStyles(wb);

				// Sheet names pass through Str's file-name cleanup and then POI's sheet-name
				// helper. If two options end up with the same name, createSheet throws and the
				// export is aborted.
				String sheetName = Str.replaceFileInvalidChar(option.getString(Option.SHEET_NAME));
				// 替换掉Excel工作表名（Sheet名）中的非法字符、长度大于31的超出部分
				sheetName = WorkbookUtil.createSafeSheetName(sheetName);
				Sheet sheet = wb.createSheet(sheetName);

				Row headerRow = sheet.createRow(0);
				headerRow.setHeightInPoints(12.75f);//Excel默认行高

				CellStyle calendarStyle = createCalendarStyle(wb);

				// i is the sheet row index. Row 0 is filled from the first rowList entry as
				// headers, and later rows as data.
				int i = 0;
				for(Param rowContent : rowList) {
					Row tmpRow = sheet.createRow(i);

					for(int index = 0; index < colList.size(); ++index) {
						if(0 == i) {
							Cell headerCell = tmpRow.createCell(index);
							// A column keyed msg always gets the fixed message-to-seller label,
							// whatever the first row holds.
							if("msg".equals(colList.get(index).getString(Col.KEY))){
								headerCell.setCellValue("给卖家留言");
							}else{
								headerCell.setCellValue(rowContent.getString(colList.get(index).getString(Col.KEY)));
							}

							headerCell.setCellStyle(styles.get("header"));
							// Widths are counted in characters, while POI counts 1/256 of a
							// character, so width 20 becomes 5120. A missing or non-positive width
							// becomes 10 characters, which is 2560.
							Integer tmpWidth = colList.get(index).getInt(Col.WIDTH);
							int width = tmpWidth == null ? 0 : tmpWidth;
							if(width > 0)
								sheet.setColumnWidth(index, 256 * width);
							else
								sheet.setColumnWidth(index, 256 * 10);
						} else {
							Object cellObj = rowContent.getObject(colList.get(index).getString(Col.KEY));

							// The cell type follows the type Var.parseType reports. Numbers become
							// numeric cells, booleans boolean cells and strings text, while
							// Calendar values become dates with calendarStyle. A value reported as
							// NULL becomes the literal text null, and anything else an empty
							// string. Only the date cells get a style.
							switch(Var.parseType(cellObj)) {
							case(Var.Type.INT):
								tmpRow.createCell(index).setCellValue((Integer)cellObj);
								break;
							case(Var.Type.LONG):
								tmpRow.createCell(index).setCellValue((Long)cellObj);
								break;
							case(Var.Type.FLOAT):
								tmpRow.createCell(index).setCellValue((Float)cellObj);
								break;
							case(Var.Type.DOUBLE):
								tmpRow.createCell(index).setCellValue((Double)cellObj);
								break;
							case(Var.Type.BOOLEAN):
								tmpRow.createCell(index).setCellValue((Boolean)cellObj);
								break;
							case(Var.Type.STRING):
								tmpRow.createCell(index).setCellValue(cellObj.toString());
								break;
							case(Var.Type.CALENDAR):
								Cell tmpCell = tmpRow.createCell(index);
								tmpCell.setCellValue((Calendar)cellObj);
								tmpCell.setCellStyle(calendarStyle);
								break;
							case(Var.Type.BYTE):
								tmpRow.createCell(index).setCellValue((Byte)cellObj);
								break;

							case(Var.Type.SHORT):
								tmpRow.createCell(index).setCellValue((Short)cellObj);
								break;
							case(Var.Type.NULL):
								tmpRow.createCell(index).setCellValue("null");
								break;
							default:
								tmpRow.createCell(index).setCellValue("");
							}
						}
					}

					++i;
				}

				// After the loop i equals rowList.size(), so the note follows one blank row. With
				// rows 0–4 written, it goes on row 6.
				boolean hasNote = option.getBoolean(Option.HAS_NOTE, false);
				if(hasNote){
					createNote(wb,sheet,i + 1, option.getHtmlString(Option.NOTE_MSG));
				}
			}

			// Exceptions are logged and not rethrown, so the method returns normally whether or
			// not anything was written.
			wb.write(outputStream);
		} catch(final Exception e) {
			Log.logErr(e);
		}
	}

	/**
	 * Uses the .xls format.
	 */
	public static void excelConverter(OutputStream outputStream, FaiList<Param> optionList) {
		excelConverter(outputStream,optionList,false);
	}

	/**
	 * 只支持2007以上的文档结构
	 */
	public static void excelConverterForFlowCorp(OutputStream outputStream, FaiList<Param> optionList) {
		// Builds one .xlsx sheet from the first option only. optionList must hold that option with
		// colList and rowList, since they are read without checks. Every cell is styled as
		// centered, wrapped text and each row takes its own height. List values become in-cell
		// dropdowns whose choices sit in column A from row 2 down, and column A is hidden once all
		// rows are written.
		try {
			XSSFWorkbook wb = new XSSFWorkbook();

			Param option = optionList.get(0);
			FaiList<Param> colList = option.getList(Option.COL_LIST);
			FaiList<Param> rowList = option.getList(Option.ROW_LIST);
			Map<String,CellStyle> styles = createStyles(wb);
			String sheetName = Str.replaceFileInvalidChar(option.getString(Option.SHEET_NAME));
			// 替换掉Excel工作表名（Sheet名）中的非法字符、长度大于31的超出部分
			sheetName = WorkbookUtil.createSafeSheetName(sheetName);
			XSSFSheet sheet = wb.createSheet(sheetName);
			Row headerRow = sheet.createRow(0);
			headerRow.setHeightInPoints(12.75f);//Excel默认行高
			//设置时间格式
			CellStyle calendarStyle = createCalendarStyle(wb);
			//文本格式与数据验证
			XSSFDataFormat format = wb.createDataFormat();
			// One validation helper serves every dropdown on the sheet.
			XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);

			int i = 0;
			for(Param rowContent : rowList) {
				Row tmpRow = sheet.createRow(i);
				tmpRow.setHeightInPoints(rowContent.getFloat(RowKey.HEIGHT, 12.75f));
				for(int index = 0; index < colList.size(); ++index) {
					Cell tmpCell = tmpRow.createCell(index);
					//设置单元格自动换行
					CellStyle cellStyle = wb.createCellStyle();
					cellStyle.setAlignment(CellStyle.ALIGN_CENTER);//左右居中
					cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//上下居中
					cellStyle.setWrapText(true);
					cellStyle.setDataFormat(format.getFormat("@"));
				    tmpCell.setCellStyle(cellStyle);
					if(0 == i) {
						if("msg".equals(colList.get(index).getString(Col.KEY))){
							tmpCell.setCellValue("给卖家留言");
						}else{
							tmpCell.setCellValue(rowContent.getString(colList.get(index).getString(Col.KEY)));
						}
							tmpCell.setCellStyle(styles.get("header"));
						Integer tmpWidth = colList.get(index).getInt(Col.WIDTH);
						int width = tmpWidth == null ? 0 : tmpWidth;
						if(width > 0)
							sheet.setColumnWidth(index, 256 * width);
						else
							sheet.setColumnWidth(index, 256 * 10);
					} else {
						Object cellObj = rowContent.getObject(colList.get(index).getString(Col.KEY));
						switch(Var.parseType(cellObj)) {
						case(Var.Type.INT):
							tmpCell.setCellValue((Integer)cellObj);
							break;
						case(Var.Type.LONG):
							tmpCell.setCellValue((Long)cellObj);
							break;
						case(Var.Type.FLOAT):
							tmpCell.setCellValue((Float)cellObj);
							break;
						case(Var.Type.DOUBLE):
							tmpCell.setCellValue((Double)cellObj);
							break;
						case(Var.Type.BOOLEAN):
							tmpCell.setCellValue((Boolean)cellObj);
							break;
						case(Var.Type.STRING):
							tmpCell.setCellValue(cellObj.toString());
							break;
						case(Var.Type.CALENDAR):
							tmpCell.setCellValue((Calendar)cellObj);
							tmpCell.setCellStyle(calendarStyle);
							break;
						// A list value contributes only its size. The dropdown refers to
						// $A$2:$A$(size + 1), so three items give $A$2:$A$4, and the choices must
						// already be in column A. The validation covers only this cell, and the
						// cell itself gets no value.
						case(Var.Type.FAI_LIST): {//下拉列表
							@SuppressWarnings("unchecked")
							FaiList<Object> list = (FaiList<Object>) cellObj;
							String[] arr = list.toArray(new String[list.size()]);
				            //下拉选项取自隐藏的第一列，从第二行开始
				            CellRangeAddressList addressList = new CellRangeAddressList(i,i,index,index);
				            XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createFormulaListConstraint("$A$2:$A$" + (arr.length+1));

				            XSSFDataValidation dataValidation = (XSSFDataValidation) dvHelper. createValidation(dvConstraint,addressList);
				            sheet.addValidationData(dataValidation);

							break;
						}
						case 11://byte
							tmpCell.setCellValue((Byte)cellObj);
							break;
						case 12://short
							tmpCell.setCellValue((Short)cellObj);
							break;
						case(Var.Type.NULL):
							tmpCell.setCellValue("null");
							break;
						default:
							tmpCell.setCellValue("");
						}
					}
				}
				++i;
			}
			boolean hasNote = option.getBoolean(Option.HAS_NOTE, false);
			if(hasNote){
				createNote(wb,sheet,i + 1, option.getHtmlString(Option.NOTE_MSG));
			}
			// Column A is hidden after filling, so the dropdown source values do not show on the
			// sheet.
			sheet.setColumnHidden(0,true);
			wb.write(outputStream);
		} catch(final Exception e) {
			Log.logErr(e);
		}
	}

	/**
	 * 每个option生成一个Sheet，pic类型的列会插入图片
	 */
	public static void excelConverterForFlyer(OutputStream outputStream, FaiList<Param> optionList) {
		// Builds an .xls workbook with one sheet per usable option, like excelConverter. The
		// difference is in columns whose TYPE is pic: the image at each row's URL is downloaded
		// and drawn into that cell, and the URL stays in the cell as a clickable link. Build time
		// and write time are logged separately.
		try {
			HSSFWorkbook wb = new HSSFWorkbook();
			/* 统计导出耗时 */
			long start = System.currentTimeMillis();
			for(Param option : optionList) {
				if(null == option || null == option.getList(Option.COL_LIST) || null == option.getList(Option.ROW_LIST))
					continue;
				FaiList<Param> colList = option.getList(Option.COL_LIST);
				FaiList<Param> rowList = option.getList(Option.ROW_LIST);
				Map<String,CellStyle> styles = createStyles(wb);
				String sheetName = Str.replaceFileInvalidChar(option.getString(Option.SHEET_NAME));
				// 替换掉Excel工作表名（Sheet名）中的非法字符、长度大于31的超出部分
				sheetName = WorkbookUtil.createSafeSheetName(sheetName);
				HSSFSheet sheet = wb.createSheet(sheetName);

				Row headerRow = sheet.createRow(0);
				headerRow.setHeightInPoints(12.75f);//Excel默认行高
				//设置时间格式
				CellStyle calendarStyle = createCalendarStyle(wb);
				//上下居中
				CellStyle style = wb.createCellStyle();
				style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
				//超链接样式
				CellStyle hlink_style = wb.createCellStyle();
				HSSFFont hlink_font = wb.createFont();
				hlink_font.setUnderline(HSSFFont.U_SINGLE);
				hlink_font.setColor(IndexedColors.BLUE.getIndex());
				hlink_style.setFont(hlink_font);
				hlink_style.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);

				int rowIndex = 0;
				for(rowIndex = 0; rowIndex < rowList.size(); ++rowIndex) {
					Param rowContent = rowList.get(rowIndex);
					Row tmpRow = sheet.createRow(rowIndex);
					// Each row may set its own HEIGHT, defaulting to 12.75 points.
					float rowHeight = rowContent.getFloat(RowKey.HEIGHT, 12.75f);
					tmpRow.setHeightInPoints(rowHeight);
					for(int colIndex = 0; colIndex < colList.size(); ++colIndex) {
						Param col = colList.get(colIndex);
						if(0 == rowIndex) {
							Cell headerCell = tmpRow.createCell(colIndex);
							headerCell.setCellValue(rowContent.getString(col.getString(Col.KEY)));
							headerCell.setCellStyle(styles.get("header"));
							Integer tmpWidth = col.getInt(Col.WIDTH);
							int width = tmpWidth == null ? 0 : tmpWidth;
							if(width > 0)
								sheet.setColumnWidth(colIndex, 256 * width);
							else
								sheet.setColumnWidth(colIndex, 256 * 10);
						} else {
							Object cellObj = rowContent.getObject(col.getString(Col.KEY));
							final Cell tmpCell = tmpRow.createCell(colIndex);
							tmpCell.setCellStyle(style);
							//用来判断是否是图片
							String type = col.getString(Col.TYPE, "");
							if("pic".equals(type)) {
								//绘制图片
								HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
								// The pic value must be a non-null String. An empty string leaves
								// the cell blank, while null throws and aborts the whole export.
								String picPath = (String)cellObj;
								if(!picPath.isEmpty()) {
									// The picture is anchored inside this one cell. 1023 and 210
									// become the anchor's end offsets, and 2 is the thumbnail type
									// passed to FileStgDef. A failed download is logged inside
									// drawPictureToExcel, and the cell still gets its link.
									drawPictureToExcel(wb, patriarch, colIndex, rowIndex, picPath, 1023, 210, 2);
									tmpCell.setCellValue(picPath);
									HSSFHyperlink link = new HSSFHyperlink(HSSFHyperlink.LINK_URL);
									link.setAddress(picPath);
									tmpCell.setHyperlink(link);
									tmpCell.setCellStyle(hlink_style);
								}
							} else {
								// Non-picture cells follow the same type rules as excelConverter.
								// They keep the vertically centered style, except dates, which
								// switch to calendarStyle.
								switch (Var.parseType(cellObj)) {
									case(Var.Type.INT):
										tmpCell.setCellValue((Integer) cellObj);
										break;
									case(Var.Type.LONG):
										tmpCell.setCellValue((Long) cellObj);
										break;
									case(Var.Type.FLOAT):
										tmpCell.setCellValue((Float) cellObj);
										break;
									case(Var.Type.DOUBLE):
										tmpCell.setCellValue((Double) cellObj);
										break;
									case(Var.Type.BOOLEAN):
										tmpCell.setCellValue((Boolean) cellObj);
										break;
									case(Var.Type.STRING):
										tmpCell.setCellValue(cellObj.toString());
										break;
									case(Var.Type.CALENDAR):
										tmpCell.setCellValue((Calendar) cellObj);
										tmpCell.setCellStyle(calendarStyle);
										break;
									case 11://byte
										tmpCell.setCellValue((Byte) cellObj);
										break;
									case 12://short
										tmpCell.setCellValue((Short) cellObj);
										break;
									case(Var.Type.NULL):
										tmpCell.setCellValue("null");
										break;
									default:
										tmpCell.setCellValue("");
								}
							}
						}
					}
				}
				// rowIndex equals rowList.size() here, so the note sits after one blank row.
				boolean hasNote = option.getBoolean(Option.HAS_NOTE, false);
				if(hasNote){
					createNote(wb,sheet,rowIndex + 1, option.getHtmlString(Option.NOTE_MSG));
				}
			}
			// time1 covers building all sheets and downloading pictures, and time2 covers writing
			// the workbook to the stream.
			long end = System.currentTimeMillis();
			Log.logStd("excelConverterForFlyer time1=%s", end-start);
			wb.write(outputStream);
			long end1 = System.currentTimeMillis();
			Log.logStd("excelConverterForFlyer time2=%s", end1-end);
		} catch(final Exception e) {
			Log.logErr(e);
		}
	}

	public static void excelConverterForMemberFeature(OutputStream outputStream, FaiList<Param> rowList,
			FaiList<Param> colList, FaiList<Integer> idList) {
		// Writes a single .xls sheet named sheet straight from rowList and colList, without
		// options or notes. Row 0 holds headers, and data cells are centered and wrapped. Only
		// Integer, Boolean and String values are written with content. true becomes the text 是 and
		// false leaves the cell blank, a NULL prints null, and any other type gives an empty
		// string.
		try {
			Workbook wb = new HSSFWorkbook();
			Map<String,CellStyle> styles = createStyles(wb);

			Sheet sheet = wb.createSheet("sheet");
			Row headerRow = sheet.createRow(0);
			headerRow.setHeightInPoints(12.75f);//Excel默认行高

			//设置自动换行
			CellStyle cellStyle = wb.createCellStyle();
			cellStyle.setAlignment(CellStyle.ALIGN_CENTER);//左右居中
			cellStyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);//上下居中
			cellStyle.setWrapText(true);

			int i = 0;
			for(Param rowContent : rowList) {
				Row tmpRow = sheet.createRow(i);
				tmpRow.setHeightInPoints(rowContent.getFloat(RowKey.HEIGHT, 12.75f));
				for(int index = 0; index < colList.size(); ++index) {
					Cell tmpCell = tmpRow.createCell(index);
					tmpCell.setCellStyle(cellStyle);
					if(0 == i) {
						tmpCell.setCellValue(rowContent.getString(colList.get(index).getString(Col.KEY)));
						tmpCell.setCellStyle(styles.get("header"));
						Integer tmpWidth = colList.get(index).getInt(Col.WIDTH);
						int width = tmpWidth == null ? 0 : tmpWidth;
						if(width > 0)
							sheet.setColumnWidth(index, 256 * width);
						else
							sheet.setColumnWidth(index, 256 * 10);
					} else {
						Object cellObj = rowContent.getObject(colList.get(index).getString(Col.KEY));
						switch(Var.parseType(cellObj)) {
						case(Var.Type.INT):
							tmpCell.setCellValue((Integer)cellObj);
							break;
						case(Var.Type.BOOLEAN):
							if((Boolean)cellObj)
								tmpCell.setCellValue("是");
							break;
						case(Var.Type.STRING):
							tmpCell.setCellValue(cellObj.toString());
							break;
						case(Var.Type.NULL):
							tmpCell.setCellValue("null");
							break;
						default:
							tmpCell.setCellValue("");
						}
					}
				}
				++i;
			}
			wb.write(outputStream);
		} catch(final Exception e) {
			Log.logErr(e);
		}
	}

	/**
	 * Delegates with end offsets 1023 and 255 and downloads the picture at its given path, with no
	 * thumbnail attempt.
	 */
	@SuppressWarnings("deprecation")
	private static void drawPictureToExcel(HSSFWorkbook wb, HSSFPatriarch patriarch, int colIndex, int rowIndex, String picPath){
		drawPictureToExcel(wb, patriarch, colIndex, rowIndex, picPath, 1023, 255);
	}

	@SuppressWarnings("deprecation")
	private static void drawPictureToExcel(HSSFWorkbook wb, HSSFPatriarch patriarch, int colIndex, int rowIndex, String picPath, int dy1, int dy2){
		// Downloads the image, registers its bytes in the workbook and anchors the picture from
		// the top-left of the cell to the given offsets within the same column and row. Any
		// exception is logged and no picture is drawn, and the caller carries on.
		try {
			ByteBuffer bb = getHttpBytes(picPath);
			byte[] data = FaiBuffer.getBufferArray(bb);
			//anchor主要用于设置图片的属性
			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, dy1, dy2,  (short) colIndex, rowIndex, (short) colIndex, rowIndex);
			anchor.setAnchorType(  0);
			// The bytes are registered as JPEG whatever their real format is.
			patriarch.createPicture(anchor, wb.addPicture(data, HSSFWorkbook.PICTURE_TYPE_JPEG));
		} catch (Exception e) {
			Log.logStd("drawPictureToExcel is err e=%s", e);
		}
	}

	@SuppressWarnings("deprecation")
	private static void drawPictureToExcel(HSSFWorkbook wb, HSSFPatriarch patriarch, int colIndex, int rowIndex, String picPath, int dy1, int dy2, int type){
		// Tries a thumbnail first by inserting !WxH before the extension, with W and H taken from
		// genThumbSizeParam(type), so a/b.jpg is requested as a/b!WxH.jpg. A path without a slash,
		// or without a dot after its last slash, is used unchanged.
		try {
			String tmpPath = null;
			int tmpPos1 = picPath.lastIndexOf('/');
			if(tmpPos1 < 0)
				tmpPath = picPath;
			int tmpPos2 = picPath.lastIndexOf('.');
			if(tmpPos2 < tmpPos1)
				tmpPath = picPath;
			if(tmpPath == null) {
				Param sizeParam = FileStgDef.ImgThumb.genThumbSizeParam(type);
				tmpPath = picPath.substring(0, tmpPos2) + "!" + sizeParam.getInt("width") + "x" + sizeParam.getInt("height") + picPath.substring(tmpPos2);
			}
			// If the thumbnail download returns null, the original path is fetched instead.
			ByteBuffer bb = getHttpBytes(tmpPath);
			if(bb == null)
				bb = getHttpBytes(picPath);
			byte[] data = FaiBuffer.getBufferArray(bb);
			//anchor主要用于设置图片的属性
			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, dy1, dy2,  (short) colIndex, rowIndex, (short) colIndex, rowIndex);
			anchor.setAnchorType(  0);
			patriarch.createPicture(anchor, wb.addPicture(data, HSSFWorkbook.PICTURE_TYPE_JPEG));
		} catch (Exception e) {
			Log.logStd("drawPictureToExcel is err e=%s", e);
		}
	}

	/**
	 * 获取远程资源二进制返回
	 */
	private static ByteBuffer getHttpBytes(String picPath){
		// Fetches the URL with GET and a 5000 ms connect timeout through FaiUrlConnection and
		// returns the resulting buffer. The thumbnail variant of drawPictureToExcel treats null as
		// a failed download.
		return FaiUrlConnection.getHttpBytes(picPath, new FaiUrlConnection.SocketCallbackFai("MSOfficeConverter") {

			@Override
			public String getRequestMethod(HttpURLConnection uc) {
				return "GET";
			}

			@Override
			public int getConnectTimeout() {
				return 5000;
			}
		});
	}

	/**
	 * Writes noteMsg in red bold 14-point text at column 1 of row position, then merges columns
	 * 1–8 of that row so the text spans them. Only cells 1–4 are created; the rest of the merged
	 * range has no cells.
	 */
	private static void createNote(Workbook wb,Sheet sheet,int position,String noteMsg){
		CellStyle style = wb.createCellStyle();
		Font noteFont = wb.createFont();
		noteFont.setColor(Font.COLOR_RED);
		noteFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		noteFont.setFontHeightInPoints((short)14);

		style.setFont(noteFont);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);


		Row noteRow = sheet.createRow(position);
		// setHeight takes twentieths of a point, so 20 * 25.6 = 512 gives a 25.6-point row.
		noteRow.setHeight((short)(20 * 25.6));
		for(int j = 1; j < 5; ++j) {
			if(j == 1) {
				Cell noteCell = noteRow.createCell(j);
				noteCell.setCellValue(noteMsg);
				noteCell.setCellStyle(style);
			}
			else
				noteRow.createCell(j);
		}

		sheet.addMergedRegion(new CellRangeAddress(position,position,1,8));
	}

	/**
	 * Returns a map with the single key header. Its style has thin black borders, centered text, a
	 * bold font and a solid light cornflower blue fill. Each call creates a new style and font in
	 * wb.
	 */
	private static Map<String,CellStyle> createStyles(Workbook wb) {
		Map<String,CellStyle> styles = new HashMap<>();

		Font headerFont = wb.createFont();
		headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
		CellStyle style = createBorderedStyle(wb);

		style.setAlignment(CellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		style.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
        // The fill colour shows only when a fill pattern is set, and SOLID_FOREGROUND paints the
        // whole cell in it.
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);

		style.setFont(headerFont);
		styles.put("header", style);

		return styles;
	}

	/**
	 * Thin black borders on all four sides. Callers add alignment, fill and font to the returned
	 * style.
	 */
	private static CellStyle createBorderedStyle(Workbook wb) {
		CellStyle style = wb.createCellStyle();
		style.setBorderRight(CellStyle.BORDER_THIN);
		style.setRightBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderBottom(CellStyle.BORDER_THIN);
		style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderLeft(CellStyle.BORDER_THIN);
		style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		style.setBorderTop(CellStyle.BORDER_THIN);
		style.setTopBorderColor(IndexedColors.BLACK.getIndex());
		return style;
	}

	/**
	 * Excel stores dates as numbers, so Calendar cells need this m/d/yy format to display as
	 * dates. Each call adds a new style to wb.
	 */
	private static CellStyle createCalendarStyle(Workbook wb){
		CellStyle style = wb.createCellStyle();
		CreationHelper createHelper = wb.getCreationHelper();
		style.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy"));
		return style;
	}

	/**
	 * Reads award codes from every sheet of an uploaded workbook. Row 0 of the first sheet is the
	 * header, which must have as many cells as rowParam has keys, and at least one header must
	 * match a key. From row 1 of each sheet, only the column headed 券号 is read, stored under
	 * custom. A bad header, a code over 40 characters or a duplicate code puts the message in
	 * errRef and returns null. Only IOException is caught.
	 */
	public static FaiList<Param> analyzeHdAwardCodeExcel(String fileName, byte[] in, Param rowParam,
			Param resultRowParam,Ref<String> errRef) {
		try {
			InputStream input = new ByteArrayInputStream(in);

			boolean is2007 = false;
			// The workbook model follows the file type FileEx reports. EXCELX opens as XSSF and
			// anything else as HSSF; if that does not match the real content, the POI constructor
			// throws.
			if(FileEx.Type.EXCELX == FileEx.getFileType(fileName))
				is2007 = true;
			Workbook wb = null;
			if (is2007){
				wb = new XSSFWorkbook(input);//2007
			}else {
				wb = new HSSFWorkbook(input);//2003
			}

			FaiList<Param> awardCodeList = new FaiList<>();
			FaiList<String> headerList = new FaiList<>();

			Sheet sheet0 = wb.getSheetAt(0);

			Row row0 = sheet0.getRow(0);
			Iterator<Cell> it0 = row0.cellIterator();
			while(it0.hasNext()) {
				// Header cells must be text. getStringCellValue throws on a numeric header, and
				// the exception reaches the caller because only IOException is caught.
				Cell cell0 = it0.next();
				headerList.add(cell0.getStringCellValue());
			}

			if (headerList.size() != rowParam.size()) {
				errRef.value = "文档格式错误，有可能数据项被修改，请下载模板重新编辑再上传。";
				return null;
			}

			// A non-empty resultRowParam from the caller is cleared and refilled with each key
			// mapped to its matched header text.
			if(resultRowParam == null)
				resultRowParam = new Param();
			else if(!resultRowParam.isEmpty())
				resultRowParam.clear();
			// Each header is tried against the rowParam values in rowParam's order. The first
			// value that, after replaceSpecialChar, matches the whole header as a regex or equals
			// it wins. For example, the value Price(yuan) is escaped to Price\(yuan\) and matches
			// the header Price(yuan).
			Set<String> rowKeySet = rowParam.linkedHashSet();
			for(String header : headerList) {
				for(String key : rowKeySet) {
					String value = replaceSpecialChar(rowParam.getString(key));
					Pattern pattern = Pattern.compile(value);
					Matcher matcher = pattern.matcher(header);
					if(matcher.matches() || value.equals(header)) {
						resultRowParam.setString(key, header);
						break;
					}
				}
			}
			if(resultRowParam.isEmpty()) {
				errRef.value = "文档格式错误，有可能数据项被修改，请下载模板重新编辑再上传。";
				return null;
			}

			// checkList spans all sheets, so a code repeated on another sheet is rejected too.
			FaiList<String> checkList = new FaiList<>();
			int sheetNumber = wb.getNumberOfSheets();
			for(int i = 0; i < sheetNumber; ++i) {

				Sheet sheet = wb.getSheetAt(i);
				// Every sheet is read from row 1, so row 0 of each sheet is treated as its header
				// and skipped.
				int rowNumber = sheet.getLastRowNum() + 1;
				for(int j = 1; j < rowNumber; ++j) {
					Param param = new Param();

					Row row = sheet.getRow(j);
					if(row != null) {
						int cellNumber = headerList.size();

						for(int k = 0; k < cellNumber; ++k) {
							Cell cell = row.getCell(k);
							String key = headerList.get(k);
							if(cell != null) {
								switch(cell.getCellType()) {
								case(Cell.CELL_TYPE_STRING):
								case(Cell.CELL_TYPE_BOOLEAN):
								case(Cell.CELL_TYPE_FORMULA):
								case(Cell.CELL_TYPE_NUMERIC):{
									// key is the header text of column k, so only a column headed
									// exactly 券号 is read and all other columns are ignored.
									if("券号".equals(key)){
										String custom = "";
										// Numeric codes are cast to long, dropping any fraction,
										// so 12345.0 becomes 12345. Cells of the other types are
										// turned into text cells first.
										if(cell.getCellType() == Cell.CELL_TYPE_NUMERIC){
											custom = String.valueOf((long)cell.getNumericCellValue());
										}else{
											cell.setCellType(Cell.CELL_TYPE_STRING);
											custom = cell.getStringCellValue();
										}
										// The 40-character limit is checked on the trimmed code,
										// but the code is stored and compared for duplicates
										// untrimmed.
										if(custom.trim().length()>40){
											errRef.value = "兑奖码长度不可超过40个字符。";
											return null;
										}else if(checkList.contains(custom)){
											errRef.value = "兑奖码"+custom+"重复，请修改后再试。";
											return null;
										}else{
											param.setString("custom",custom);
											checkList.add(custom);
										}
									}
									} break;
									default: break;
								}
							}
						}
						// Rows without a code leave param empty and are skipped.
						if(!param.isEmpty()){
							awardCodeList.add(param);
						}
					}
				}
			}

			return awardCodeList;
		} catch (IOException e) {
			Log.logErr(e);
			return null;
		}
	}

	/**
	 * 摇一摇设备导入
	 */
	public static FaiList<Param> analyzeShakeDeviceExcel(String fileName, byte[] in, Param rowParam, Param resultRowParam, String headKey) {
		// Imports device rows from the first sheet. Rows are ignored until one whose first cell is
		// text equal to headKey; that row is the header. Every later row becomes a Param keyed by
		// the rowParam key matched to each header, so headers with no match are left out. Returns
		// null when the header matches no key, and an empty list when headKey is never found.
		try {
			InputStream input = new ByteArrayInputStream(in);

			boolean is2007 = false;
			// Only a suffix equal to xlsx opens as XSSF. Any other name is read in the .xls
			// format.
			if("xlsx".equals(FileEx.getSuffix(fileName)))
				is2007 = true;
			Workbook wb = null;
			if (is2007){
				wb = new XSSFWorkbook(input);//2007
			}else {
				wb = new HSSFWorkbook(input);//2003
			}

			FaiList<Param> productsList = new FaiList<>();
			FaiList<String> headerList = new FaiList<>();
			Param keyInfo = new Param();

			boolean isContent = false;
			Sheet sheet0 = wb.getSheetAt(0);
			Iterator<Row> rowIterator = sheet0.rowIterator();
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				//跳过无效行
				if(row==null){
					continue;
				}
				Cell firstCell = row.getCell(0);

				// After the header, every row yields a Param, even one whose mapped cells are all
				// missing; those cells become empty strings.
				if(isContent){
					Param param = new Param();

					int cellNumber = headerList.size();
					
					for(int k = 0; k < cellNumber; ++k) {
						Cell cell = row.getCell(k);
						String key = keyInfo.getString(headerList.get(k));
						if(key!=null){ //如果是空值 给默认字符串
							if(cell == null) {
								param.setString(key, "");
							} else {
								switch(cell.getCellType()) {
									case(Cell.CELL_TYPE_STRING):
									case(Cell.CELL_TYPE_FORMULA):
									case(Cell.CELL_TYPE_BOOLEAN):
										try {
											cell.setCellType(Cell.CELL_TYPE_STRING);
											// Text is tried as a date. The characters /, \, ., 年,
											// 月 and 日 all become -, and then yyyy-MM-dd HH:mm is
											// parsed. A value shaped yyyy/MM/dd HH:mm is stored as
											// yyyy-MM-dd HH:mm:ss with :00 seconds. Anything that
											// does not parse, including a date without a time, is
											// kept as the original text.
											String source = cell.getStringCellValue()
													.replace("/", "-")
													.replace("\\","-")
													.replace(".","-")
													.replace("年","-")
													.replace("月","-")
													.replace("日","-");
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
											Date d = sdf.parse(source);
											SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											param.setString(key, sdf2.format(d));
										} catch (ParseException e) {
											param.setString(key, cell.getStringCellValue());
										}
										break;
									case Cell.CELL_TYPE_NUMERIC:{
										// Numeric cells with a date format become yyyy-MM-dd
										// HH:mm:ss text, and other numbers are stored as doubles.
										if (DateUtil.isCellDateFormatted(cell)) {// 是日期格式
											String result = "";
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Date value = cell.getDateCellValue();
											result = sdf.format(value);
											param.setString(key,result);

										} else {// 是数值格式
											param.setDouble(key, cell.getNumericCellValue());
										}
										break;
									}
									// Blank, error and other cell types map to an empty string.
									default:param.setString(key, "");break;
								}
							}
						}
					}
					productsList.add(param);
				}else if(firstCell != null && firstCell.getCellType()==Cell.CELL_TYPE_STRING && headKey.equals(firstCell.getStringCellValue())){
					isContent = true;

					Iterator<Cell> it0 = row.cellIterator();
					while(it0.hasNext()) {
						Cell cell0 = it0.next();
						headerList.add(cell0.getStringCellValue());
					}

					if(resultRowParam == null)
						resultRowParam = new Param();
					else if(!resultRowParam.isEmpty())
						resultRowParam.clear();

					// Uses the same first-match rule as analyzeHdAwardCodeExcel, and also records
					// header → key in keyInfo.
					Set<String> rowKeySet = rowParam.linkedHashSet();
					for(String header : headerList) {
						for(String key : rowKeySet) {
							String value = replaceSpecialChar(rowParam.getString(key));
							Pattern pattern = Pattern.compile(value);
							Matcher matcher = pattern.matcher(header);
							if(matcher.matches() || value.equals(header)) {
								resultRowParam.setString(key, header);
								keyInfo.setString(header, key);
								break;
							}
						}
					}
					// A header row that matches no rowParam key ends the import with null.
					if(resultRowParam.isEmpty())
						return null;
				}
			}

			return productsList;
		} catch (IOException e) {
			Log.logErr(e);
			return null;
		}

	}

	/**
	 * 员工数据导入
	 */
	public static FaiList<Param> analyzeStaffExcel(String fileName, byte[] in, Param rowParam, Param resultRowParam, String headKey) {
		// Uses the same header search as analyzeShakeDeviceExcel but handles cells differently.
		// Missing cells and unsupported types are skipped rather than set to an empty string,
		// numbers are read back as text instead of doubles, and rows with no mapped value are
		// dropped.
		try {
			InputStream input = new ByteArrayInputStream(in);

			boolean is2007 = false;
			if("xlsx".equals(FileEx.getSuffix(fileName)))
				is2007 = true;
			Workbook wb = null;
			if (is2007){
				wb = new XSSFWorkbook(input);//2007
			}else {
				wb = new HSSFWorkbook(input);//2003
			}

			FaiList<Param> productsList = new FaiList<>();
			FaiList<String> headerList = new FaiList<>();
			Param keyInfo = new Param();

			boolean isContent = false;
			Sheet sheet0 = wb.getSheetAt(0);
			Iterator<Row> rowIterator = sheet0.rowIterator();
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				//跳过无效行
				if(row==null){
					continue;
				}
				Cell firstCell = row.getCell(0);

				if(isContent){
					Param param = new Param();

					int cellNumber = headerList.size();

					for(int k = 0; k < cellNumber; ++k) {
						Cell cell = row.getCell(k);
						String key = keyInfo.getString(headerList.get(k));
						if(key!=null && cell!=null){
							switch(cell.getCellType()) {
							case(Cell.CELL_TYPE_STRING):
							case(Cell.CELL_TYPE_FORMULA):
							case(Cell.CELL_TYPE_BOOLEAN):
								try {
									cell.setCellType(Cell.CELL_TYPE_STRING);
									String source = cell.getStringCellValue()
											.replace("/", "-")
											.replace("\\","-")
											.replace(".","-")
											.replace("年","-")
											.replace("月","-")
											.replace("日","-");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
									Date d = sdf.parse(source);
									SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									param.setString(key, sdf2.format(d));
								} catch (ParseException e) {
									param.setString(key, cell.getStringCellValue());
								} break;
								case(Cell.CELL_TYPE_NUMERIC):{
									// Switching a numeric cell to the string type makes POI return
									// the number as text, so the value is stored as a string
									// rather than a double.
									cell.setCellType(Cell.CELL_TYPE_STRING);
									param.setString(key, cell.getStringCellValue());
								} break;
							default: break;
							}
						}
					}
					if(!param.isEmpty())
						productsList.add(param);
				}else if(firstCell != null && firstCell.getCellType()==Cell.CELL_TYPE_STRING && headKey.equals(firstCell.getStringCellValue())){
					isContent = true;

					Iterator<Cell> it0 = row.cellIterator();
					while(it0.hasNext()) {
						Cell cell0 = it0.next();
						headerList.add(cell0.getStringCellValue());
					}

					if(resultRowParam == null)
						resultRowParam = new Param();
					else if(!resultRowParam.isEmpty())
						resultRowParam.clear();

					Set<String> rowKeySet = rowParam.linkedHashSet();
					for(String header : headerList) {
						for(String key : rowKeySet) {
							String value = replaceSpecialChar(rowParam.getString(key));
							Pattern pattern = Pattern.compile(value);
							Matcher matcher = pattern.matcher(header);
							if(matcher.matches() || value.equals(header)) {
								resultRowParam.setString(key, header);
								keyInfo.setString(header, key);
								break;
							}
						}
					}
					if(resultRowParam.isEmpty())
						return null;
				}
			}

			return productsList;
		} catch (IOException e) {
			Log.logErr(e);
			return null;
		}

	}






	/**
	 * to check whether the model file accord with the current file
	 * */
	public static FaiList<Param> analyzeProductExcel(String fileName,byte[] in,Param rowParam,Param resultRowParam){
		// Checks the first sheet's header row against rowParam and then reads the data on every
		// sheet. resultRowParam receives key → header for the matched headers, and null is
		// returned when none match. Unlike the other importers, data Params are keyed by the
		// header text itself, and every header column gets a value; missing cells and unsupported
		// types give an empty string.
		try {
			InputStream input = new ByteArrayInputStream(in);

			boolean is2007 = false;
			if("xlsx".equals(FileEx.getSuffix(fileName)))
				is2007 = true;
			Workbook wb = null;
			if (is2007){
				wb = new XSSFWorkbook(input);//2007
			}else {
				wb = new HSSFWorkbook(input);//2003
			}

			FaiList<Param> productsList = new FaiList<>();
			FaiList<String> headerList = new FaiList<>();

			Sheet sheet0 = wb.getSheetAt(0);

			Row row0 = sheet0.getRow(0);
			Iterator<Cell> it0 = row0.cellIterator();
			while(it0.hasNext()) {
				Cell cell0 = it0.next();
				headerList.add(cell0.getStringCellValue());
			}

			if(resultRowParam == null)
				resultRowParam = new Param();
			else if(!resultRowParam.isEmpty())
				resultRowParam.clear();
			Set<String> rowKeySet = rowParam.linkedHashSet();
			for(String header : headerList) {
				for(String key : rowKeySet) {
					String value = replaceSpecialChar(rowParam.getString(key));
					Pattern pattern = Pattern.compile(value);
					Matcher matcher = pattern.matcher(header);
					if(matcher.matches() || value.equals(header)) {
						resultRowParam.setString(key, header);
						break;
					}
				}
			}
			if(resultRowParam.isEmpty())
				return null;

			int sheetNumber = wb.getNumberOfSheets();
			for(int i = 0; i < sheetNumber; ++i) {

				Sheet sheet = wb.getSheetAt(i);
				int rowNumber = sheet.getLastRowNum() + 1;

				for(int j = 1; j < rowNumber; ++j) {
					Param param = new Param();

					Row row = sheet.getRow(j);
					if(row != null) {
						int cellNumber = headerList.size();

						for(int k = 0; k < cellNumber; ++k) {
							Cell cell = row.getCell(k);
							String key = headerList.get(k);

							if(cell == null) {
								param.setString(key, "");
							} else {
								switch(cell.getCellType()) {
								case Cell.CELL_TYPE_STRING:
								case Cell.CELL_TYPE_BOOLEAN:
								case Cell.CELL_TYPE_FORMULA:
									try {
										cell.setCellType(Cell.CELL_TYPE_STRING);
										String source = cell.getStringCellValue()
												.replace("/", "-")
												.replace("\\","-")
												.replace(".","-")
												.replace("年","-")
												.replace("月","-")
												.replace("日","-");
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
										Date d = sdf.parse(source);
										SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										param.setString(key, sdf2.format(d));
									} catch (ParseException e) {
										param.setString(key, cell.getStringCellValue());
									} break;
								case Cell.CELL_TYPE_NUMERIC:{
									if (DateUtil.isCellDateFormatted(cell)) {// 是日期格式
										String result = "";
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										Date value = cell.getDateCellValue();
										result = sdf.format(value);
										param.setString(key,result);

									} else {// 是数值格式
										param.setDouble(key, cell.getNumericCellValue());
									}
									break;
								}

								default:param.setString(key, "");break;
								}
							}
						}
						// Rows that exist are added even when every value is empty, while rows
						// that were never created are skipped.
						productsList.add(param);
					}
				}
			}

			return productsList;
		} catch (IOException e) {
			Log.logErr(e);
			return null;
		}
	}

	/**
	 * Escapes ( ) * + [ and { with a backslash so that templates containing them match literally
	 * when compiled as regexes; Price(yuan) becomes Price\(yuan\). Other characters, such as . or
	 * ?, keep their regex meaning. Callers also accept an exact string match.
	 */
	private static String replaceSpecialChar(String str) {

		String[] specialArr = {"(", ")", "*", "+", "[", "{"};

		for(String key : specialArr)
			if(str.contains(key))
				str = str.replace(key, "\\" + key);

		return str;
	}

	/**
	 * Reads shipping rows from the first sheet, skipping row 0. A row is kept when some cell after
	 * its first holds non-empty text. Columns 1, 3, 4 and 5 then fill orderId, flowCrop, flowId
	 * and flowMobile, and other columns are ignored. Any non-blank cell that is not text makes the
	 * whole import return null.
	 */
	public static FaiList<Param> analyzeShipTemplate(String fileName, byte[] in){
		try {
			InputStream input = new ByteArrayInputStream(in);

			boolean is2007 = false;
			if("xlsx".equals(FileEx.getSuffix(fileName)))
				is2007 = true;
			Workbook wb = null;
			if (is2007){
				wb = new XSSFWorkbook(input);//2007
			}else {
				wb = new HSSFWorkbook(input);//2003
			}

			FaiList<Param> flowList = new FaiList<>();

			Sheet sheet = wb.getSheetAt(0);
			int rowNumber = sheet.getLastRowNum() + 1;
			for(int j = 1; j < rowNumber; ++j) {
				Row row = sheet.getRow(j);
				if(row == null)
					continue;

				boolean isNull = true;
				// getLastCellNum is one past the last cell. An empty row reports -1 for both ends,
				// so the loop does not run and the row is skipped. The scan stops at the first
				// non-empty text.
				for(int m = row.getFirstCellNum() + 1; m < row.getLastCellNum(); ++m) {

					// RETURN_BLANK_AS_NULL makes blank cells count as missing.
					Cell cell = row.getCell(m, Row.RETURN_BLANK_AS_NULL);
					if(cell != null) {
						if(cell.getCellType() == Cell.CELL_TYPE_STRING) {

							String str = cell.getStringCellValue();
							if(!str.isEmpty()) {
								isNull = false;
								break;
							}
						} else
							return null;
					}
				}
				if(isNull)
					continue;

				Param item = new Param(true);
				// This second pass starts from column 1 and rejects any non-text, non-blank cell.
				// That includes cells after the first non-empty text, which the first pass never
				// reached.
				for(int m = 1; m < row.getLastCellNum(); ++m) {

					Cell cell = row.getCell(m, Row.RETURN_BLANK_AS_NULL);
					if(cell != null) {
						if(cell.getCellType() != Cell.CELL_TYPE_STRING)
							return null;
						String str = cell.getStringCellValue();
						switch(m) {
						case 1: item.setString("orderId", str); break;
						case 3: item.setString("flowCrop", str); break;
						case 4: item.setString("flowId", str); break;
						case 5:
							item.setString("flowMobile", str);break;
						default: break;
						}
					}
				}
				flowList.add(item);
			}

			return flowList;
		} catch (IOException e) {
			Log.logErr(e);
			return null;
		}
	}

	/**
	 * Reads up to twenty data rows from the first sheet. The first row that fits a header shape
	 * sets type. Type 1 is a missing first cell with text in the second, and a placeholder
	 * firstNull header is added. Type 2 is text first with a non-numeric or missing second cell,
	 * and type 3 is text first with a numeric second. The header values go into resultRowParam,
	 * which also becomes the first element of the returned list. Each later row becomes a Param
	 * keyed col_0, col_1 and so on.
	 */
	public static FaiList<Param> analyzeFlyerDataExcel(String fileName, byte[] in, Param rowParam, Param resultRowParam) {
		try {
			InputStream input = new ByteArrayInputStream(in);

			boolean is2007 = false;
			if("xlsx".equals(FileEx.getSuffix(fileName)))
				is2007 = true;
			Workbook wb = null;
			if (is2007){
				wb = new XSSFWorkbook(input);//2007
			}else {
				wb = new HSSFWorkbook(input);//2003
			}

			FaiList<Param> productsList = new FaiList<>();
			FaiList<String> headerList = new FaiList<>();

			boolean isContent = false;
			Sheet sheet0 = wb.getSheetAt(0);
			Iterator<Row> rowIterator = sheet0.rowIterator();
			int type = 1;
			int count = 0;
			while(rowIterator.hasNext()) {
				Row row = rowIterator.next();
				//跳过无效行
				if(row==null){
					continue;
				}
				Cell firstCell = row.getCell(0);
				boolean isHead = false;
				//第一列有可能为空
				Cell secondCell = row.getCell(1);
				if(firstCell == null && secondCell!=null && secondCell.getCellType() == Cell.CELL_TYPE_STRING){
					isHead = true;
					//解决第一列为空的问题
					headerList.add("firstNull");
				}
				// count is incremented before the check. So for types 1 and 2 the 21st data row
				// ends the import with 20 rows kept, and for type 3 the 20th data row ends it with
				// 19 kept.
				if(isContent){
					Param param = new Param();
					++count;
					if((type==1 || type==2) && count>20){ //最多读取20行数据
						return productsList;
					}else if(type==3 && count>19){
						return productsList;
					}

					int cellNumber = headerList.size();

					for(int k = 0; k < cellNumber; ++k) {
						Cell cell = row.getCell(k);
						String key = "col_"+k;
						// A data row with no first cell makes the whole import return null. A
						// missing cell further right ends that row and drops the values after it.
						if(k==0){
							if(cell==null)
								return null;
						}
						if(cell == null)
							break;
						switch(cell.getCellType()) {
							case(Cell.CELL_TYPE_STRING):
							case(Cell.CELL_TYPE_FORMULA):
							case(Cell.CELL_TYPE_BOOLEAN):
								try {
									cell.setCellType(Cell.CELL_TYPE_STRING);
									String source = cell.getStringCellValue()
											.replace("/", "-")
											.replace("\\","-")
											.replace(".","-")
											.replace("年","-")
											.replace("月","-")
											.replace("日","-");
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
									Date d = sdf.parse(source);
									SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									param.setString(key, sdf2.format(d));
								} catch (ParseException e) {
									param.setString(key, cell.getStringCellValue());
								}
								break;
							// Numbers are read as text and parsed to double, falling back to 0.0.
							case Cell.CELL_TYPE_NUMERIC:{
								cell.setCellType(Cell.CELL_TYPE_STRING);
								param.setDouble(key, Parser.parseDouble(cell.getStringCellValue(), 0.0));
								break;
							}
							default: break;
						}
					}
					if(!param.isEmpty())
						productsList.add(param);
					continue;
				}else if(isHead){
					isContent = true;

					// At most 20 header cells are read after the firstNull placeholder, so type 1
					// can yield 21 header entries. Each entry is stored as row_i in
					// resultRowParam.
					Iterator<Cell> it0 = row.cellIterator();
					int count_head = 0;
					while(it0.hasNext()) {
						++count_head;
						if(count_head>20)
							break;
						Cell cell0 = it0.next();
						if(cell0 == null){
							headerList.add("");
							continue;
						}
						headerList.add(cell0.getStringCellValue());
					}

					if(resultRowParam == null)
						resultRowParam = new Param();
					else if(!resultRowParam.isEmpty())
						resultRowParam.clear();
					int headNumber = headerList.size();
					for(int i=0;i<headNumber;++i){
						String key = "row_"+i;
						resultRowParam.setString(key, headerList.get(i));
					}
				}else if(firstCell != null && firstCell.getCellType()==Cell.CELL_TYPE_STRING && (secondCell == null || secondCell.getCellType()!=Cell.CELL_TYPE_NUMERIC)){//存在文本模式和数值模式
					// For the type 2 header, up to 20 cells are read, and all must be text. Each
					// is stored as row_i in resultRowParam.
					type = 2;
					isContent = true;

					Iterator<Cell> it0 = row.cellIterator();
					int count_head = 0;
					while(it0.hasNext()) {
						++count_head;
						if(count_head>20)
							break;
						Cell cell0 = it0.next();
						headerList.add(cell0.getStringCellValue());
					}

					if(resultRowParam == null)
						resultRowParam = new Param();
					else if(!resultRowParam.isEmpty())
						resultRowParam.clear();
					int headNumber = headerList.size();
					for(int i=0;i<headNumber;++i){
						String key = "row_"+i;
						resultRowParam.setString(key, headerList.get(i));
					}
				}else if(firstCell != null && firstCell.getCellType()==Cell.CELL_TYPE_STRING && secondCell.getCellType()==Cell.CELL_TYPE_NUMERIC){
					// The type 3 header keeps its first cell as text and reads up to 20 more as
					// numbers, 21 cells at most. The numeric entries pass through string form,
					// where 1.0 becomes "1.0", and are parsed back to doubles stored as col_i, not
					// row_i.
					type = 3;
					isContent = true;

					Iterator<Cell> it0 = row.cellIterator();
					boolean isFirst = true;
					int count_head = 0;
					while(it0.hasNext()) {
						++count_head;
						if(count_head>21)
							break;
						Cell cell0 = it0.next();
						if(isFirst){
							headerList.add(cell0.getStringCellValue());
						}else{
							headerList.add(cell0.getNumericCellValue()+"");
						}
						isFirst = false;
					}

					if(resultRowParam == null)
						resultRowParam = new Param();
					else if(!resultRowParam.isEmpty())
						resultRowParam.clear();
					int headNumber = headerList.size();
					for(int i=0;i<headNumber;++i){
						if(i==0){
							resultRowParam.setString("col_"+i, headerList.get(i));
						}else{
							resultRowParam.setDouble("col_"+i, Parser.parseDouble(headerList.get(i), 0.0));
						}
					}
				}
				// Only header rows and rows before any header reach this point. Such a row returns
				// null when resultRowParam is empty; otherwise resultRowParam is added to the
				// list.
				if(resultRowParam.isEmpty())
					return null;
				productsList.add(resultRowParam);
			}

			return productsList;

		} catch (IOException e) {
			Log.logErr(e);
			return null;
		}
	}

	/**
	 * Reads one Param per data row of the first sheet. template maps each result key to a header
	 * text. The header is row 0, and each key takes the cell in the column whose header equals its
	 * text exactly. Headers that are not found and missing cells are skipped, and rows with no
	 * values are dropped. Returns null for a null template; IO errors and POI exceptions reach the
	 * caller.
	 */
	public static FaiList<Param> anaylzeHdRedPacketExcel(String fileName, byte[] in, Param template) throws IOException {
		InputStream input = new ByteArrayInputStream(in);
		if(template==null){
			return null;
		}
		boolean is2007 = false;
		if("xlsx".equals(FileEx.getSuffix(fileName)))
			is2007 = true;
		Workbook wb = null;
		if (is2007){
			wb = new XSSFWorkbook(input);//2007
		}else {
			wb = new HSSFWorkbook(input);//2003
		}
		FaiList<String> headerList = new FaiList<>();
		//获取头部信息
		Sheet sheet = wb.getSheetAt(0);
		Row headRow = sheet.getRow(0);
		Iterator<Cell> iterator = headRow.cellIterator();
		while (iterator.hasNext()){
			Cell headCell = iterator.next();
			headerList.add(headCell.getStringCellValue());
		}
		FaiList<Param> results = new FaiList<>();
		Set<String> keys = template.keySet();
		int rowNum = sheet.getLastRowNum();
		// Walks rows 1 to getLastRowNum inclusive. Gaps come back as null and are skipped.
		for(int i=1;i<=rowNum;++i){
			Row infoRow = sheet.getRow(i);
			if(infoRow == null){
				continue;
			}
			Param param = new Param();
			for(String key:keys){
				String keyVal = template.getString(key);
				int index = headerList.indexOf(keyVal);
				if(index<0){
					continue;
				}
				Cell infoCell = infoRow.getCell(index);
				if(infoCell == null){
					continue;
				}
				switch(infoCell.getCellType()) {
					//数值类型都是time
					case(Cell.CELL_TYPE_NUMERIC):{
						// Numbers are turned into text and parsed as float, giving 0.0 when
						// parsing fails.
						infoCell.setCellType(Cell.CELL_TYPE_STRING);
						param.setFloat(key,Parser.parseFloat(infoCell.getStringCellValue(), 0.0f));
					}break;
					case(Cell.CELL_TYPE_STRING):
					case(Cell.CELL_TYPE_FORMULA):
					case(Cell.CELL_TYPE_BOOLEAN):
						try {
							infoCell.setCellType(Cell.CELL_TYPE_STRING);
							String source = infoCell.getStringCellValue()
									.replace("/", "-")
									.replace("\\","-")
									.replace(".","-")
									.replace("年","-")
									.replace("月","-")
									.replace("日","-");
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							Date d = sdf.parse(source);
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							param.setString(key, sdf2.format(d));
						} catch (ParseException e) {
							param.setString(key, infoCell.getStringCellValue());
						}
						break;
					default:
						break;
				}
			}
			if(!param.isEmpty()){
				results.add(param);
			}
		}
		return results;
	}

	/**
	 * Reads codes from the first sheet, whose header is row 1. Each template key takes the cell
	 * under the header equal to its text, and every value goes through the same date normalization
	 * as the other importers and is trimmed. Values under the header 兑奖码 are deduplicated: a
	 * repeat sets isRepeat and is left out of its row. A row is returned only when its code key
	 * ends up non-empty.
	 */
	public static FaiList<Param> anaylzeCavCodeExcel(String fileName, byte[] in, Param template,Ref<Boolean> isRepeat) throws IOException {
		InputStream input = new ByteArrayInputStream(in);
		if(template==null){
			return null;
		}
		boolean is2007 = false;
		if("xlsx".equals(FileEx.getSuffix(fileName)))
			is2007 = true;
		Workbook wb = null;
		if (is2007){
			wb = new XSSFWorkbook(input);//2007
		}else {
			wb = new HSSFWorkbook(input);//2003
		}
		FaiList<String> headerList = new FaiList<>();
		//获取头部信息
		Sheet sheet = wb.getSheetAt(0);
		// The header is row 1, and row 0 above it is not read.
		Row headRow = sheet.getRow(1);
		Iterator<Cell> iterator = headRow.cellIterator();
		while (iterator.hasNext()){
			Cell headCell = iterator.next();
			headerList.add(headCell.getStringCellValue());
		}
		isRepeat.value = false;
		LinkedList<Param> results = new LinkedList<>();
		FaiList<String> seenCodes = new FaiList<>();
		Set<String> keys = template.keySet();
		// The first two rows the iterator returns are skipped as the sheet's top rows. The
		// iterator yields only rows that exist, so this lines up with rows 0 and 1 when both are
		// present.
		Iterator<Row> rowIt = sheet.iterator();
		int rowNum = 0;
		while(rowIt.hasNext()){
			Row infoRow = rowIt.next();
			if(rowNum == 0){
				++rowNum;
				continue;
			}
			if(rowNum == 1){
				++rowNum;
				continue;
			}
			if(infoRow == null){
				continue;
			}
			Param param = new Param();
			for(String key:keys){
				String keyVal = template.getString(key);
				int index = headerList.indexOf(keyVal);
				if(index<0){
					continue;
				}
				Cell infoCell = infoRow.getCell(index);
				if(infoCell == null){
					continue;
				}
				String value = "";
				switch(infoCell.getCellType()) {
					// Numeric and text-like cells are switched to the string type so the read
					// below gets text. Blank and other types set the key to an empty string and
					// skip the rest.
					case(Cell.CELL_TYPE_NUMERIC):{
						infoCell.setCellType(Cell.CELL_TYPE_STRING);
					}break;
					case(Cell.CELL_TYPE_STRING):
					case(Cell.CELL_TYPE_FORMULA):
					case(Cell.CELL_TYPE_BOOLEAN):
						infoCell.setCellType(Cell.CELL_TYPE_STRING);
						break;
					default:
						param.setString(key,"");
						continue;
				}
				try {
					String source = infoCell.getStringCellValue()
							.replace("/", "-")
							.replace("\\","-")
							.replace(".","-")
							.replace("年","-")
							.replace("月","-")
							.replace("日","-");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					Date d = sdf.parse(source);
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					value = sdf2.format(d);
				} catch (ParseException e) {
					value = infoCell.getStringCellValue();
				}
				// Duplicates are compared before trimming. A repeated value sets isRepeat and is
				// left out of this row's Param.
				if("兑奖码".equals(keyVal)){
					if(seenCodes.contains(value)){
						isRepeat.value = true;
						continue;
					}else{
						seenCodes.add(value);
					}
				}
				if(!value.trim().isEmpty()){
					param.setString(key,value.trim());
				}
			}
			// A row is kept only when its code key holds a non-empty value.
			if(!param.isEmpty()){
				String code = param.getString("code","");
				if(!code.isEmpty()){
					results.add(param);
				}
			}
			++rowNum;
		}
		// The linked list is copied into a FaiList for the caller.
		return new FaiList<>(results);
	}


	/**
	 * Follows the same reading rules as anaylzeCavCodeExcel. Here values under the header 秘钥 are
	 * deduplicated, and rows are kept only when cusKey is non-empty.
	 */
	public static FaiList<Param> anaylzeAccessKeyExcel(String fileName, byte[] in, Param template,Ref<Boolean> isRepeat) throws IOException {
		InputStream input = new ByteArrayInputStream(in);
		if(template==null){
			return null;
		}
		boolean is2007 = false;
		if("xlsx".equals(FileEx.getSuffix(fileName)))
			is2007 = true;
		Workbook wb = null;
		if (is2007){
			wb = new XSSFWorkbook(input);//2007
		}else {
			wb = new HSSFWorkbook(input);//2003
		}
		FaiList<String> headerList = new FaiList<>();
		//获取头部信息
		Sheet sheet = wb.getSheetAt(0);
		Row headRow = sheet.getRow(1);
		Iterator<Cell> iterator = headRow.cellIterator();
		while (iterator.hasNext()){
			Cell headCell = iterator.next();
			headerList.add(headCell.getStringCellValue());
		}
		isRepeat.value = false;
		LinkedList<Param> results = new LinkedList<>();
		FaiList<String> seenKeys = new FaiList<>();
		Set<String> keys = template.keySet();
		Iterator<Row> rowIt = sheet.iterator();
		int rowNum = 0;
		while(rowIt.hasNext()){
			Row infoRow = rowIt.next();
			if(rowNum == 0){
				++rowNum;
				continue;
			}
			if(rowNum == 1){
				++rowNum;
				continue;
			}
			if(infoRow == null){
				continue;
			}
			Param param = new Param();
			for(String key:keys){
				String keyVal = template.getString(key);
				int index = headerList.indexOf(keyVal);
				if(index<0){
					continue;
				}
				Cell infoCell = infoRow.getCell(index);
				if(infoCell == null){
					continue;
				}
				String value = "";
				switch(infoCell.getCellType()) {
					case(Cell.CELL_TYPE_NUMERIC):{
						infoCell.setCellType(Cell.CELL_TYPE_STRING);
					}break;
					case(Cell.CELL_TYPE_STRING):
					case(Cell.CELL_TYPE_FORMULA):
					case(Cell.CELL_TYPE_BOOLEAN):
						infoCell.setCellType(Cell.CELL_TYPE_STRING);
						break;
					default:
						param.setString(key,"");
						continue;
				}
				try {
					String source = infoCell.getStringCellValue()
							.replace("/", "-")
							.replace("\\","-")
							.replace(".","-")
							.replace("年","-")
							.replace("月","-")
							.replace("日","-");
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					Date d = sdf.parse(source);
					SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					value = sdf2.format(d);
				} catch (ParseException e) {
					value = infoCell.getStringCellValue();
				}
				if("秘钥".equals(keyVal)){
					if(seenKeys.contains(value)){
						isRepeat.value = true;
						continue;
					}else{
						seenKeys.add(value);
					}
				}
				if(!value.trim().isEmpty()){
					param.setString(key,value.trim());
				}
			}
			if(!param.isEmpty()){
				String code = param.getString("cusKey","");
				if(!code.isEmpty()){
					results.add(param);
				}
			}
			++rowNum;
		}
		return new FaiList<>(results);
	}

	/**
	 * Builds the same .xlsx sheets as excelConverter with is2007 set, minus notes, and returns the
	 * workbook instead of writing it, leaving the write to the caller. On an exception the error
	 * is logged and the partly filled workbook is still returned.
	 */
	public static Workbook excelToZip(FaiList<Param> optionList) {
		Workbook wb = new XSSFWorkbook();
		try {
			for(Param option : optionList) {
				if(null == option || null == option.getList(Option.COL_LIST) || null == option.getList(Option.ROW_LIST))
					continue;

				FaiList<Param> colList = option.getList(Option.COL_LIST);
				FaiList<Param> rowList = option.getList(Option.ROW_LIST);
				Map<String,CellStyle> styles = createStyles(wb);

				String sheetName = Str.replaceFileInvalidChar(option.getString(Option.SHEET_NAME));
				// 替换掉Excel工作表名（Sheet名）中的非法字符、长度大于31的超出部分
				sheetName = WorkbookUtil.createSafeSheetName(sheetName);
				Sheet sheet = wb.createSheet(sheetName);

				Row headerRow = sheet.createRow(0);
				headerRow.setHeightInPoints(12.75f);//Excel默认行高
				CellStyle calendarStyle = createCalendarStyle(wb);

				// Header and data rows are handled exactly as in excelConverter: row 0 takes
				// header text and widths, and later rows take cells typed by Var.parseType.
				int i = 0;
				for(Param rowContent : rowList) {
					Row tmpRow = sheet.createRow(i);

					for(int index = 0; index < colList.size(); ++index) {
						if(0 == i) {
							Cell headerCell = tmpRow.createCell(index);
							if("msg".equals(colList.get(index).getString(Col.KEY))){
								headerCell.setCellValue("给卖家留言");
							}else{
								headerCell.setCellValue(rowContent.getString(colList.get(index).getString(Col.KEY)));
							}
							headerCell.setCellStyle(styles.get("header"));
							Integer tmpWidth = colList.get(index).getInt(Col.WIDTH);
							int width = tmpWidth == null ? 0 : tmpWidth;
							if(width > 0)
								sheet.setColumnWidth(index, 256 * width);
							else
								sheet.setColumnWidth(index, 256 * 10);
						} else {
							Object cellObj = rowContent.getObject(colList.get(index).getString(Col.KEY));

							switch(Var.parseType(cellObj)) {
								case(Var.Type.INT):
									tmpRow.createCell(index).setCellValue((Integer)cellObj);
									break;
								case(Var.Type.LONG):
									tmpRow.createCell(index).setCellValue((Long)cellObj);
									break;
								case(Var.Type.FLOAT):
									tmpRow.createCell(index).setCellValue((Float)cellObj);
									break;
								case(Var.Type.DOUBLE):
									tmpRow.createCell(index).setCellValue((Double)cellObj);
									break;
								case(Var.Type.BOOLEAN):
									tmpRow.createCell(index).setCellValue((Boolean)cellObj);
									break;
								case(Var.Type.STRING):
									tmpRow.createCell(index).setCellValue(cellObj.toString());
									break;
								case(Var.Type.CALENDAR):
									Cell tmpCell = tmpRow.createCell(index);
									tmpCell.setCellValue((Calendar)cellObj);
									tmpCell.setCellStyle(calendarStyle);
									break;
								case(Var.Type.BYTE):
									tmpRow.createCell(index).setCellValue((Byte)cellObj);
									break;

								case(Var.Type.SHORT):
									tmpRow.createCell(index).setCellValue((Short)cellObj);
									break;
								case(Var.Type.NULL):
									tmpRow.createCell(index).setCellValue("null");
									break;
								default:
									tmpRow.createCell(index).setCellValue("");
							}
						}
					}

					++i;
				}
			}
		} catch(final Exception e) {
			Log.logErr(e);
		}
		return wb;
	}
}
