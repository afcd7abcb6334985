/*
 * Encodes a blank 40×30 image as JPEG and as BMP, resizes each with Img.resize to 20×10, and
 * decodes the result to check the new size; a return of 0 counts as success.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImgTest
{
	@Test
	public void resizeKeepsJpegAndBmp() throws Exception
	{
		for (String format : new String[] { "jpeg", "bmp" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), format, out);
			Ref<ByteBuffer> dst = new Ref<ByteBuffer>();
			assertEquals(format, 0, Img.resize(ByteBuffer.wrap(out.toByteArray()), dst, 20, 10, 1));
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(dst.value.array()));
			assertEquals(20, img.getWidth());
			assertEquals(10, img.getHeight());
		}
	}
}
