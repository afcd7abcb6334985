/*
 * Turns a .pptx file into one HTML page: each slide is drawn into a PNG image, handed to a
 * PptxPicturesManager that returns the image's URI, and shown in a page area next to a clickable
 * outline of slide titles. The constructor builds the DOM skeleton and its stylesheet, process
 * fills the outline and page slide by slide, and transform serialises the document, so process
 * must run before transform on the same instance. The static convert and getFormatBytes wrap these
 * steps for a file path or an input stream.
 */
package fai.comm.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hwpf.converter.HtmlDocumentFacade;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextParagraph;
import org.apache.poi.xslf.usermodel.XSLFTextRun;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PptxConverter {
	/** 编码方式 **/
	public static final String ENCODING_UTF8 = "UTF-8";
	/** 映射格式 */
	public static final String FORMAT_HTML = "html";
	/** HTML文档对象 */
	private HtmlDocumentFacade htmlDocumentFacade;
	/** 主窗口 */
	private Element window;
	/** 标题 **/
	private Element outline;
	/** 页面 */
	private Element page;
	/** 列表 */
	private Element ul;
	/** 编码方式 */
	private String encoding = ENCODING_UTF8;
	/** 映射格式 */
	private String format = FORMAT_HTML;
	/** 图片管理器 */
	private PptxPicturesManager picturesManager = null;

	/** 图片管理器 */
	public static abstract class PptxPicturesManager {

		/**
		 * Receives the PNG bytes of one slide and its file name, e.g. "3.png", and returns the URI
		 * the img element uses; returning null or an empty string leaves that slide's image out.
		 */
		public abstract String savePicture(byte[] content, String fileName);

	}

	public PptxConverter(PptxPicturesManager picturesManager, String encoding, String format) throws ParserConfigurationException {
		// The arguments replace the ENCODING_UTF8 and FORMAT_HTML defaults; picturesManager must
		// be non-null because process calls it for every slide.
		this.picturesManager = picturesManager;
		this.encoding = encoding;
		this.format = format;
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document document = builder.newDocument();
		this.htmlDocumentFacade = new HtmlDocumentFacade(document);
		// Builds body > div#window holding div#outline, with the ul of slide titles, and div#page,
		// with the slide images; the ids match the rules in setCommonStyle.
		this.window = this.htmlDocumentFacade.createBlock();
		this.window.setAttribute("id", "window");

		this.outline = this.htmlDocumentFacade.createBlock();
		this.outline.setAttribute("id", "outline");

		this.page = this.htmlDocumentFacade.createBlock();
		this.page.setAttribute("id", "page");

		this.ul = this.htmlDocumentFacade.createUnorderedList();
		this.outline.appendChild(this.ul);
		this.window.appendChild(this.outline);
		this.window.appendChild(this.page);
		this.htmlDocumentFacade.getBody().appendChild(this.window);

		// Runs after the skeleton exists; it only fills the first style element of the facade's
		// document.
		setCommonStyle(htmlDocumentFacade.getDocument());
	}

	/**
	 * 转化标准格式
	 * @param filePath 模板
	 * @param outputPath 输出路径
	 * @param picturesManager 图片管理器
	 * @param encoding 编码方式
	 * @param format 格式
	 * @throws Exception
	 */
	public static void convert(final String filePath, final String outputPath, final PptxPicturesManager picturesManager, final String encoding, final String format) throws Exception {
		PptxConverter converter = new PptxConverter(picturesManager, encoding, format);

		File pptFile = new File(filePath);
		// An unreadable file, or one whose extension isn't exactly lowercase pptx, is rejected
		// before any stream is opened.
		if (!isPPtx(pptFile)) {
			throw new Exception("not pptx file");
		}

		FileInputStream istream = new FileInputStream(pptFile);
		FileOutputStream fos;
		// If the output file can't be opened, the already opened input is closed before
		// rethrowing.
		try {
			fos = new FileOutputStream(outputPath);
		} catch (IOException e) {
			istream.close();
			throw e;
		}
		// process then transform, in that order; both streams are closed whether or not either
		// step throws.
		try {
			converter.process(istream);
			converter.transform(fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (istream != null) {
				istream.close();
			}
		}
	}
	
	/**
	 * 转化标准格式
	 * @param pptxIs 模板输入流
	 * @param picturesManager 图片管理器
	 * @param encoding 编码方式
	 * @param format 格式
	 * @return 转化后的内容
	 * @throws Exception
	 */
	public static byte[] getFormatBytes(final InputStream pptxIs, final PptxPicturesManager picturesManager, final String encoding, final String format) throws Exception {
			// Takes ownership of pptxIs: it is closed here in every case, so the caller must not
			// reuse it.
			try {
				PptxConverter converter = new PptxConverter(picturesManager, encoding, format);
				converter.process(pptxIs);
				
				// The whole HTML is buffered in memory before it is returned.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				converter.transform(baos);
	
				return baos.toByteArray();
			} finally {
				if (pptxIs != null) {
					pptxIs.close();
				}
			}
	}

	private void process(InputStream istream) throws Exception {
		XMLSlideShow pptx = new XMLSlideShow(istream);

		Dimension pgsize = pptx.getPageSize();
		XSLFSlide[] slide = pptx.getSlides();

		// 遍历幻灯片
		for (int i = 0; i < slide.length; i++) {
			// 添加幻灯片标题
			addSlideTitle(slide[i], i);
			XSLFShape[] shapes = slide[i].getShapes();
			List<XSLFTextRun> truns=new ArrayList<XSLFTextRun>();
			//遍历形状
			for (XSLFShape shape : shapes) {
				// Only runs of the first paragraph of each text shape are collected; text in later
				// paragraphs keeps its own font.
				if (shape instanceof XSLFTextShape && !((XSLFTextShape) shape).getTextParagraphs().isEmpty()) {
					XSLFTextShape textShape = (XSLFTextShape) shape;
					truns.addAll(textShape.getTextParagraphs().get(0).getTextRuns());
				}
			}
			
			
			// 设置字体
			for(int k=0;k<truns.size();k++) {
				// Fonts are changed on the in-memory slide before draw, so the rendering uses this
				// font for that text; nothing is written back to the input.
				truns.get(k).setFontFamily("宋体");
			}
			// 获得每张幻灯片的图片
			BufferedImage img = new BufferedImage(pgsize.width, pgsize.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = img.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// 渲染
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			// 平滑化
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			graphics.setColor(Color.white);
			// Clears the whole image area before the slide is drawn on it.
			graphics.clearRect(0, 0, pgsize.width, pgsize.height);
			// 绘制
			slide[i].draw(graphics);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			// Image names are 1-based while title numbers and anchors use the 0-based index, e.g.
			// the third slide gives "3.png", number 2 and anchor link2.
			String imgName = i + 1 + ".png";
			String imgUri = this.picturesManager.savePicture(out.toByteArray(), imgName);
			// Skipping addSlide when the URI is empty leaves the slide's outline entry, added
			// earlier, with a #link target that does not exist.
			if (!isEmpty(imgUri)) {
				// 添加幻灯片内容
				addSlide(imgUri, i);
			}
		}
	}

	/**
	 * 添加幻灯片标题
	 * @param slide 幻灯片
	 * @param slideNumber 幻灯片序号
	 */
	private void addSlideTitle(XSLFSlide slide, final int slideNumber) {
		String slideTitle = slide.getTitle();
		// Without a title the text falls back to the prefix plus the 0-based index, e.g. "幻灯片0"
		// for the first slide.
		String title = isEmpty(slideTitle) ? "幻灯片" + slideNumber : slideTitle;
		Element list = this.htmlDocumentFacade.createListItem();
		// The href "#linkN" matches the bookmark addSlide creates with the same index.
		Element a = this.htmlDocumentFacade.createHyperlink("#link" + slideNumber);

		Element num = this.htmlDocumentFacade.createBlock();
		num.setAttribute("class", "num");
		num.setTextContent(Integer.toString(slideNumber));
		a.appendChild(num);

		Element icon = this.htmlDocumentFacade.createBlock();
		icon.setAttribute("class", "icon");

		// Empty block that the ".icon div" rule in setCommonStyle draws as a small grey box.
		Element block = this.htmlDocumentFacade.createBlock();
		icon.appendChild(block);
		a.appendChild(icon);

		Element text = this.htmlDocumentFacade.createBlock();
		text.setAttribute("class", "text");
		text.setTextContent(title);
		a.appendChild(text);

		list.appendChild(a);
		this.ul.appendChild(list);
	}

	/**
	 * 添加幻灯片内容(图片及锚点)
	 * @param imagePath
	 * @param index
	 */
	private void addSlide(final String imagePath, final int index) {

		Element slideBlock = this.htmlDocumentFacade.createBlock();
		slideBlock.setAttribute("class", "slide");
		// Bookmark named after the slide index, so the outline link for that slide scrolls here.
		Element link = this.htmlDocumentFacade.createBookmark("link" + index);

		Element img = this.htmlDocumentFacade.createImage(imagePath);
		slideBlock.appendChild(link);
		slideBlock.appendChild(img);

		// 合成页面
		this.page.appendChild(slideBlock);
	}

	/**
	 *	转换并写入输出流 
	 * @param os 输出流
	 * @throws IOException
	 * @throws TransformerException
	 */
	private void transform(OutputStream os) throws IOException, TransformerException {
		DOMSource domSource = new DOMSource(this.htmlDocumentFacade.getDocument());
		StreamResult streamResult = new StreamResult(os);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer serializer = tf.newTransformer();
		// A new Transformer is made per call; the encoding and output method come from the
		// constructor arguments, e.g. "html" gives HTML serialisation.
		serializer.setOutputProperty(OutputKeys.ENCODING, this.encoding);
		serializer.setOutputProperty(OutputKeys.INDENT, "yes");
		serializer.setOutputProperty(OutputKeys.METHOD, this.format);
		serializer.setOutputProperty(OutputKeys.STANDALONE, "yes");
		serializer.transform(domSource, streamResult);
	}

	private static boolean isPPtx(File file) {
		if (!file.canRead()) {
			return false;
		}
		// Compares the text after the last dot, case-sensitively, e.g. "a.PPTX" is rejected; with
		// no dot lastIndexOf gives -1 and the whole path is compared.
		int sep = file.getPath().lastIndexOf(".");
		if ("pptx".equals(file.getPath().substring(sep + 1, file.getPath().length()))) {
			return true;
		} else {
			return false;
		}
	}

	/** 设置样式 */
	private void setCommonStyle(final Document document) {
		// Uses the first style element in the document; if there is none the page gets no styling.
		Element styleSheet = (Element) document.getElementsByTagName("style").item(0);
		if (styleSheet == null) {
			return;
		}
        String sep="\n";
		StringBuffer sb = new StringBuffer();
		sb.append("body{height:100%;overflow-y: hidden;margin:0; background:#bdc2cd}");
		sb.append(sep);
		sb.append("a:link {color:#666666; text-decoration:none;}");// 未点击
		sb.append("a:visited {color:#666666; text-decoration:none;}"); // 点击后
		sb.append("a:hover {color:#333333; text-decoration:none;}");// 鼠标停留
		sb.append("#window{min-width: 800px;height:100%;}");
		sb.append(sep);
		// The outline takes 20% of the width floated left and the page 77% beside it; body hides
		// vertical overflow, so each column scrolls on its own.
		sb.append("#outline{float:left;height:100%;width:20%;font-size:12px;overflow-y:auto;overflow-x:hidden;background:#fff; margin-right:3%; -moz-box-shadow: 4px 4px 12px #2b2b2b;-webkit-box-shadow: 4px 4px 12px #2b2b2b;box-shadow: 4px 4px 12px #2b2b2b;}");
		sb.append(sep);
		sb.append("#outline ul{padding:0;margin:10px 0;}");
		sb.append(sep);
		sb.append("#outline li:hover {background:#dddddd;}");
		sb.append(sep);
		sb.append("#outline ul li{list-style:none;line-height:25px;clear:both;}");
		sb.append(sep);
		sb.append("#outline ul li a{display:block;cursor:pointer;padding-left:18px;overflow:hidden;}");
		sb.append(sep);
		sb.append("#outline ul li a .num{float:left;width:10px;text-align:right;padding-right:4px;}");
		sb.append(sep);
		sb.append("#outline ul li a .icon{float:left;width:10px;height:8px;margin-top:5px;border:1px solid #C8C8C8;padding:2px;border-radius:2px;background:white;}");
		sb.append(sep);
		sb.append("#outline ul li a .icon div{width:10px;height:8px;background:#D1D1D1;overflow:hidden;}");
		sb.append(sep);
		sb.append("#outline ul li a .text{float:left;margin-left:5px;width:70%;white-space:nowrap;text-overflow:ellipsis;overflow:hidden;}");
		sb.append(sep);
		sb.append("#page{float:left;overflow-y:auto;overflow-x:hidden;height:100%;width:77%;margin-right:-20%;background:#bdc2cd; text-align:center;}");
		sb.append(sep);
		// Every div inside #page, including each slide block, is sized to the full page area.
		sb.append("#page div{width:100%;height:100%;}");
		sb.append(sep);
		sb.append("#page img{border:1px solid #FFFFFF;box-shadow:0 0 30px rgba(0, 0, 0, .5);}");
		sb.append(sep);
		styleSheet.setTextContent(sb.toString());
	}

	/**
	 * 验证字符串为空
	 * @param text
	 * @return
	 */
	private boolean isEmpty(final String text) {
		return text == null || text.isEmpty();
	}
}
