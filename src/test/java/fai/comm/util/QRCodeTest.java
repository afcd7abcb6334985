/*
 * Checks the QRCode encoders by decoding their output with ZXing. Each image must have the
 * expected size and decode back to TEXT. logo() supplies a red PNG for the encoders that take a
 * logo. The second test uses a size that is an exact multiple of the code's matrix width.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

public class QRCodeTest
{
	private static final String TEXT = "https://127.0.0.1/qr?id=42";

	private static String decode(BufferedImage img) throws Exception
	{
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// TRY_HARDER makes ZXing search more thoroughly, which matters because the logo covers
		// part of the code.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img)));
		return new MultiFormatReader().decode(bitmap, hints).getText();
	}

	private static void check(BufferedImage img, int width, int height) throws Exception
	{
		assertEquals(width, img.getWidth());
		assertEquals(height, img.getHeight());
		assertEquals(TEXT, decode(img));
	}

	private static Ref<ByteBuffer> logo() throws Exception
	{
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		// The encoders take the logo as a Ref to a ByteBuffer of encoded PNG bytes.
		return new Ref<ByteBuffer>(ByteBuffer.wrap(out.toByteArray()));
	}

	@Test
	public void encodeMethodsGiveImageOfSizeThatDecodesToText() throws Exception
	{
		Ref<ByteBuffer> logo = logo();
		check(QRCode.encodeToBufferedImage(TEXT, 200, 200), 200, 200);
		check(QRCode.encodeToBufferedImage(TEXT, 200, 200, logo), 200, 200);
		// The Mobi variant returns 240x240 for a 200x200 request, 40 pixels more on each side.
		check(QRCode.encodeToBufferedImageForMobi(TEXT, 200, 200, logo), 240, 240);
		check(QRCode.encodeToBufferedImageForMobiDownload(TEXT, 300, 300, logo), 300, 300);
		// 0xff000000 is opaque black in ARGB.
		check(QRCode.encodeToBufferedImageForSite(TEXT, 200, 200, 0xff000000, 0, 0, logo), 200, 200);
		check(QRCode.encodeToBufferedImageForWXApp(TEXT, 200, 200, logo), 200, 200);

		// 透明背景的海报二维码: png保留透明
		BufferedImage flyer = QRCode.encodeToBufferedImageForFlyer(TEXT, 200, 200, 0xff000000, 1, logo);
		check(flyer, 200, 200);
		boolean transparent = false;
		for (int x = 0; x < 200 && !transparent; x++) {
			for (int y = 0; y < 200 && !transparent; y++) {
				// Shifting right by 24 keeps the alpha byte of the ARGB pixel, so 0 marks a fully
				// transparent pixel. The scan stops at the first one found.
				transparent = (flyer.getRGB(x, y) >>> 24) == 0;
			}
		}
		assertTrue(transparent);
	}

	@Test
	public void sizeThatIsMultipleOfModuleCount() throws Exception
	{
		int modules = Encoder.encode(TEXT, ErrorCorrectionLevel.H).getMatrix().getWidth();
		// The size is four times the matrix width from ZXing's encoder at level H. The WXApp call
		// passes null for the logo.
		int size = modules * 4;
		check(QRCode.encodeToBufferedImage(TEXT, size, size), size, size);
		check(QRCode.encodeToBufferedImageForWXApp(TEXT, size, size, null), size, size);
	}
}
