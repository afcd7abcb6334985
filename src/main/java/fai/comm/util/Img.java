/*
 * Scales an encoded image to a fixed size and re-encodes it in its own format. The bytes are read
 * through ImageIO using the first reader that recognises them, and that reader's format name is
 * kept. The decoded image is drawn into a new width by height canvas with bilinear interpolation.
 * It is then written with ImageIO under the same format name.
 */
package fai.comm.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

//
// 图片处理
//
public class Img {
	private Img() {
		throw new AssertionError();
	}

	//! resize - 把src(整个图片文件, 从position到limit, 如gif/png)缩放到width*height, 结果为同一格式的图片文件, 放入dstRef
	//  mode: 缩放方式, 1为拉伸到width*height(目前只有1); 成功返回0, 失败返回-1
	public static int resize(ByteBuffer src, Ref<ByteBuffer> dstRef, int width, int height, int mode) {
		// mode is only logged; the image is stretched to width by height whatever its value.
		if (src == null || dstRef == null || width <= 0 || height <= 0) {
			Log.logErr("img resize arg err;width=%d;height=%d;mode=%d", width, height, mode);
			return -1;
		}
		try {
			// 读图, 并记下原格式
			ImageInputStream iis = ImageIO.createImageInputStream(new ByteBufferInputStream(src));
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			if (!it.hasNext()) {
				Log.logErr("img resize err, unknown format;width=%d;height=%d", width, height);
				iis.close();
				return -1;
			}
			ImageReader reader = it.next();
			String format = reader.getFormatName();
			BufferedImage srcImg;
			try {
				// read(0) decodes only the first image, so an animated GIF keeps just its first
				// frame.
				reader.setInput(iis, true);
				srcImg = reader.read(0);
			} finally {
				reader.dispose();
				iis.close();
			}

			// 缩放, 原图有透明的保留透明(jpeg/bmp的写出不收透明)
			BufferedImage dstImg = new BufferedImage(width, height, srcImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dstImg.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(srcImg, 0, 0, width, height, null);
			g.dispose();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(dstImg, format, out)) {
				Log.logErr("img resize err, no writer;format=%s", format);
				return -1;
			}
			// dstRef is set only on success.
			dstRef.value = ByteBuffer.wrap(out.toByteArray());
			return 0;
		} catch (Exception exp) {
			Log.logErr(exp, "img resize err;width=%d;height=%d", width, height);
			return -1;
		}
	}
}
