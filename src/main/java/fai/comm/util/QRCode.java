/*
 * Turns a text string into a QR code picture with ZXing and returns it as a BufferedImage, in
 * several visual variants. Every encodeToBufferedImage* method first calls generateBitMatrix,
 * which encodes at error-correction level H with no quiet zone and crops the matrix to its dark
 * modules. It then paints one pixel per matrix cell. The variants differ in colours, in an
 * optional centred logo read from a byte buffer, and in an optional grey-bordered white margin.
 * Unless the first method's matrix already has the requested size, the picture is then written as
 * GIF or PNG bytes, handed to Img.resize, and decoded from the buffer returned through a Ref; any
 * exception is logged and rethrown unchanged.
 */
package fai.comm.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class QRCode {

	/**
	 * Passed to ZXing as the CHARACTER_SET hint, so non-ASCII content is encoded as UTF-8 bytes.
	 */
	private static final String CHARSET_UTF8 = "utf8";
	/**
	 * Opaque ARGB values: the alpha byte is ff, so setRGB on a TYPE_INT_ARGB image gives fully
	 * opaque black and white.
	 */
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;
	
	/**
	 * Plain black-on-white code with no logo; apart from the patch below, pixels copy the cropped
	 * matrix one to one.
	 */
	public static BufferedImage encodeToBufferedImage(String content, int width, int height) throws Exception {
		try {
			BitMatrix matrix = generateBitMatrix(content, width, height);
			int matrixWidth = matrix.getWidth();
			int matrixHeight = matrix.getHeight();
			BufferedImage image = new BufferedImage(matrixWidth, matrixHeight, BufferedImage.TYPE_INT_ARGB);
	
			for (int x = 0; x < matrixWidth; x++) {
				for (int y = 0; y < matrixHeight; y++) {
					// Forces a small black patch at the bottom centre whatever the matrix holds
					// there: for a 100x100 matrix, x runs 45..55 and y runs 95..99.
					if (x > (matrixWidth / 2 - 6) && x < (matrixWidth / 2 + 6)
							&& y > (matrixHeight - 6)) {
						image.setRGB(x, y, BLACK);
					} else {
						image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
					}
				}
			}
			
			// Skips the encode, resize and decode round trip only when the cropped matrix already
			// has exactly the requested size.
			if ((matrixWidth == width) && (matrixHeight == height)) {
				return image;
			}
			
			ByteBufferOutputStream out = new ByteBufferOutputStream();
			ImageIO.write(image, "gif", out);
			ByteBuffer desBuf = out.getBuffer();
			// Writing leaves the buffer position at the end; rewinding makes the following read
			// start from the first byte.
			desBuf.rewind();
			
			Ref<ByteBuffer> desBufRef = new Ref<ByteBuffer>();
			// The scaled bytes come back through desBufRef rather than as a return value, so
			// desBuf is replaced and rewound again before decoding.
			Img.resize(desBuf, desBufRef, width, height, 1);
			desBuf = desBufRef.value;
			desBuf.rewind();
			ByteBufferInputStream in = new ByteBufferInputStream(desBuf);
			
			return ImageIO.read(in);
		} catch (Exception exp) {
			// Logs and rethrows the same exception object, so callers still see the original type
			// and stack trace.
			Log.logErr(exp, "encode error;");
			throw exp;
		}
	}
	/**
	 * Same black-on-white code, with an optional logo pasted at the centre and the result always
	 * passed through the resize step.
	 */
	public static BufferedImage encodeToBufferedImage(String content, int width, int height, Ref<ByteBuffer> fileImg) throws Exception {
		try {
			BitMatrix matrix = generateBitMatrix(content, width, height);
			int mHeight = matrix.getHeight();
			int mWidth = matrix.getWidth();
			
			BufferedImage image = new BufferedImage(mHeight, mWidth, BufferedImage.TYPE_INT_ARGB);
			
			for (int x = 0; x < mWidth; x++) {
				for (int y = 0; y < mHeight; y++) {
					image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
				}
			}
			
			// With no logo reference the code stays untouched; a non-null Ref must hold readable
			// image bytes in value.
			if (fileImg != null) {
				BufferedImage  logoImg = ImageIO.read(new ByteBufferInputStream(fileImg.value));
				
				Graphics2D g = image.createGraphics();
				int x,y,w,h;
				// The logo size comes from the requested size, not the cropped matrix: width 200
				// gives a 50-pixel logo, placed at x = (180 - 50) / 2 = 65 on a 180-pixel image.
				w=width/4;
				h=height/4;
				x=(image.getWidth()-w)/2;
				y=(image.getHeight()-h)/2;
				g.drawImage(logoImg,x,y,w,h,null);
			}
			
			ByteBufferOutputStream out = new ByteBufferOutputStream();
			ImageIO.write(image, "gif", out);
			ByteBuffer desBuf = out.getBuffer();
			desBuf.rewind();
			
			Ref<ByteBuffer> desBufRef = new Ref<ByteBuffer>();
			Img.resize(desBuf, desBufRef, width, height, 1);
			desBuf = desBufRef.value;
			desBuf.rewind();
			ByteBufferInputStream in = new ByteBufferInputStream(desBuf);
			
			return ImageIO.read(in);
		} catch (Exception exp) {
			Log.logErr(exp, "encode error");
			throw exp;
		}
	}
	
	// 针对手机规格提供不同方法
	public static BufferedImage encodeToBufferedImageForMobi(String content, int width, int height, Ref<ByteBuffer> fileImg) throws Exception {
		// Builds the code on a white canvas 1.2 times the matrix size with a one-pixel grey
		// border, optionally frames a logo, and always resizes to 240x240, ignoring width and
		// height for the final size.
		try {
			BitMatrix matrix = generateBitMatrix(content, width, height);
			int mHeight = matrix.getHeight();
			int mWidth = matrix.getWidth();
			
			// A 200-module-wide matrix gives a 240-pixel canvas, leaving a 20-pixel margin on each
			// side once the code is centred.
			int imageHeight = (int)Math.round(mHeight*1.2);	// 规格1.2倍
			int imageWidth = (int)Math.round(mWidth*1.2);
			
			BufferedImage imageZone = new BufferedImage(imageHeight, imageWidth, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gZone = imageZone.createGraphics();
			gZone.setColor(new Color(255, 255, 255));
			gZone.fillRect(0, 0, imageWidth, imageHeight);
			
			gZone.setColor(new Color(212,212,212));
			// drawRect covers width + 1 pixels, so subtracting one keeps the border inside the
			// canvas.
			gZone.drawRect(0, 0, imageWidth-1, imageHeight-1);
			
			BufferedImage image = new BufferedImage(mHeight, mWidth, BufferedImage.TYPE_INT_ARGB);
			
			for (int x = 0; x < mWidth; x++) {
				for (int y = 0; y < mHeight; y++) {
					image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
				}
			}
			
			if (fileImg != null) {
				BufferedImage  logoImg = ImageIO.read(new ByteBufferInputStream(fileImg.value));
				
				Graphics2D g = image.createGraphics();
				int x,y;
				int w,h;
				int logowidth, logoheight, logoX, logoY;
				// 底框
				logowidth=width/4;
				logoheight=height/4;
				// First layer: a white rounded backing, a quarter of the requested size, centred
				// on the code and outlined in grey.
				x = logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				
				g.setColor(new Color(255, 255, 255));
				g.fillRoundRect(x, y, w, h, 6, 6);
				g.setColor(new Color(212,212,212));
				
				RoundRectangle2D rectRound = new RoundRectangle2D.Double(x, y, w, h, 6, 6);
				g.draw(rectRound);
				
				// logo 外框
				g.setColor(new Color(228, 228, 228));
				// Second layer: a smaller lighter frame at a fifth of the requested size, centred
				// inside the backing.
				logowidth=width/5;
				logoheight=height/5;
				
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				g.drawRoundRect(x, y, w, h, 6, 6);
				// logo 外框 内区域
				rectRound = new RoundRectangle2D.Double(x+1, y+1, w-1, h-1, 3, 3);
				
				// The clip is set only after both outlines are drawn, so they stay visible while
				// the logo is confined to the rounded area one pixel inside the frame.
				g.setClip(rectRound);
				g.drawImage(logoImg,logoX+1,logoY+1,logowidth-1,logoheight-1,null);
			}
			
			// The code's top-left corner is offset by half the spare canvas, e.g. (240 - 200) / 2
			// = 20.
			int x = (imageZone.getWidth()-image.getWidth())/2;
			int y = (imageZone.getHeight()-image.getHeight())/2;
			int w = image.getWidth();
			int h = image.getHeight();
			gZone.drawImage(image, x, y, w, h, null);
			
			ByteBufferOutputStream out = new ByteBufferOutputStream();
			ImageIO.write(imageZone, "gif", out);
			ByteBuffer desBuf = out.getBuffer();
			desBuf.rewind();
			
			Ref<ByteBuffer> desBufRef = new Ref<ByteBuffer>();
			// Fixed output size for this variant, unlike the others, which resize to the caller's
			// width and height.
			Img.resize(desBuf, desBufRef, 240, 240, 1);
			desBuf = desBufRef.value;
			desBuf.rewind();
			ByteBufferInputStream in = new ByteBufferInputStream(desBuf);
			
			return ImageIO.read(in);
		} catch (Exception exp) {
			Log.logErr(exp, "encode error");
			throw exp;
		}
	}
	/**
	 * Same framed-canvas layout as encodeToBufferedImageForMobi, but the final resize uses the
	 * caller's width and height.
	 */
	public static BufferedImage encodeToBufferedImageForMobiDownload(String content, int width, int height, Ref<ByteBuffer> fileImg) throws Exception {
		try {
			BitMatrix matrix = generateBitMatrix(content, width, height);
			int mHeight = matrix.getHeight();
			int mWidth = matrix.getWidth();
			
			int imageHeight = (int)Math.round(mHeight*1.2);	// 规格1.2倍
			int imageWidth = (int)Math.round(mWidth*1.2);
			
			BufferedImage imageZone = new BufferedImage(imageHeight, imageWidth, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gZone = imageZone.createGraphics();
			gZone.setColor(new Color(255, 255, 255));
			gZone.fillRect(0, 0, imageWidth, imageHeight);
			
			gZone.setColor(new Color(212,212,212));
			gZone.drawRect(0, 0, imageWidth-1, imageHeight-1);
			
			BufferedImage image = new BufferedImage(mHeight, mWidth, BufferedImage.TYPE_INT_ARGB);
			
			for (int x = 0; x < mWidth; x++) {
				for (int y = 0; y < mHeight; y++) {
					image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
				}
			}
			
			if (fileImg != null) {
				BufferedImage  logoImg = ImageIO.read(new ByteBufferInputStream(fileImg.value));
				
				Graphics2D g = image.createGraphics();
				int x,y;
				int w,h;
				int logowidth, logoheight, logoX, logoY;
				// logo 底框
				logowidth=width/4;
				logoheight=height/4;
				x = logoX = (image.getWidth()-logowidth)/2;
				y = logoY = (image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				
				g.setColor(new Color(255, 255, 255));
				g.fillRoundRect(x, y, w, h, 6, 6);
				g.setColor(new Color(212,212,212));
				
				RoundRectangle2D rectRound = new RoundRectangle2D.Double(x, y, w, h, 6, 6);
				g.draw(rectRound);
				
				// logo 外框
				g.setColor(new Color(228, 228, 228));
				logowidth=width/5;
				logoheight=height/5;
				
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				g.drawRoundRect(x, y, w, h, 6, 6);
				// logo 外框 内区域
				rectRound = new RoundRectangle2D.Double(x+1, y+1, w-1, h-1, 3, 3);
				
				g.setClip(rectRound);
				g.drawImage(logoImg,logoX+1,logoY+1,logowidth-1,logoheight-1,null);
			}
			
			int x = (imageZone.getWidth()-image.getWidth())/2;
			int y = (imageZone.getHeight()-image.getHeight())/2;
			int w = image.getWidth();
			int h = image.getHeight();
			gZone.drawImage(image, x, y, w, h, null);
			
			ByteBufferOutputStream out = new ByteBufferOutputStream();
			ImageIO.write(imageZone, "gif", out);
			ByteBuffer desBuf = out.getBuffer();
			desBuf.rewind();
			
			Ref<ByteBuffer> desBufRef = new Ref<ByteBuffer>();
			Img.resize(desBuf, desBufRef, width, height, 1);
			desBuf = desBufRef.value;
			desBuf.rewind();
			ByteBufferInputStream in = new ByteBufferInputStream(desBuf);
			
			return ImageIO.read(in);
		} catch (Exception exp) {
			Log.logErr(exp, "encode error");
			throw exp;
		}
	}
	
	// 海报二维码
	public static BufferedImage encodeToBufferedImageForFlyer(String content, int width, int height ,int forecolor, int bgcalorType, Ref<ByteBuffer> fileImg) throws Exception {
		// Coloured code: dark modules take forecolor as a full ARGB int, so its alpha byte
		// matters, and light modules are either transparent or white.
		try {
			BitMatrix matrix = generateBitMatrix(content, width, height);
			
			int mHeight = matrix.getHeight();
			int mWidth = matrix.getWidth();
			
			BufferedImage image = new BufferedImage(mHeight, mWidth, BufferedImage.TYPE_INT_ARGB);
			
			// 透明
			int bgcolor = 0x0;
			
			// When bgcalorType is 1, bgcolor starts at 0, so the extracted alpha is 0 and light
			// modules become fully transparent; any other value gives opaque white.
			if (bgcalorType==1) {
				// 对于ARGB模式而言，透明度设置为 0~255
				int a = (bgcolor>>24)&0xFF;
				a = a&0xFF;
				// 将 bgcolor 中的透明度修改
				bgcolor &= 0xFFFFFF;
				bgcolor |= a<<24;
			} else {
				// 白色背景
				bgcolor = WHITE;
			}
			
			int rgba = 0;
			for (int x = 0; x < mWidth; x++) {
				for (int y = 0; y < mHeight; y++) {
					rgba = 0x0;
					if (matrix.get(x, y)) {
						rgba = forecolor;
					} else {
						rgba = bgcolor;
					}
					image.setRGB(x, y, rgba);
				}
			}
			
			if (fileImg != null) {
				BufferedImage  logoImg = ImageIO.read(new ByteBufferInputStream(fileImg.value));
				
				Graphics2D g = image.createGraphics();
				int x,y;
				int w,h;
				int logowidth, logoheight, logoX, logoY;
				// logo 底框
				logowidth=width/5+6;
				logoheight=height/5+6;
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				
				g.setColor(new Color(255, 255, 255));
				g.fillRoundRect(x, y, w, h, 6, 6);
				g.setColor(new Color(212,212,212));
				
				RoundRectangle2D rectRound = new RoundRectangle2D.Double(x, y, w, h, 6, 6);
				g.draw(rectRound);
				
				// logo 外框
				g.setColor(new Color(228, 228, 228));
				logowidth=width/5;
				logoheight=height/5;
				
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				g.drawRoundRect(x, y, w, h, 6, 6);
				// logo 外框 内区域
				rectRound = new RoundRectangle2D.Double(x+1, y+1, w-1, h-1, 3, 3);
				
				g.setClip(rectRound);
				g.drawImage(logoImg,logoX+1,logoY+1,logowidth-1,logoheight-1,null);
			}
			
			ByteBufferOutputStream out = new ByteBufferOutputStream();
			// PNG keeps a full per-pixel alpha channel, which the transparent background depends
			// on.
			ImageIO.write(image, "png", out);
			ByteBuffer desBuf = out.getBuffer();
			desBuf.rewind();
			
			Ref<ByteBuffer> desBufRef = new Ref<ByteBuffer>();
			Img.resize(desBuf, desBufRef, width, height, 1);
			desBuf = desBufRef.value;
			desBuf.rewind();
			ByteBufferInputStream in = new ByteBufferInputStream(desBuf);
			
			return ImageIO.read(in);
		} catch (Exception exp) {
			Log.logErr(exp, "encode error");
			throw exp;
		}
	}
	// 生成网站二维码
	public static BufferedImage encodeToBufferedImageForSite(String content, int width, int height ,int forecolor, int bgcalorType, int editType, Ref<ByteBuffer> fileImg) throws Exception {
		// Like encodeToBufferedImageForFlyer, with editType able to invert which colour the dark
		// modules get.
		try {
			BitMatrix matrix = generateBitMatrix(content, width, height);
			
			int mHeight = matrix.getHeight();
			int mWidth = matrix.getWidth();
			
			BufferedImage image = new BufferedImage(mHeight, mWidth, BufferedImage.TYPE_INT_ARGB);
			
			// 透明
			int bgcolor = 0x0;
			
			if (bgcalorType==1) {
				// 对于ARGB模式而言，透明度设置为 0~255
				int a = (bgcolor>>24)&0xFF;
				a = a&0xFF;
				// 将 bgcolor 中的透明度修改
				bgcolor &= 0xFFFFFF;
				bgcolor |= a<<24;
			} else {
				// 白色背景
				bgcolor = WHITE;
			}
			
			int rgba = 0;
			for (int x = 0; x < mWidth; x++) {
				for (int y = 0; y < mHeight; y++) {
					rgba = 0x0;
					// editType 为 1 时前景色与背景色互换
					if (matrix.get(x, y)) {
						// With editType 1 a dark module gets bgcolor and a light one forecolor;
						// for example, forecolor red on white becomes a white code on a red field.
						rgba = editType == 1?bgcolor:forecolor;
					} else {
						rgba = editType == 1?forecolor:bgcolor;
					}
					image.setRGB(x, y, rgba);
				}
			}
			
			if (fileImg != null) {
				BufferedImage  logoImg = ImageIO.read(new ByteBufferInputStream(fileImg.value));
				
				Graphics2D g = image.createGraphics();
				int x,y;
				int w,h;
				int logowidth, logoheight, logoX, logoY;
				// logo 底框
				logowidth=width/5+6;
				logoheight=height/5+6;
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				
				g.setColor(new Color(255, 255, 255));
				g.fillRoundRect(x, y, w, h, 6, 6);
				g.setColor(new Color(212,212,212));
				
				RoundRectangle2D rectRound = new RoundRectangle2D.Double(x, y, w, h, 6, 6);
				g.draw(rectRound);
				
				// logo 外框
				g.setColor(new Color(228, 228, 228));
				logowidth=width/5;
				logoheight=height/5;
				
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				g.drawRoundRect(x, y, w, h, 6, 6);
				// logo 外框 内区域
				rectRound = new RoundRectangle2D.Double(x+1, y+1, w-1, h-1, 3, 3);
				
				g.setClip(rectRound);
				g.drawImage(logoImg,logoX+1,logoY+1,logowidth-1,logoheight-1,null);
			}
			
			ByteBufferOutputStream out = new ByteBufferOutputStream();
			// Written as PNG so a transparent background survives the resize round trip.
			ImageIO.write(image, "png", out);
			ByteBuffer desBuf = out.getBuffer();
			desBuf.rewind();
			
			Ref<ByteBuffer> desBufRef = new Ref<ByteBuffer>();
			Img.resize(desBuf, desBufRef, width, height, 1);
			desBuf = desBufRef.value;
			desBuf.rewind();
			ByteBufferInputStream in = new ByteBufferInputStream(desBuf);
			
			return ImageIO.read(in);
		} catch (Exception exp) {
			Log.logErr(exp, "encode error");
			throw exp;
		}
	}
	
	/**
	 * Black-on-white code using the flyer-style logo layers (backing a fifth of the size plus 6,
	 * frame a fifth), written as GIF before resizing.
	 */
	public static BufferedImage encodeToBufferedImageForWXApp(String content, int width, int height, Ref<ByteBuffer> fileImg) throws Exception {
		try {
			BitMatrix matrix = generateBitMatrix(content, width, height);
			
			int mHeight = matrix.getHeight();
			int mWidth = matrix.getWidth();
			
			BufferedImage image = new BufferedImage(mHeight, mWidth, BufferedImage.TYPE_INT_ARGB);
			
			for (int x = 0; x < mWidth; x++) {
				for (int y = 0; y < mHeight; y++) {
					image.setRGB(x, y, matrix.get(x, y) ? BLACK : WHITE);
				}
			}
			
			if (fileImg != null) {
				BufferedImage  logoImg = ImageIO.read(new ByteBufferInputStream(fileImg.value));
				
				Graphics2D g = image.createGraphics();
				int x,y;
				int w,h;
				int logowidth, logoheight, logoX, logoY;
				// logo 底框
				logowidth=width/5+6;
				logoheight=height/5+6;
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				
				g.setColor(new Color(255, 255, 255));
				g.fillRoundRect(x, y, w, h, 6, 6);
				g.setColor(new Color(212,212,212));
				
				RoundRectangle2D rectRound = new RoundRectangle2D.Double(x, y, w, h, 6, 6);
				g.draw(rectRound);
				
				// logo 外框
				g.setColor(new Color(228, 228, 228));
				logowidth=width/5;
				logoheight=height/5;
				
				x=logoX=(image.getWidth()-logowidth)/2;
				y=logoY=(image.getHeight()-logoheight)/2;
				w = logowidth;
				h = logoheight;
				g.drawRoundRect(x, y, w, h, 6, 6);
				// logo 外框 内区域
				rectRound = new RoundRectangle2D.Double(x+1, y+1, w-1, h-1, 3, 3);
				
				g.setClip(rectRound);
				g.drawImage(logoImg,logoX+1,logoY+1,logowidth-1,logoheight-1,null);
			}
			
			ByteBufferOutputStream out = new ByteBufferOutputStream();
			ImageIO.write(image, "gif", out);
			ByteBuffer desBuf = out.getBuffer();
			desBuf.rewind();
			
			Ref<ByteBuffer> desBufRef = new Ref<ByteBuffer>();
			Img.resize(desBuf, desBufRef, width, height, 1);
			desBuf = desBufRef.value;
			desBuf.rewind();
			ByteBufferInputStream in = new ByteBufferInputStream(desBuf);
			
			return ImageIO.read(in);
		} catch (Exception exp) {
			Log.logErr(exp, "encode error");
			throw exp;
		}
	}
	/**
	 * Only decodes already-encoded image bytes; ImageIO.read returns null when no installed reader
	 * recognises the format.
	 */
	public static BufferedImage genWxAppQrCode(ByteBuffer buf) throws IOException {
		ByteBufferInputStream in = new ByteBufferInputStream(buf);
		return ImageIO.read(in);
	}
	
	
	/**
	 * Shared first step of every encoder; the returned matrix holds only the code's modules and
	 * can be smaller than width and height, which is why most callers resize afterwards.
	 */
	private static BitMatrix generateBitMatrix(String content, int width, int height) throws Exception {
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		// Level H is the highest QR error-correction level, which lets a code stay readable when
		// the centre is covered by a logo.
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hints.put(EncodeHintType.CHARACTER_SET, CHARSET_UTF8);
		// A zero margin asks ZXing not to add a quiet zone; deleteWhite then trims whatever white
		// padding remains from scaling to the requested size.
		hints.put(EncodeHintType.MARGIN, 0);
		
		BitMatrix bm = multiFormatWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		return deleteWhite(bm);
	}
	
	/**
	 * Copies the bounding box of all set bits into a new matrix whose origin is the box's top-left
	 * corner.
	 */
	private static BitMatrix deleteWhite(BitMatrix matrix) {
        // The array holds left, top, width and height of the area containing set bits.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2];
        int resHeight = rec[3];
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                // Shifts each cell by the box origin: with the box at (10, 10), new cell (0, 0)
                // reads old cell (10, 10).
                if (matrix.get(i + rec[0], j + rec[1])) {
                	resMatrix.set(i, j);
                }
            }
        }
        return resMatrix;
	}
	
}
