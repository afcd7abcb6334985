/*
 * Checks that a captcha generator set to 120 by 40 with fixed words draws an image of exactly that
 * size, and that writing it to a stream gives a JPEG file that decodes back at the same size.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaptchaImageCreaterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertSize(BufferedImage img)
	{
		assertEquals(120, img.getWidth());
		assertEquals(40, img.getHeight());
	}

	@Test
	public void captchaImagesOfSizeSetAndJpeg() throws Exception
	{
		CaptchaImageCreater creater = new CaptchaImageCreater();
		creater.setWidth(120);
		creater.setHeight(40);
		creater.setWords("a3k9");
		assertSize(creater.genCaptchaImage());

		File file = tmp.newFile("captcha.jpg");
		FileOutputStream fos = new FileOutputStream(file);
		creater.writeCaptchaImage(fos);
		// The stream is closed before the file is read, so every written byte is on disk when the
		// header and the size are checked.
		fos.close();
		byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
		assertEquals((byte) 0xFF, bytes[0]); // JPEG的SOI标记
		assertEquals((byte) 0xD8, bytes[1]);
		assertSize(ImageIO.read(file));
	}
}
