/*
 * Builds a two-slide .pptx in memory with Apache POI and converts it to one HTML page with
 * PptxConverter. A PptxPicturesManager subclass captures each picture the converter saves. The
 * test checks the picture names, the size and pixels of the images, and the image links and
 * navigation markers in the page. It also checks that convert to a file writes the same bytes as
 * getFormatBytes, and the error message for an input that is not a pptx.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.xslf.usermodel.SlideLayout;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PptxConverterTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	// 记下保存的图片, 返回图片地址
	private static class Pictures extends PptxConverter.PptxPicturesManager
	{
		List<String> m_names = new ArrayList<String>();
		List<BufferedImage> m_images = new ArrayList<BufferedImage>();

		@Override
		public String savePicture(byte[] content, String fileName)
		{
			try {
				m_images.add(ImageIO.read(new ByteArrayInputStream(content)));
			} catch (Exception exp) {
				// Content that ImageIO cannot read makes savePicture throw, which fails the
				// conversion.
				throw new RuntimeException(exp);
			}
			m_names.add(fileName);
			return "img/" + fileName;
		}
	}

	// 两页: 第一页有标题和文本框, 第二页有一张红色图片和一个不带文字的矩形
	private static byte[] pptx() throws Exception
	{
		XMLSlideShow ppt = new XMLSlideShow();
		// The TITLE_ONLY layout provides placeholder 0, which receives the title text.
		XSLFSlide first = ppt.createSlide(ppt.getSlideMasters()[0].getLayout(SlideLayout.TITLE_ONLY));
		first.getPlaceholder(0).setText("标题一");
		XSLFTextBox box = first.createTextBox();
		box.setAnchor(new Rectangle(50, 150, 300, 50));
		box.setText("正文");

		BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				red.setRGB(x, y, Color.RED.getRGB());
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		XSLFSlide second = ppt.createSlide();
		// The red picture is anchored at 0,0 with size 200x200. A text-less auto shape is placed
		// beside it.
		second.createPicture(ppt.addPicture(png.toByteArray(), XSLFPictureData.PICTURE_TYPE_PNG)).setAnchor(new Rectangle(0, 0, 200, 200));
		second.createAutoShape().setAnchor(new Rectangle(300, 300, 50, 50));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ppt.write(out);
		return out.toByteArray();
	}

	@Test
	public void pptxToOneHtmlPage() throws Exception
	{
		byte[] pptx = pptx();
		Pictures pictures = new Pictures();
		byte[] html = PptxConverter.getFormatBytes(new ByteArrayInputStream(pptx), pictures, "UTF-8", "html");
		String page = new String(html, StandardCharsets.UTF_8);

		// One picture is saved per slide, named by slide number. The first is 720 by 540. Point
		// 100,100 of the second lies inside the 200x200 red picture, so it must be red.
		assertEquals(List.of("1.png", "2.png"), pictures.m_names);
		assertEquals(720, pictures.m_images.get(0).getWidth());
		assertEquals(540, pictures.m_images.get(0).getHeight());
		assertEquals(Color.RED.getRGB(), pictures.m_images.get(1).getRGB(100, 100));
		assertTrue(page, page.contains("标题一"));
		assertTrue(page, page.contains("幻灯片1"));
		assertTrue(page, page.contains("src=\"img/1.png\""));
		assertTrue(page, page.contains("src=\"img/2.png\""));
		assertTrue(page, page.contains("href=\"#link1\""));
		assertTrue(page, page.contains("#outline"));

		// convert: 从.pptx文件写到输出文件
		File in = m_tmp.newFile("a.pptx");
		try (FileOutputStream os = new FileOutputStream(in)) {
			os.write(pptx);
		}
		File outFile = new File(m_tmp.getRoot(), "a.html");
		PptxConverter.convert(in.getPath(), outFile.getPath(), new Pictures(), "UTF-8", "html");
		assertEquals(page, new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8));

		// An empty file with a .ppt name makes convert throw with the message "not pptx file".
		File notPptx = m_tmp.newFile("a.ppt");
		try {
			PptxConverter.convert(notPptx.getPath(), outFile.getPath(), new Pictures(), "UTF-8", "html");
			fail();
		} catch (Exception exp) {
			assertEquals("not pptx file", exp.getMessage());
		}
	}
}
