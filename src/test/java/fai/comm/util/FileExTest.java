/*
 * Exercises FileEx's static helpers against a JUnit temporary folder: file type detection from
 * names and leading bytes, path-string parsing and validation, copying, moving and deleting real
 * files, saving and appending content, BOM handling, and MD5 digests. Small helpers build the
 * inputs: head pads signature bytes into a zero-filled buffer, write and read move UTF-8 text
 * through files under the folder's root, and zip builds an archive around seeded random data.
 * Within a test the asserts build on one another, so reordering them changes the outcome; for
 * example, copyFile is first shown to keep an existing target and only then asked to overwrite it.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileExTest
{
	/**
	 * JUnit creates a fresh folder before each test and removes it afterwards, so no file state
	 * carries from one test into the next.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	// 文件头(其余补0到len字节)
	private static ByteBuffer head(int len, int... bytes)
	{
		// Each int is narrowed to a byte, so values above 127 such as 0xFF keep their bit pattern
		// as negative bytes; passing more values than len makes the loop throw
		// ArrayIndexOutOfBoundsException.
		byte[] b = new byte[len];
		for (int i = 0; i < bytes.length; i++) {
			b[i] = (byte) bytes[i];
		}
		return ByteBuffer.wrap(b);
	}

	private String write(String name, String content) throws Exception
	{
		File f = new File(m_tmp.getRoot(), name);
		// Creates the whole parent chain, such as d/e for d/e/f.txt, so callers can write nested
		// names in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private static String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] zip() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// try-with-resources closes the stream, which finishes the entry and writes the archive
		// directory before toByteArray reads the bytes.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("a.txt"));
			byte[] data = new byte[32 * 1024];
			// The fixed seed makes the same 32 KiB on every run, so the zip case in the type test
			// is repeatable.
			new Random(1).nextBytes(data);
			zip.write(data);
		}
		return out.toByteArray();
	}

	@Test
	public void fileTypesFromNamesAndFirstBytes() throws Exception
	{
		// The extension is matched regardless of case (.JPG), tbi maps to JPEG, and only the last
		// path segment counts, so a directory named a.mp3 does not make its file an MP3.
		assertEquals(FileEx.Type.JPEG, FileEx.getFileType("/a/b.JPG"));
		assertEquals(FileEx.Type.JPEG, FileEx.getFileType("b.tbi"));
		assertEquals(FileEx.Type.EXCELX, FileEx.getFileType("b.xlsx"));
		assertEquals(FileEx.Type.UNKNOWN, FileEx.getFileType("/a.mp3/readme"));

		assertEquals(FileEx.Type.PNG, FileEx.parseFileType(head(16, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)));
		assertEquals(FileEx.Type.JPEG, FileEx.parseFileType(head(16, 0xFF, 0xD8, 0xFF, 0xE0)));
		assertEquals(FileEx.Type.GIF, FileEx.parseFileType(head(16, 'G', 'I', 'F', '8', '9', 'a')));
		assertEquals(FileEx.Type.GIF, FileEx.parseFileType(head(16, 'G', 'I', 'F', '8', '7', 'a')));
		assertEquals(FileEx.Type.BMP, FileEx.parseFileType(head(16, 'B', 'M')));
		assertEquals(FileEx.Type.FLV, FileEx.parseFileType(head(16, 'F', 'L', 'V', 1)));
		assertEquals(FileEx.Type.MP3, FileEx.parseFileType(head(16, 'I', 'D', '3', 3)));
		// 结尾的ID3v1标签是MP3; 压缩包(随机字节里有像帧头的字)和短文本不是
		ByteBuffer tail = head(300);
		// An ID3v1 tag fills the last 128 bytes, so TAG goes at offset 300 - 128 = 172 of an
		// otherwise zero buffer.
		tail.put(300 - 128, (byte) 'T').put(300 - 127, (byte) 'A').put(300 - 126, (byte) 'G');
		assertEquals(FileEx.Type.MP3, FileEx.parseFileType(tail));
		assertEquals(FileEx.Type.UNKNOWN, FileEx.parseFileType(ByteBuffer.wrap(zip())));
		// At 25 bytes the text has no known signature and is too short to hold a 128-byte trailer.
		assertEquals(FileEx.Type.UNKNOWN, FileEx.parseFileType(ByteBuffer.wrap("a short text, 25 bytes ok".getBytes())));
		// 30 characters repeated 300 times give 9000 bytes of ASCII: a long buffer with no
		// signature and no tag must still come out UNKNOWN.
		ByteBuffer txt = ByteBuffer.wrap("plain text, not a media file; ".repeat(300).getBytes());
		assertEquals(FileEx.Type.UNKNOWN, FileEx.parseFileType(txt));
		// 只看position之后的字节
		ByteBuffer shifted = head(20, 0, 0, 'B', 'M');
		// With position 2, the first bytes examined are B and M; reading from index 0 would see
		// two zeros first.
		shifted.position(2);
		assertEquals(FileEx.Type.BMP, FileEx.parseFileType(shifted));

		assertEquals("image/png", FileEx.toHttpContentType(FileEx.Type.PNG));
		assertEquals("audio/mp3", FileEx.toHttpContentType(FileEx.Type.MP3));
		// Types without a mapping give an empty string rather than null, for both the content type
		// and the image suffix.
		assertEquals("", FileEx.toHttpContentType(FileEx.Type.ZIP));
		assertEquals("jpg", FileEx.getImgSuffixByType(FileEx.Type.TBI));
		assertEquals("", FileEx.getImgSuffixByType(FileEx.Type.MP3));
		assertTrue(FileEx.isImgType(FileEx.Type.ICO));
		assertFalse(FileEx.isImgType(FileEx.Type.SVG));
	}

	@Test
	public void pathStrings()
	{
		// Both \ and / act as separators, and the name is whatever follows the last one of either
		// kind.
		assertEquals("c.txt", FileEx.getName("a\\b/c.txt"));
		// getDir keeps the trailing separator and turns backslashes into slashes; a bare name has
		// an empty directory.
		assertEquals("/a/b/", FileEx.getDir("/a/b\\c.txt"));
		assertEquals("", FileEx.getDir("c.txt"));
		// Prefix and suffix split at the last dot of the name only, so the dot in directory x.y is
		// ignored and b.tar.gz gives b.tar and gz; a name that starts with its only dot, like
		// .bashrc, has an empty prefix.
		assertEquals("b.tar", FileEx.getPrefix("/x.y/b.tar.gz"));
		assertEquals("", FileEx.getPrefix("/x/.bashrc"));
		assertEquals("gz", FileEx.getSuffix("/x.y/b.tar.gz"));
		assertEquals("", FileEx.getSuffix("/x.y/b"));
		// fixDir turns backslashes into slashes and ends with exactly one slash, whether or not
		// one was there; fixPath only converts the separators.
		assertEquals("a/b/", FileEx.fixDir("a\\b"));
		assertEquals("a/b/", FileEx.fixDir("a/b/"));
		assertEquals("a/b", FileEx.fixPath("a\\b"));
		// The remainder is returned only when the path starts with the root; a root that appears
		// later in the string gives an empty result.
		assertEquals("x/y", FileEx.getRelativePath("/root/", "/root/x/y"));
		assertEquals("", FileEx.getRelativePath("/root/", "/other/root/x"));

		// A name may contain dots, but it must not be .., must not be empty, and must not contain
		// / or :.
		assertTrue(FileEx.isNameValid("a.b.txt"));
		assertFalse(FileEx.isNameValid(".."));
		assertFalse(FileEx.isNameValid("a/b"));
		assertFalse(FileEx.isNameValid("a:b"));
		assertFalse(FileEx.isNameValid(""));
		// Directories may have dot-prefixed segments and null is accepted, but a .. segment
		// anywhere or a backslash makes them invalid.
		assertTrue(FileEx.isDirValid("a/b/.c/"));
		assertTrue(FileEx.isDirValid(null));
		assertFalse(FileEx.isDirValid("a/../b"));
		// 结尾的..也是上级目录
		assertFalse(FileEx.isDirValid(".."));
		assertFalse(FileEx.isDirValid("a/.."));
		assertFalse(FileEx.isDirValid("a\\b"));
	}

	@Test
	public void fileSystem() throws Exception
	{
		String root = m_tmp.getRoot().getPath();
		// One call creates both d and e.
		assertTrue(FileEx.mkdirs(root + "/d/e"));
		String src = write("d/e/f.txt", "hello");
		write("d/g.txt", "g");
		assertTrue(FileEx.exists(src));
		assertEquals(5, FileEx.getSize(src));

		// 目标目录自动建立; 已存在且不覆盖时不动它
		assertTrue(FileEx.copyFile(src, root + "/c/f.txt", false));
		assertEquals("hello", read(root + "/c/f.txt"));
		write("c/f.txt", "old");
		// With overwrite false, an existing target is left untouched and the call still returns
		// true.
		assertTrue(FileEx.copyFile(src, root + "/c/f.txt", false));
		assertEquals("old", read(root + "/c/f.txt"));
		assertTrue(FileEx.copyFile(src, root + "/c/f.txt", true));
		assertEquals("hello", read(root + "/c/f.txt"));
		// A missing source gives false.
		assertFalse(FileEx.copyFile(root + "/none", root + "/c/n.txt", true));

		// copyDir copies recursively, including the subdirectory e and its file.
		assertTrue(FileEx.copyDir(root + "/d", root + "/d2", true));
		assertEquals("hello", read(root + "/d2/e/f.txt"));
		assertEquals("g", read(root + "/d2/g.txt"));

		// move creates the missing m/n parents and removes the source.
		assertTrue(FileEx.move(root + "/d2/g.txt", root + "/m/n/g.txt"));
		assertFalse(FileEx.exists(root + "/d2/g.txt"));
		assertEquals("g", read(root + "/m/n/g.txt"));

		// clearDir empties the directory but keeps it; the permission check that follows only
		// works on a file system with POSIX attributes.
		assertTrue(FileEx.clearDir(root + "/d2"));
		assertEquals(0, new File(root + "/d2").list().length);
		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root + "/d2").toPath())));

		// deleteFile returns false for a directory and for a file already gone, while deleteDir
		// returns true even when the directory no longer exists.
		assertFalse(FileEx.deleteFile(root + "/d"));
		assertTrue(FileEx.deleteFile(src));
		assertFalse(FileEx.deleteFile(src));
		assertTrue(FileEx.deleteDir(root + "/d"));
		assertFalse(FileEx.exists(root + "/d"));
		assertTrue(FileEx.deleteDir(root + "/d"));
	}

	@Test
	public void fileContents() throws Exception
	{
		String root = m_tmp.getRoot().getPath();
		String path = root + "/a.bin";
		ByteBuffer buf = ByteBuffer.wrap("0123456789".getBytes());
		// Only bytes from position onward are saved: 0123456789 read from position 2 writes
		// 23456789.
		buf.position(2);
		assertTrue(FileEx.saveFile(buf, path, false));
		assertEquals("23456789", read(path));
		// Without overwrite, saving over an existing file fails and keeps its contents.
		assertFalse(FileEx.saveFile(ByteBuffer.wrap("x".getBytes()), path, false));
		assertTrue(FileEx.saveFile(ByteBuffer.wrap("xyz".getBytes()), path, true));
		// The backing array of the returned buffer holds exactly the three file bytes, since the
		// whole array is turned into the string.
		assertEquals("xyz", new String(FileEx.readFile(path).array()));

		// The String form writes UTF-8, so 中 adds three bytes; appendFile appends with true and
		// replaces the file with false.
		assertTrue(FileEx.append(path, "中"));
		assertTrue(FileEx.append(path, new byte[] { '!' }));
		assertTrue(FileEx.appendFile(ByteBuffer.wrap("+".getBytes()), path, true));
		assertEquals("xyz中!+", read(path));
		assertTrue(FileEx.appendFile(ByteBuffer.wrap("new".getBytes()), path, false));
		assertEquals("new", read(path));
		assertTrue(FileEx.cover(path, "covered", "UTF-8"));
		assertEquals("covered", read(path));

		String bom = root + "/bom.txt";
		Files.write(new File(bom).toPath(), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', '\n', 'b' });
		// With the flag set, readTxtFile also strips the BOM from the file on disk, so checkBom is
		// false afterwards and removeBom, finding nothing, returns false; the returned text ends
		// every line with \n, the last one included.
		assertTrue(FileEx.checkBom(bom));
		assertEquals("a\nb\n", FileEx.readTxtFile(bom, "UTF-8", true));
		assertFalse(FileEx.checkBom(bom));
		assertFalse(FileEx.removeBom(bom));
		assertEquals("a\nb", read(bom));

		// Files are joined in list order, each line gets a trailing \n, and a path that does not
		// exist adds nothing.
		FaiList<String> files = new FaiList<String>();
		files.add(bom);
		files.add(root + "/none.txt");
		files.add(path);
		assertEquals("a\nb\ncovered\n", FileEx.mergerFiles(files));
	}

	@Test
	public void md5OfFileAndBuffer() throws Exception
	{
		Ref<String> md5 = new Ref<String>();
		// 0 means success and puts lowercase hex in md5; a missing file gives -1.
		assertEquals(0, FileEx.getMd5ByFile(new File(write("h.txt", "hello")), md5));
		assertEquals("5d41402abc4b2a76b9719d911017c592", md5.value);
		assertEquals(-1, FileEx.getMd5ByFile(new File(m_tmp.getRoot(), "none"), md5));

		// 以0开头的md5: fixLen时补足32位
		assertEquals(0, FileEx.getMd5ByFile(ByteBuffer.wrap("jk8ssl".getBytes()), md5));
		// Without fixLen the leading zero digits are dropped, leaving 24 characters; with it they
		// are padded back to 32, and the result is the same for a buffer and for a file with the
		// same bytes.
		assertEquals("18e6137ac2caab16074784a6", md5.value);
		assertEquals(0, FileEx.getMd5ByFile(ByteBuffer.wrap("jk8ssl".getBytes()), md5, true));
		assertEquals("0000000018e6137ac2caab16074784a6", md5.value);
		assertEquals(0, FileEx.getMd5ByFile(new File(write("z.txt", "jk8ssl")), md5, true));
		assertEquals("0000000018e6137ac2caab16074784a6", md5.value);
	}
}
