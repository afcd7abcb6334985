/*
 * Static helpers for naming, classifying, reading and writing files on the local file system. File
 * types are integer codes from the nested Type table. getFileType assigns a code from the name
 * suffix. parseFileType assigns one by comparing leading bytes with the Feature arrays, then tries
 * MpegDecoder on a copy of the data. The string path helpers turn backslashes into slashes through
 * getName and getDir, and getSuffix and getPrefix build on those. Copy, move, save, append and
 * delete routines log failures through Log and return false or -1 instead of throwing. Several of
 * them also hand the caught exception back through an optional Ref<Exception>.
 */
package fai.comm.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileEx {

	/**
	 * The constructor throws, so no instance can exist even through reflection; every member is
	 * static.
	 */
	private FileEx() {
		throw new AssertionError();
	}

	/**
	 * Integer type codes: UNKNOWN is 0, image formats take 1 to 6, and everything else runs from
	 * 50 upward. getFileType never returns MEDIA or TBI; a "tbi" suffix yields JPEG.
	 */
	public static final class Type {
		public static final int UNKNOWN = 0;

		public static final int BMP = 1;
		public static final int JPEG = 2;
		public static final int GIF = 3;
		public static final int PNG = 4;
		public static final int ICO = 5;
		public static final int TBI = 6;

		public static final int FLASH = 50;
		public static final int MEDIA = 51;
		public static final int WMV = 52;
		public static final int AVI = 53;
		public static final int WMA = 54;
		public static final int MP3 = 55;
		public static final int MID = 56;
		public static final int MPG = 57;
		public static final int MP4 = 58;
		public static final int _3GP = 59;
		public static final int FLV = 60;
		public static final int PDF = 61;
		public static final int EXCEL = 62;
		public static final int EXCELX = 63;
		public static final int WORD = 64;
		public static final int WORDX = 65;
		public static final int PPT = 66;
		public static final int PPTX = 67;
		public static final int TXT = 68;
		public static final int INI = 69;
		public static final int CONF = 70;
		public static final int JAVA = 71;
		public static final int PHP = 72;
		public static final int HTML = 73;
		public static final int APK = 74;
		public static final int EXE = 75;
		public static final int TTF = 76;
		public static final int JS = 77;
		public static final int RM = 78;
		public static final int ZIP = 79;
		public static final int RAR = 80;
		public static final int SVG = 81;
		public static final int PSD = 82;
		public static final int AI = 83;
		public static final int EPS = 84;
		public static final int WAV = 85;
		public static final int TS = 86;
		public static final int M3U8 = 87;
		public static final int MOV = 88;
		public static final int M4A = 89;
	}

	/**
	 * Signature arrays that parseFileType compares at the start of the data. The exception is
	 * MP3_TAIL, which it compares 128 bytes before the end of the array. getHeadMaxLen takes the
	 * longest of these arrays as the minimum input length.
	 */
	private static final class Feature {
		private static final byte[] JPG_HEAD = new byte[] { (byte) 0xFF, (byte) 0xD8 };
		private static final byte[] BMP_HEAD = new byte[] { (byte) 0x42, (byte) 0x4D };
		private static final byte[] GIF_HEAD1 = new byte[] { (byte) 0x47, (byte) 0x49, (byte) 0x46, (byte) 0x38,
				(byte) 0x39, (byte) 0x61 };
		private static final byte[] GIF_HEAD2 = new byte[] { (byte) 0x47, (byte) 0x49, (byte) 0x46, (byte) 0x38,
				(byte) 0x37, (byte) 0x61 };
		private static final byte[] PNG_HEAD = new byte[] { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
				(byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };
		private static final byte[] ICO_HEAD = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00 };

		private static final byte[] MP3_HEAD = new byte[] { (byte) 0x49, (byte) 0x44, (byte) 0x33 };
		private static final byte[] MP3_TAIL = new byte[] { (byte) 0x54, (byte) 0x41, (byte) 0x47 };

		private static final byte[] FLV_HEAD = new byte[] { (byte) 0x46, (byte) 0x4C, (byte) 0x56 };

	}

	/**
	 * TBI counts as an image here, even though getFileType never produces it from a suffix.
	 */
	public static boolean isImgType(int type) {
		if (type == Type.BMP || type == Type.GIF || type == Type.JPEG || type == Type.PNG || type == Type.ICO
				|| type == Type.TBI) {
			return true;
		}
		return false;
	}

	public static boolean isExeType(int type) {
		if (type == Type.EXE || type == Type.APK) {
			return true;
		}
		return false;
	}

	/**
	 * Gives a suffix only for the six image codes; TBI gives "jpg" here, while toFileFormat gives
	 * "tbi", and any other code gives "".
	 */
	public static String getImgSuffixByType(int type){
		switch (type) {
		case Type.BMP: {
			return "bmp";
		}
		case Type.GIF: {
			return "gif";
		}
		case Type.JPEG: {
			return "jpg";
		}
		case Type.PNG: {
			return "png";
		}
		case Type.ICO: {
			return "ico";
		}
		case Type.TBI: {
			return "jpg";
		}
		}
		return "";
	}
	
	/**
	 * FLASH, FLV, WAV, RM, TS and M3U8 are not in this set, so callers treat them as non-media.
	 */
	public static boolean isMediaType(int type) {
		if (type == Type.MEDIA
				|| type == Type.WMV
				|| type == Type.AVI
				|| type == Type.WMA
				|| type == Type.MP3
				|| type == Type.MID
				|| type == Type.MPG
				|| type == Type.MP4
				|| type == Type._3GP
				|| type == Type.M4A
				|| type == Type.MOV) {
			return true;
		}
		return false;
	}

	/**
	 * HTML and JS are not counted as text types here.
	 */
	public static boolean isTxtType(int type) {
		if (type == Type.TXT || type == Type.INI || type == Type.CONF || type == Type.JAVA || type == Type.PHP) {
			return true;
		}
		return false;
	}

	public static boolean isMsOfficeType(int type) {
		if (type == Type.WORD || type == Type.EXCEL || type == Type.PPT || type == Type.WORDX || type == Type.EXCELX
				|| type == Type.PPTX) {
			return true;
		}
		return false;
	}

	public static int getFileType(String file) {
		String suffix = FileEx.getSuffix(file);
		if (suffix.equalsIgnoreCase("wmv")) {
			return Type.WMV;
		}
		if (suffix.equalsIgnoreCase("avi")) {
			return Type.AVI;
		}
		if (suffix.equalsIgnoreCase("wma")) {
			return Type.WMA;
		}
		if (suffix.equalsIgnoreCase("mp3")) {
			return Type.MP3;
		}
		if (suffix.equalsIgnoreCase("mid")) {
			return Type.MID;
		}
		if (suffix.equalsIgnoreCase("mpg")) {
			return Type.MPG;
		}
		if (suffix.equalsIgnoreCase("mpeg")) {
			return Type.MPG;
		}
		if (suffix.equalsIgnoreCase("mp4")) {
			return Type.MP4;
		}
		if (suffix.equalsIgnoreCase("3gp")) {
			return Type._3GP;
		}
		if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg")) {
			return Type.JPEG;
		}
		if (suffix.equalsIgnoreCase("png")) {
			return Type.PNG;
		}
		if (suffix.equalsIgnoreCase("gif")) {
			return Type.GIF;
		}
		if (suffix.equalsIgnoreCase("tbi")) {
			return Type.JPEG;
		}
		if (suffix.equalsIgnoreCase("bmp")) {
			return Type.BMP;
		}
		if (suffix.equalsIgnoreCase("swf")) {
			return Type.FLASH;
		}
		if (suffix.equalsIgnoreCase("flv")) {
			return Type.FLV;
		}
		if (suffix.equalsIgnoreCase("ico")) {
			return Type.ICO;
		}
		if (suffix.equalsIgnoreCase("pdf")) {
			return Type.PDF;
		}
		if (suffix.equalsIgnoreCase("xls")) {
			return Type.EXCEL;
		}
		if (suffix.equalsIgnoreCase("xlsx")) {
			return Type.EXCELX;
		}
		if (suffix.equalsIgnoreCase("doc")) {
			return Type.WORD;
		}
		if (suffix.equalsIgnoreCase("docx")) {
			return Type.WORDX;
		}
		if (suffix.equalsIgnoreCase("ppt")) {
			return Type.PPT;
		}
		if (suffix.equalsIgnoreCase("pptx")) {
			return Type.PPTX;
		}
		if (suffix.equalsIgnoreCase("txt")) {
			return Type.TXT;
		}

		if (suffix.equalsIgnoreCase("ini")) {
			return Type.INI;
		}
		if (suffix.equalsIgnoreCase("conf")) {
			return Type.CONF;
		}
		if (suffix.equalsIgnoreCase("java")) {
			return Type.JAVA;
		}
		if (suffix.equalsIgnoreCase("php")) {
			return Type.PHP;
		}
		if (suffix.equalsIgnoreCase("html")) {
			return Type.HTML;
		}
		if (suffix.equalsIgnoreCase("apk")) {
			return Type.APK;
		}
		if (suffix.equalsIgnoreCase("exe")) {
			return Type.EXE;
		}
		if (suffix.equalsIgnoreCase("rm")) {
			return Type.RM;
		}
		if (suffix.equalsIgnoreCase("zip")) {
			return Type.ZIP;
		}
		if (suffix.equalsIgnoreCase("rar")) {
			return Type.RAR;
		}
		if (suffix.equalsIgnoreCase("svg")) {
			return Type.SVG;
		}
		if (suffix.equalsIgnoreCase("psd")) {
			return Type.PSD;
		}
		if (suffix.equalsIgnoreCase("ai")) {
			return Type.AI;
		}
		if (suffix.equalsIgnoreCase("eps")) {
			return Type.EPS;
		}
		if (suffix.equalsIgnoreCase("wav")) {
			return Type.WAV;
		}
		if (suffix.equalsIgnoreCase("ts")) {
			return Type.TS;
		}
		if (suffix.equalsIgnoreCase("m3u8")) {
			return Type.M3U8;
		}
		if (suffix.equalsIgnoreCase("mov")) {
			return Type.MOV;
		}
		if (suffix.equalsIgnoreCase("m4a")) {
			return Type.M4A;
		}
		return Type.UNKNOWN;
	}

	/**
	 * Maps a type code to an HTTP Content-Type string. Codes without a case, such as PPT, PPTX,
	 * TXT, HTML, ZIP and UNKNOWN, give "". WORD and WORDX share one value, as do EXCEL and EXCELX.
	 */
	public static String toHttpContentType(int imgType) {
		switch (imgType) {
		case Type.BMP: {
			return "image/bmp";
		}
		case Type.GIF: {
			return "image/gif";
		}
		case Type.JPEG: {
			return "image/jpeg";
		}
		case Type.PNG: {
			return "image/png";
		}
		case Type.TBI: {
			return "image/jpeg";
		}
		case Type.ICO: {
			return "image/x-icon";
		}
		case Type.MID:
			return "audio/mid";
		case Type.WMA:
			return "audio/x-ms-wma";
		case Type.MP3:
			return "audio/mp3";
		case Type.M4A:
			return "audio/mp4a-latm";
		case Type.MOV:
			return "video/quicktime";
		case Type.AVI:
			return "video/avi";
		case Type.MPG:
			return "video/mpeg";
		case Type.WMV:
			return "video/x-ms-wmv";
		case Type.FLASH:
			return "application/x-shockwave-flash";
		case Type.FLV:
			return "video/x-flv";
		case Type.MEDIA:
			return "application/x-mplayer2";
		case Type.MP4:
			return "video/mpeg4";
		case Type._3GP:
			return "video/3gpp";
		case Type.PDF:
			return "application/pdf";
		case Type.WORD:
			return "application/msword";
		case Type.WORDX:
			return "application/msword";
		case Type.EXCEL:
			return "application/-excel";
		case Type.EXCELX:
			return "application/-excel";
		case Type.SVG:
			return "image/svg+xml";
		case Type.PSD:
			return "image/vnd.adobe.photoshop";
		case Type.AI:
			return "application/illustrator";
		case Type.EPS:
			return "application/postscript";
		}

		return "";
	}

	/**
	 * Suffix for a type code, mostly the reverse of getFileType: MPG gives "mpg" and FLASH gives
	 * "swf". MEDIA, INI, CONF, JAVA, PHP, HTML, TTF, JS, RM, ZIP, RAR, WAV, M3U8 and UNKNOWN fall
	 * through to "".
	 */
	public static String toFileFormat(int imgType) {
		switch (imgType) {
		case Type.BMP: {
			return "bmp";
		}
		case Type.GIF: {
			return "gif";
		}
		case Type.JPEG: {
			return "jpg";
		}
		case Type.PNG: {
			return "png";
		}
		case Type.TBI: {
			return "tbi";
		}
		case Type.ICO: {
			return "ico";
		}
		case Type.MID:
			return "mid";
		case Type.WMA:
			return "wma";
		case Type.MP3:
			return "mp3";
		case Type.M4A:
			return "m4a";
		case Type.MOV:
			return "mov";
		case Type.AVI:
			return "avi";
		case Type.MPG:
			return "mpg";
		case Type.WMV:
			return "wmv";
		case Type.FLASH:
			return "swf";
		case Type.FLV:
			return "flv";
		case Type.MP4:
			return "mp4";
		case Type._3GP:
			return "3gp";
		case Type.PDF:
			return "pdf";
		case Type.WORD:
			return "doc";
		case Type.WORDX:
			return "docx";
		case Type.EXCEL:
			return "xls";
		case Type.EXCELX:
			return "xlsx";
		case Type.PPT:
			return "ppt";
		case Type.PPTX:
			return "pptx";

		case Type.APK:
			return "apk";
		case Type.EXE:
			return "exe";

		case Type.SVG:
			return "svg";
		case Type.PSD:
			return "psd";
		case Type.AI:
			return "ai";
		case Type.EPS:
			return "eps";
		case Type.TXT:
			return "txt";
		case Type.TS:
			return "ts";
		}

		return "";
	}

	/**
	 * Name without its last extension, taken after getName normalises separators. Example:
	 * "dir\\a.b.txt" gives "a.b". When the dot is missing or is the first character, as in
	 * "readme" or ".bashrc", the result is "".
	 */
	public static String getPrefix(String filePath) {
		if (filePath == null) {
			return "";
		}
		String name = FileEx.getName(filePath);
		int pos = name.lastIndexOf('.');
		if (pos <= 0) {
			return "";
		}
		return name.substring(0, pos);
	}

	/**
	 * Same rule as the String overload, except the name comes from File.getName, which splits only
	 * on the platform separator and does not turn backslashes into slashes.
	 */
	public static String getPrefix(File file) {
		if (file == null) {
			return "";
		}
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		if (pos <= 0) {
			return "";
		}
		return name.substring(0, pos);
	}

	/**
	 * Text after the last dot of File.getName. ".bashrc" gives "bashrc" (getPrefix gives "" for
	 * it), "a." gives "", and a name with no dot gives "".
	 */
	public static String getSuffix(File file) {
		if (file == null) {
			return "";
		}
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		if (pos < 0 || pos >= name.length()) {
			return "";
		}
		return name.substring(pos + 1);
	}

	/**
	 * Same as the File overload, but the name comes from getName, so both slash styles count as
	 * separators.
	 */
	public static String getSuffix(String filePath) {
		if (filePath == null) {
			return "";
		}
		String name = FileEx.getName(filePath);
		int pos = name.lastIndexOf('.');
		if (pos < 0 || pos >= name.length()) {
			return "";
		}
		return name.substring(pos + 1);
	}

	public static int parseFileType(ByteBuffer imgBuf) {
		// The sample is capped at getHeadMaxLen bytes from the buffer's position. When fewer bytes
		// remain, the overload below returns UNKNOWN.
		int len = Math.min(getHeadMaxLen(), imgBuf.remaining());
		// posRef starts at the buffer position; the offset passed on afterwards is whatever
		// getBufferArray leaves in it, together with the array it returns.
		Ref<Integer> posRef = new Ref<>();
		posRef.value = imgBuf.position();
		byte[] array = FaiBuffer.getBufferArray(imgBuf, len, posRef);
		return parseFileType(array, posRef.value, len);
	}
	
	public static int parseFileType(byte[] bytes, int pos, int len) {
		// Input shorter than the longest signature (8 bytes, from PNG_HEAD) is rejected outright.
		// For longer input, the checks run in a fixed order and the first match decides the
		// result.
		if (bytes == null || len == 0 || len < getHeadMaxLen()) {
			return Type.UNKNOWN;
		}
		// The head signatures are matched at offset pos, so the order of these checks decides ties
		// between signatures that share leading bytes.
		if (Misc.compareBytes(bytes, pos, Feature.JPG_HEAD, 0, Feature.JPG_HEAD.length)) {
			return Type.JPEG;
		}
		if (Misc.compareBytes(bytes, pos, Feature.BMP_HEAD, 0, Feature.BMP_HEAD.length)) {
			return Type.BMP;
		}
		if (Misc.compareBytes(bytes, pos, Feature.GIF_HEAD1, 0, Feature.GIF_HEAD1.length)) {
			return Type.GIF;
		}
		if (Misc.compareBytes(bytes, pos, Feature.GIF_HEAD2, 0, Feature.GIF_HEAD2.length)) {
			return Type.GIF;
		}
		if (Misc.compareBytes(bytes, pos, Feature.PNG_HEAD, 0, Feature.PNG_HEAD.length)) {
			return Type.PNG;
		}
		if (Misc.compareBytes(bytes, pos, Feature.ICO_HEAD, 0, Feature.ICO_HEAD.length)) {
			return Type.ICO;
		}
		if (Misc.compareBytes(bytes, pos, Feature.FLV_HEAD, 0, Feature.FLV_HEAD.length)) {
			return Type.FLV;
		}
		//音频格式
		if (Misc.compareBytes(bytes, pos, Feature.MP3_HEAD, 0, Feature.MP3_HEAD.length)) {
			return Type.MP3;
		}
		//校验后缀的MP3标志
		if (Misc.compareBytes(bytes, bytes.length - 128, Feature.MP3_TAIL, 0, Feature.MP3_TAIL.length)) {
			return Type.MP3;
		}
		//特殊格式MP3，开头和结尾均没有标记，只能用codec的接口来判断
		MpegDecoder md = new MpegDecoder(bytes.clone());
		// The decoder works on a clone of the whole array starting at index 0, whatever pos and
		// len are, so its reads never touch the caller's bytes. MP3 is returned only when
		// openDecoder reports true.
		if (md.openDecoder()) {
			return Type.MP3;
		}
		return Type.UNKNOWN;
	}

	/**
	 * With the current arrays this yields 8. Adding a longer signature raises the minimum length
	 * that both parseFileType overloads need.
	 */
	private static int getHeadMaxLen() {
		int len = Feature.JPG_HEAD.length;
		len = Math.max(len, Feature.BMP_HEAD.length);
		len = Math.max(len, Feature.GIF_HEAD1.length);
		len = Math.max(len, Feature.GIF_HEAD2.length);
		len = Math.max(len, Feature.PNG_HEAD.length);
		len = Math.max(len, Feature.ICO_HEAD.length);
		len = Math.max(len, Feature.MP3_HEAD.length);
		len = Math.max(len, Feature.MP3_TAIL.length);
		len = Math.max(len, Feature.FLV_HEAD.length);
		return len;
	}

	/**
	 * Rejects null, empty, any of the listed separator or reserved characters including NUL, and
	 * names made only of dots. Because the dot count equals the length for "." and "..", both
	 * fail, while "..a" passes with 2 dots against a length of 3.
	 */
	public static boolean isNameValid(String fileName) {
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		int dot = 0;
		char[] ary = fileName.toCharArray();
		for (char ch : ary) {
			if (ch == '.') {
				++dot;
			} else if (ch == '/' || ch == '\\' || ch == '?' || ch == '|' || ch == 0x0 || ch == '<' || ch == '>'
					|| ch == ':' || ch == '*' || ch == '"') {
				return false;
			}
		}
		if (dot == fileName.length()) {
			return false;
		}
		return true;
	}

	public static boolean isDirValid(String dir) {
		// A null or empty directory counts as valid, unlike isNameValid.
		if (dir == null || dir.isEmpty()) {
			return true;
		}
		char[] ary = dir.toCharArray();
		// Forward slashes are allowed but backslashes are rejected. Two dots are rejected only
		// when followed by '/' or by the end of the string. Example: "a/../b" fails at index 2,
		// and so does "a../", while "a..b" passes.
		for (int i = 0; i < ary.length; ++i) {
			char ch = ary[i];
			if (ch == '.') {
				if ((i + 1 < ary.length) && (ary[i + 1] == '.') && ((i + 2 == ary.length) || (ary[i + 2] == '/'))) {
					return false;
				}
			} else if (ch == '?' || ch == '|' || ch == 0x0 || ch == '\\' || ch == '<' || ch == '>' || ch == ':'
					|| ch == '*' || ch == '"') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Separators are normalised first, so "a\\b/c.txt" gives "c.txt". A path ending in a separator
	 * gives "".
	 */
	public static String getName(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return "";
		}
		String name = filePath.replace('\\', '/');
		int pos = name.lastIndexOf('/');
		if (pos < 0) {
			return name;
		}
		return name.substring(pos + 1);
	}

	/**
	 * Keeps the trailing slash: "a\\b\\c.txt" gives "a/b/". When the only slash is at index 0 or
	 * there is none, as with "/c.txt" or "c.txt", the result is "".
	 */
	public static String getDir(String filePath) {
		if (filePath == null) {
			return "";
		}
		String name = filePath.replace('\\', '/');
		int pos = name.lastIndexOf('/');
		if (pos <= 0) {
			return "";
		}
		return name.substring(0, pos + 1);
	}

	public static boolean exists(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return false;
		}
		File file = new File(filePath);
		return file.exists();
	}

	/** 文件大小(字节) */
	public static long getSize(String filePath) {
		// File.length reports 0 for a missing file, so a missing file and an empty one both give
		// 0.
		if (filePath == null || filePath.isEmpty()) {
			return 0;
		}
		File file = new File(filePath);
		return file.length();
	}

	public static boolean isFile(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return false;
		}
		File file = new File(filePath);
		return file.isFile();
	}

	/**
	 * Returns true when anything already exists at the path, even a regular file, so true does not
	 * guarantee a directory.
	 */
	public static boolean mkdirs(String filePath) {
		try {
			if (filePath == null || filePath.isEmpty()) {
				return false;
			}
			File file = new File(filePath);
			if (file.exists()) {
				return true;
			}
			return file.mkdirs();
		} catch (Exception exp) {
			return false;
		}
	}

	/**
	 * Creates the destination's parent directories first and ignores that result; renameTo then
	 * decides the outcome. A destination with no parent component makes getParent return null,
	 * which mkdirs turns into false without throwing.
	 */
	public static boolean move(String srcFilePath, String dstFilePath) {
		try {
			if (srcFilePath == null || srcFilePath.isEmpty()) {
				return false;
			}
			if (dstFilePath == null || dstFilePath.isEmpty()) {
				return false;
			}

			File srcFile = new File(srcFilePath);
			if (!srcFile.exists()) {
				return false;
			}
			File dstFile = new File(dstFilePath);
			FileEx.mkdirs(dstFile.getParent());
			return srcFile.renameTo(dstFile);
		} catch (Exception exp) {
			Log.logErr(exp, "move fail;src=%s;dst=%s;", srcFilePath, dstFilePath);
			return false;
		}
	}

	/**
	 * 拷贝文件到指定位置
	 * 
	 * @param srcFilePath
	 *            源文件路径（绝对路径）
	 * @param desFilePath
	 *            目标文件路径（绝对路径）
	 * @param coverIfExist
	 *            文件已存在时是否覆盖
	 */
	public static boolean copyFile(String srcFilePath, String desFilePath, boolean coverIfExist) {
		// Delegates with no Ref, so a caught exception is only logged.
		return copyFile(srcFilePath, desFilePath, coverIfExist, null);
	}

	public static boolean copyFile(String srcFilePath, String desFilePath, boolean coverIfExist, Ref<Exception> expRef) {
		// The order is: the source must exist, the destination directory (from getDir) must exist
		// or be creatable, and then identical path strings are refused. Different spellings of the
		// same file still reach the File-based copy. A null path throws inside the try and ends up
		// in expRef.
		try {
			// 检查源文件是否存在
			File srcFile = new File(srcFilePath);
			if (!srcFile.exists()) {
				return false;
			}

			// 拷贝文件所在目录不存在时自动建立目录
			File dir = new File(FileEx.getDir(desFilePath));
			if (!dir.exists() && !dir.mkdirs()) {
				return false;
			}
			if (srcFilePath.equals(desFilePath)) {
				return false;
			}
			File desFile = new File(desFilePath);
			return copyFile(srcFile, desFile, coverIfExist, expRef);
		} catch (Exception exp) {
			if (expRef != null) {
				expRef.value = exp;
			}
			Log.logErr(exp, "copy file err;src=%s;dst=%s", srcFilePath, desFilePath);
			return false;
		}
	}

	public static boolean saveFile(ByteBuffer fileBuf, String filePath, boolean replace) {
		return saveFile(fileBuf, filePath, replace, null);
	}

	/**
	 * With replace false, an existing target is refused before anything is opened. Parent
	 * directories are not created, so a missing one fails when the stream is opened and returns
	 * false. An error while closing is logged and stored in expRef, but the method still returns
	 * true.
	 */
	public static boolean saveFile(ByteBuffer fileBuf, String filePath, boolean replace, Ref<Exception> expRef) {
		FileOutputStream out = null;
		try {
			if (!replace && FileEx.exists(filePath)) {
				Log.logErr("file already existed;file=%s", filePath);
				return false;
			}

			out = new FileOutputStream(filePath);
			Ref<Integer> posRef = new Ref<>();
			posRef.value = fileBuf.position();
			int len = fileBuf.remaining();
			byte[] array = FaiBuffer.getBufferArray(fileBuf, len, posRef);
			// Writes exactly the bytes that were remaining in fileBuf when the call began,
			// starting at the offset getBufferArray reported.
			out.write(array, posRef.value, len);

		} catch (Exception exp) {
			if (expRef != null) {
				expRef.value = exp;
			}
			Log.logErr(exp, "write file err;file=%s", filePath);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (Exception exp) {
				if (expRef != null) {
					expRef.value = exp;
				}
				Log.logErr(exp, "close outputStream err;file=%s", filePath);
			}
		}
		return true;
	}

	public static boolean appendFile(ByteBuffer fileBuf, String filePath, boolean append) {
		return appendFile(fileBuf, filePath, append, null);
	}

	/**
	 * Despite the name, passing append=false opens the stream in overwrite mode and replaces the
	 * file's content. Close errors are handled as in saveFile: logged and recorded, with true
	 * still returned.
	 */
	public static boolean appendFile(ByteBuffer fileBuf, String filePath, boolean append, Ref<Exception> expRef) {
		FileOutputStream out = null;
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			out = new FileOutputStream(filePath, append);
			Ref<Integer> posRef = new Ref<>();
			posRef.value = fileBuf.position();
			int len = fileBuf.remaining();
			byte[] array = FaiBuffer.getBufferArray(fileBuf, len, posRef);
			out.write(array, posRef.value, len);

		} catch (Exception exp) {
			if (expRef != null) {
				expRef.value = exp;
			}
			Log.logErr(exp, "write file err by append;file=%s", filePath);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (Exception exp) {
				if (expRef != null) {
					expRef.value = exp;
				}
				Log.logErr(exp, "close outputStream err;file=%s", filePath);
			}
		}
		return true;
	}

	public static File getFile(String filePath) {
		return new File(filePath);
	}

	private static boolean copyFile(File srcFile, File dstFile, boolean coverIfExist) {
		return copyFile(srcFile, dstFile, coverIfExist, null);
	}

	/**
	 * An existing target with coverIfExist false counts as success and returns true without
	 * copying. File.equals compares abstract paths, so only an identical spelling of the same file
	 * is refused. Opening the output stream truncates the target.
	 */
	private static boolean copyFile(File srcFile, File dstFile, boolean coverIfExist, Ref<Exception> expRef) {
		try {
			if (!coverIfExist && dstFile.exists()) {
				return true;
			}
			if (srcFile.equals(dstFile)) {
				return false;
			}

			// 获得源文件的文件通道
			FileInputStream srcStream = new FileInputStream(srcFile);
			FileOutputStream dstStream;
			try {
				dstStream = new FileOutputStream(dstFile);
			} catch (IOException e) {
				srcStream.close();
				throw e;
			}
			FileChannel srcChannel = srcStream.getChannel();

			// 获得目标文件的文件通道
			FileChannel dstChannel = dstStream.getChannel();
			try {

				int ByteBufferSize = 1024 * 100;// 100KB
				// 建立缓冲区
				ByteBuffer buff = ByteBuffer.allocate(ByteBufferSize);

				// The loop continues while read reports bytes. Setting limit to the position and
				// position to 0 exposes just the bytes read for writing, and clear readies the
				// buffer for the next read.
				while ((srcChannel.read(buff)) > 0) {
					buff.limit(buff.position());
					buff.position(0);
					dstChannel.write(buff);
					buff.clear();
				}

				return true;
			} finally {
				// 关闭通道
				dstChannel.close();
				srcChannel.close();
				srcStream.close();
				dstChannel.close();
				dstStream.close();
				srcStream.close();
			}
		} catch (Exception exp) {
			if (expRef != null) {
				expRef.value = exp;
			}
			Log.logErr(exp, "copy file err;src=%s;dst=%s", srcFile.getAbsolutePath(), dstFile.getAbsolutePath());
			return false;
		}
	}

	/**
	 * Checks that the source exists and is a directory; these failures are logged and return false
	 * before the target is touched.
	 */
	public static boolean copyDir(String srcDirPath, String dstDirPath, boolean coverIfExist) {
		try {
			File srcDir = new File(srcDirPath);
			if (!srcDir.exists()) {
				Log.logErr("src dir not existed;dir=%s;", srcDirPath);
				return false;
			}
			if (!srcDir.isDirectory()) {
				Log.logErr("src dir not dir;dir=%s;", srcDirPath);
				return false;
			}

			File dstDir = new File(dstDirPath);
			return copyDir(srcDir, dstDir, coverIfExist);
		} catch (Exception exp) {
			Log.logErr(exp);
			return false;
		}
	}

	/**
	 * Recursive copy that creates each target directory as it goes and joins child paths with '/'.
	 * It stops at the first failing entry, so entries copied earlier stay in place. With
	 * coverIfExist false, existing target files are left unchanged and count as success.
	 */
	private static boolean copyDir(File srcDir, File dstDir, boolean coverIfExist) {
		try {
			if (!dstDir.exists() && !dstDir.mkdirs()) {
				Log.logErr("dst dir make error;dir=%s;", dstDir.getPath());
				return false;
			}
			if (!dstDir.isDirectory()) {
				Log.logErr("dst dir not dir;dir=%s;", dstDir.getPath());
				return false;
			}

			File[] subSrcFileList = srcDir.listFiles();
			for (File subSrcFile : subSrcFileList) {
				String fileName = subSrcFile.getName();
				File subDstFile = new File(dstDir.getPath() + "/" + fileName);
				if (subSrcFile.isDirectory()) {
					if (!copyDir(subSrcFile, subDstFile, coverIfExist)) {
						return false;
					}
				} else {
					if (!copyFile(subSrcFile, subDstFile, coverIfExist)) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception exp) {
			Log.logErr(exp);
			return false;
		}
	}

	/**
	 * 
	 * 获取取相对路径
	 * 
	 * @param root
	 *            根路径
	 * @param path
	 *            需要获取的路径
	 * @return
	 */
	public static String getRelativePath(String root, String path) {
		// Returns the part of path after root only when root matches at index 0. Example: root
		// "/data/" and path "/data/a/b" give "a/b", while "/x/data/a" gives "". Neither argument
		// may be null.
		int pos = path.indexOf(root);
		if (pos != 0) {
			return "";
		}
		return path.substring(root.length());
	}

	/**
	 * 删除文件
	 * 
	 * @param filePath
	 */
	public static boolean deleteFile(String filePath) {
		// Handles regular files only. A null or missing path and a directory all return false, and
		// the missing case is logged at standard level rather than as an error.
		try {
			if (filePath == null || filePath.isEmpty()) {
				Log.logStd("delete file null:" + filePath);
				return false;
			}

			File file = new File(filePath);
			if (!file.exists()) {
				Log.logStd("delete file not existed:" + filePath);
				return false;
			}
			if (!file.isFile()) {
				Log.logErr("delete file not file:" + filePath);
				return false;
			}
			if (!file.delete()) {
				Log.logErr("delete file err:" + filePath);
				return false;
			} else {
				return true;
			}
		} catch (Exception exp) {
			Log.logErr(exp, "delete file err;file=%s", filePath);
			return false;
		}
	}

	/**
	 * A missing directory counts as success, unlike deleteFile. An existing one is removed
	 * recursively by delete, including the directory itself.
	 */
	public static boolean deleteDir(String dirPath) {
		try {
			if (dirPath == null || dirPath.isEmpty()) {
				Log.logStd("clear dir error;dir=%s", dirPath);
				return false;
			}
			File dir = new File(dirPath);
			if (!dir.exists()) {
				Log.logStd("clear dir not existed;dir=%s", dirPath);
				return true;
			}
			if (!dir.isDirectory()) {
				Log.logStd("clear dir not dir;dir=%s", dirPath);
				return false;
			}
			return delete(dir);
		} catch (Exception exp) {
			return false;
		}
	}

	/**
	 * Empties a directory by deleting it entirely and then recreating it, passing 777 to
	 * Sys.chmod. A missing directory returns true without being created.
	 */
	public static boolean clearDir(String dirPath) {
		try {
			if (dirPath == null || dirPath.isEmpty()) {
				Log.logStd("clear dir error;dir=%s", dirPath);
				return false;
			}
			File dir = new File(dirPath);
			if (!dir.exists()) {
				Log.logStd("clear dir not existed;dir=%s", dirPath);
				return true;
			}
			if (!dir.isDirectory()) {
				Log.logStd("clear dir not dir;dir=%s", dirPath);
				return false;
			}
			if (!delete(dir)) {
				return false;
			}
			// 给个默认的完全权限
			if (!exists(dirPath)) {
				mkdirs(dirPath);
				Sys.chmod(dirPath, 777);
			}

			return true;
		} catch (Exception exp) {
			return false;
		}
	}

	/**
	 * Depth-first removal: children go before their parent because File.delete cannot remove a
	 * non-empty directory. The first failure stops the walk and leaves the rest of the tree. A
	 * missing path returns false, which is why the callers check existence first.
	 */
	public static boolean delete(File file) {
		try {
			if (!file.exists()) {
				Log.logStd("delete file not existed;file=%s;", file.getPath());
				return false;
			}

			if (file.isDirectory()) {
				File[] fileList = file.listFiles();
				for (File fileTmp : fileList) {
					if (!delete(fileTmp)) {
						return false;
					}
				}

				if (!file.delete()) {
					Log.logStd("delete file error;file=%s;", file.getPath());
					return false;
				} else {
					return true;
				}
			} else {
				if (file.delete()) {
					return true;
				} else {
					Log.logErr("delete file err;file=%s;", file.getPath());
					return false;
				}
			}
		} catch (Exception exp) {
			return false;
		}
	}

	/**
	 * Normalises separators and guarantees a trailing slash: "a\\b" gives "a/b/" and "" gives "/".
	 * A null argument throws.
	 */
	public static String fixDir(String dir) {
		dir = dir.replace('\\', '/');
		if (!dir.endsWith("/")) {
			dir += '/';
		}
		return dir;
	}

	public static String fixPath(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Flattens a path into one file name by stripping root when it is a prefix and turning '/'
	 * into '-'. Example: root "/data/" and path "/data/a/b.txt" give "a-b.txt", while "/x/y"
	 * outside root gives "-x-y". Backslashes are left as they are.
	 */
	public static String pathToFileName(String root, String path) {
		if (!path.startsWith(root)) {
			return path.replace('/', '-');
		} else {
			return path.substring(root.length()).replace('/', '-');
		}
	}

	/**
	 * 读文件
	 * 
	 * @param file
	 * @return 文件内容，调用方检查是否为空
	 */
	public static ByteBuffer readFile(String file) {
		// The size comes from File.length, which is 0 for both missing and empty files, so either
		// case logs and returns null. The returned buffer wraps a backing array of that length
		// with position 0.
		File oFile = new File(file);
		long len = oFile.length();
		if (len == 0) {
			Log.logErr("can't open file;file=%s", file);
			return null;
		}
		ByteBuffer fileBuf = ByteBuffer.allocate((int) len);
		try {
			FileInputStream in = new FileInputStream(oFile);
			try {
				in.read(fileBuf.array(), 0, (int) len);
			} finally {
				in.close();
			}
			return fileBuf;
		} catch (Exception exp) {
			Log.logErr(exp, "read file error;file=%s", file);
			return null;
		}
	}

	/**
	 * Each line gets "\n" appended, so CRLF input comes back with LF and any non-empty file ends
	 * with a newline. An empty file gives "". An unknown charset or missing file is logged and
	 * gives null.
	 */
	public static String readTxtFile(String file, String charset) {
		try {
			FileInputStream in = new FileInputStream(file);
			StringBuilder sb = new StringBuilder(10240);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
			try {
				String line = reader.readLine();
				while (line != null) {
					sb.append(line);
					sb.append("\n");
					line = reader.readLine();
				}
				return sb.toString();
			} finally {
				reader.close();
			}
		} catch (Exception exp) {
			Log.logErr(exp, "read file error;file=%s", file);
			return null;
		}
	}

	/**
	 * 
	 * 支持带bom的文件,结构化数据建议使用
	 * 
	 * @param file
	 * @param charset
	 * @param rmBom
	 * @return
	 */
	public static final String readTxtFile(String file, String charset, boolean rmBom) {
		// With rmBom set, the file on disk is rewritten without its leading marker before reading,
		// so this read changes the file.
		if (rmBom) {
			removeBom(file);
		}
		return readTxtFile(file, charset);
	}

	/**
	 * 合并文件内容，添加换行符，注意有效性
	 * 
	 * @param filesList
	 * @return
	 */
	public static final String mergerFiles(FaiList<String> filesList) {
		// Concatenates the lines of each existing file in list order, ending every line with "\n".
		// Missing files are skipped without notice. A read error is printed and keeps the lines
		// already appended from that file. FileReader decodes with the platform default charset.
		StringBuilder buffer = new StringBuilder();
		for (String file : filesList) {
			File ffile = new File(file);
			if (!ffile.exists()) {
				continue;
			}
			try {
				BufferedReader reader = new BufferedReader(new FileReader(ffile));
				try {
					String line = reader.readLine();
					while (line != null) {
						buffer.append(line + "\n");
						line = reader.readLine();
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buffer.toString();
	}

	/**
	 * Scans a byte array for a four-byte word that passes available and records its version bits
	 * in header. The shared cursors are pos and endPos in buf, srcBytesPos in srcBytes, and the
	 * eof flag.
	 */
	private static class MpegDecoder {
		private byte[] srcBytes;

		private int srcBytesPos;

		private int headerMask;

		private int pos;

		private int endPos;

		private final byte[] buf;

		private Header header;
		private boolean eof = false;

		public MpegDecoder(byte[] bytes) {
			header = new Header();
			buf = new byte[8 * 1024];
			srcBytesPos = 0;
			srcBytes = bytes;
		}

		/**
		 * Copies len bytes from srcBytes at srcBytesPos into buf at off. If System.arraycopy
		 * rejects the range, it throws before copying anything and the call retries with one byte
		 * fewer. Example: with 3 bytes left and len 8, attempts 8 down to 4 fail and 3 bytes are
		 * copied. When len reaches 0, the result is -1.
		 */
		private int fillBuffer(byte[] b, int off, int len) {
			if (len == 0) {
				return -1;
			}
			try {
				System.arraycopy(srcBytes, srcBytesPos, buf, off, len);
				srcBytesPos += len;
				return len;
			} catch (IndexOutOfBoundsException e) {
				return fillBuffer(b, off, len - 1);
			}
		}

		public Boolean openDecoder() {
			headerMask = 0xffe00000;
			// Setting pos and endPos to the buffer length marks buf as holding no unread data
			// before the scan begins.
			pos = endPos = buf.length;
			syncToFirstFrame();
			// verID starts at 1, which available always rejects, so checkMp3 is true only after
			// decodeHead has run on an accepted word.
			return header.checkMp3();
		}

		/**
		 * Big-endian packing: {0x12,0x34,0x56,0x78} gives 0x12345678. The first byte needs no mask
		 * because shifting it by 24 pushes its sign-extension bits out of the int.
		 */
		private int byte2int(byte[] b, int off) {
			int val = b[off] << 24;
			val |= (b[off + 1] & 0xFF) << 16;
			val |= (b[off + 2] & 0xFF) << 8;
			val |= (b[off + 3] & 0xFF);
			return val;
		}

		private boolean available(int h, int mask) {
			// The word must contain every mask bit. Bits 19-20 must not equal 1, bits 17-18 must
			// not be 0, bits 12-15 must be neither 0 nor 15, and bits 10-11 must not be 3.
			if ((h & mask) != mask || ((h >> 19) & 3) == 1 || ((h >> 17) & 3) == 0 || ((h >> 12) & 0xf) == 0xf
					|| ((h >> 12) & 0xf) == 0 || ((h >> 10) & 3) == 3) {
				return false;
			}
			return true;
		}

		private boolean syncFrame() {
			int h = 0;
			// A word needs more than four unread bytes between pos and endPos.
			if (endPos - pos <= 4) {
				// 剩余数据不足一个帧头
				return false;
			}
			h = byte2int(buf, pos);
			// pos moves past the word whether or not it is accepted, so a rejected word is not
			// examined again.
			pos += 4;
			if (!eof) {
				if (!available(h, headerMask)) {
					return false;
				}
				header.decodeHead(h);
			}
			return true;
		}

		/**
		 * Each pass tries syncFrame at pos. On failure it moves the unread tail to the front of
		 * buf, asks fillBuffer for more bytes, and sets eof when endPos does not exceed the tail
		 * length or when the bytes consumed pass 64 KiB. Each pass then resets pos to 0.
		 */
		private void syncToFirstFrame() {
			int len;
			int chunk = 0;
			while (!eof) {
				if (syncFrame()) {
					break;
				}
				if ((len = endPos - pos) > 0) {
					System.arraycopy(buf, pos, buf, 0, len);
				}
				endPos = len + fillBuffer(buf, pos, len);
				if ((endPos <= len) || ((chunk += pos) > 64 * 1024)) {
					eof = true;
				}
				pos = 0;
			}
		}

		/**
		 * The three constants are the bits 19-20 values that checkMp3 accepts; any other value,
		 * including the initial 1, gives false.
		 */
		private final class Header {
			private static final int MPEG1 = 0x3;
			private static final int MPEG2 = 0x2;
			private static final int MPEG25 = 0x0;

			private int verID = 1;

			public Header() {
			}

			public void decodeHead(int h) {
				verID = (h >> 19) & 3;
			}

			public boolean checkMp3() {
				switch (verID) {
				case MPEG1:
					return true;
				case MPEG2:
					return true;
				case MPEG25:
					return true;
				default:
					return false;
				}
			}
		}
	}
	public static final boolean checkBom(String file) {
		File checkFile = new File(file);
		return checkBom(checkFile);
	}
	
	/**
	 * Reads the first three bytes and returns true only if they equal the three fixed values.
	 * FileInputStream.read returns -1 at end of file, so files shorter than three bytes give
	 * false. A path that is not an existing regular file is logged and gives false.
	 */
	public static final boolean checkBom(File checkFile){
		if (checkFile.isFile() && checkFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(checkFile);
				try {
					int ch1 = fis.read();
					int ch2 = fis.read();
					int ch3 = fis.read();

					if (ch1 != 0xEF || ch2 != 0xBB || ch3 != 0xBF) {

						return false;
					} else {

						return true;
					}

				} finally {
					fis.close();
				}
			} catch (Exception e) {
				Log.logErr("file Exception:%s", e.getMessage());
				return false;
			}
		} else {
			Log.logErr("checkfile error.not file or file not exsit");
			return false;
		}
	}
	
	public static final boolean removeBom(String file) {
		File checkFile = new File(file);
		return removeBom(checkFile);
	}
	
	/**
	 * 去掉文件开头的隐藏bom字符
	 * @param checkFile 要处理的文件
	 * @return 是否执行成功
	 */
	public static final boolean removeBom(File checkFile) {
		// Returns false both when the marker is absent and when an error occurs, so false does not
		// always mean failure.
		if (checkFile.isFile() && checkFile.exists()) {
			boolean hasBOM = checkBom(checkFile);
			// 没有 BOM 不处理
			if (!hasBOM) {
				return false;
			}
			try {
				FileInputStream fis = new FileInputStream(checkFile);
				// The whole file is read into memory before FileOutputStream reopens it. Opening
				// that stream truncates the file, so reading afterwards would find nothing.
				byte[] b = new byte[(int) checkFile.length()];
				fis.read(b, 0, b.length);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(b);
				FileOutputStream fos = new FileOutputStream(checkFile);
				for (int i = 0; i < baos.toByteArray().length; i++) {
					// Writes from index 3 onward, dropping the three marker bytes.
					if (i > 2) {
						fos.write(b[i]);
					}
				}
				fis.close();
				baos.close();
				fos.close();
				return true;
			} catch (Exception e) {
				Log.logErr("remove bom error:%s", e.getMessage());
				return false;
			}
		} else {
			Log.logErr("checkFile error.not file or file not exsit");
			return false;
		}
	}

	/***
	 * 采用UTF-8文件编码把文本内容追加到文件末尾
	 */
	public static final boolean append(String filePath, String content) {
		// Delegates with UTF-8; no newline is added after content.
		return append(filePath, content, "UTF-8");
	}

	public static final boolean append(String filePath, String content, String charset) {
		// A failure to create the file is only logged; the append below then opens it in append
		// mode and reports any failure itself.
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.logErr("crate file err.err=%s", e);
			}
		}

		return append(file, content, charset);
	}

	/***
	 * 采用UTF-8文件编码把文本内容追加到文件末尾
	 */
	public static final boolean append(File file, String content) {
		return append(file, content, "UTF-8");
	}

	/***
	 * 采用指定的编码把文本内容追加到文件末尾
	 * 
	 * @param file
	 *            要操作的文件
	 * @param content
	 *            要追加的内容
	 * @param charset
	 *            文件编码
	 * @return 操作失败返回false
	 */
	public static final boolean append(File file, String content, String charset) {
		// Encodes content with the given charset and appends it as is. A missing directory, an
		// unknown charset and a write error each log their own message and return false.
		try {
			FileOutputStream os = new FileOutputStream(file, true);
			OutputStreamWriter out = new OutputStreamWriter(os, charset);
			out.write(content);
			out.flush();
			out.close();
			os.close();
			return true;
		} catch (FileNotFoundException e1) {
			Log.logErr(e1, "append to file err, file not found.");
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.logErr(e, "append to file err, file encodeing err.");
			return false;
		} catch (IOException e) {
			Log.logErr(e, "append to file err, file io err.");
			return false;
		}

	}

	/***
	 * 把字节内容追加到文件末尾
	 * 
	 * @param filePath
	 *            要操作的文件路径
	 * @param content
	 *            要追加的内容
	 * @return 操作失败返回false
	 */
	public static final boolean append(String filePath, byte[] content) {
		return append(filePath, content, null);
	}

	// 把字节内容追加到文件末尾
	public static final boolean append(String filePath, byte[] content, Ref<Exception> expRef) {
		// 文件输出流
		FileOutputStream fos = null;
		// A missing file is created first. flush runs before close in finally. A close error
		// returns false from finally, which replaces the true the try block would otherwise
		// produce.
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(filePath, true);
			fos.write(content);
			fos.flush();

		} catch (FileNotFoundException e1) {
			if (expRef != null) {
				expRef.value = e1;
			}
			Log.logErr(e1, "append to file err, file not found.");
			return false;
		} catch (IOException e) {
			if (expRef != null) {
				expRef.value = e;
			}
			Log.logErr(e, "append to file err, file io err.");
			return false;
		} finally {
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					if (expRef != null) {
						expRef.value = e;
					}
					Log.logErr(e, "append to file err, file io close err.");
					return false;
				}
			}
		}

		return true;
	}

	/***
	 * 采用指定的编码把文本内容覆盖到文件
	 * 
	 * @param filePath
	 *            要操作的文件路径
	 * @param content
	 *            要覆盖的内容
	 * @param charset
	 *            文件编码
	 * @return 操作失败返回false
	 */
	public static final boolean cover(String filePath, String content, String charset) {
		// Opens with append=false, so any earlier content is replaced by content encoded in
		// charset. The error messages reuse the append wording.
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Log.logErr("crate file err.err=%s", e);
			}
		}
		try {
			FileOutputStream os = new FileOutputStream(file, false);// 重点在这里
			OutputStreamWriter out = new OutputStreamWriter(os, charset);
			out.write(content);
			out.flush();
			out.close();
			os.close();
			return true;
		} catch (FileNotFoundException e1) {
			Log.logErr(e1, "append to file err, file not found.");
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.logErr(e, "append to file err, file encodeing err.");
			return false;
		} catch (IOException e) {
			Log.logErr(e, "append to file err, file io err.");
			return false;
		}

	}

	/**
	 * 读取到字节数组
	 * 
	 * @param file
	 * @return
	 */
	public static byte[] getBytesFromFile(File file) {
		// Reads in 4096-byte chunks until read returns -1. A null file logs and returns null. An
		// IOException is printed and also gives null, because ret is assigned only after the loop
		// finishes.
		byte[] ret = null;
		FileInputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			if (file == null) {
				Log.logErr("getBytesFromFile err file is null.");
				return null;
			}
			in = new FileInputStream(file);
			out = new ByteArrayOutputStream(4096);
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			ret = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.logErr(e, "close stream err.");
			}
		}
		return ret;
	}

	/**
	 * Returns 0 on success and -1 on failure, placing the lowercase hex digest in md5Ref. The
	 * whole file is memory-mapped read-only and digested. A close error returns -1 from finally
	 * even though md5Ref is already set. A null md5Ref throws inside the try and also yields -1.
	 */
	public static int getMd5ByFile(File file, Ref<String> md5Ref, boolean fixLen) {
		int rt = -1;
		if (file == null || !file.exists()) {
			return rt;
		}
		String value = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(byteBuffer);
			// Signum 1 keeps the digest positive, but toString(16) drops leading zeros. A digest
			// whose first byte is 0 gives 30 characters, and fixLen then prepends two zeros to
			// make 32.
			BigInteger bi = new BigInteger(1, md5.digest());
			value = bi.toString(16);
			if (fixLen && value.length() < 32) {
				int len = value.length();
				StringBuilder pre = new StringBuilder();
				for (int i = 0; i < 32 - len; i++) {
					pre.append("0");
				}
				pre.append(value);
				md5Ref.value = pre.toString();
			} else {
				md5Ref.value = value;
			}
		} catch (Exception e) {
			Log.logErr(e, "get file md5 err");
			return rt;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					Log.logErr(e, "close in err");
					return rt;
				}
			}
		}
		rt = 0;
		return rt;
	}

	public static int getMd5ByFile(File file, Ref<String> md5Ref) {
		// Leaves the hex unpadded, so the result may be shorter than 32 characters.
		return getMd5ByFile(file, md5Ref, false);
	}

	public static int getMd5ByFile(ByteBuffer buff, Ref<String> md5Ref, boolean fixLen) {
		int rt = -1;
		if (buff == null) {
			return rt;
		}
		String value = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// MessageDigest.update(ByteBuffer) consumes from position to limit and leaves position
			// equal to limit, so callers must rewind the buffer before reusing it.
			md5.update(buff);
			BigInteger bi = new BigInteger(1, md5.digest());
			value = bi.toString(16);
			if (fixLen && value.length() < 32) {
				int len = value.length();
				StringBuilder pre = new StringBuilder();
				for (int i = 0; i < 32 - len; i++) {
					pre.append("0");
				}
				pre.append(value);
				md5Ref.value = pre.toString();
			} else {
				md5Ref.value = value;
			}
		} catch (Exception e) {
			Log.logErr(e, "get file md5 err");
			return rt;
		}
		rt = 0;
		return rt;
	}

	public static int getMd5ByFile(ByteBuffer buff, Ref<String> md5Ref) {
		// Unpadded variant; a leading zero byte shortens the hex string as in the File overload.
		return getMd5ByFile(buff, md5Ref, false);
	}
}
