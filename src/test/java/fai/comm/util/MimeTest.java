/*
 * Parses raw MIME mail through the Mime helpers and checks what they extract. The helper mail()
 * builds a single message: multipart/mixed holds a multipart/related part and a base64 attachment,
 * and the related part holds a text/html alternative plus an inline PNG referenced by cid. The
 * tests read that message as a summary, as full info with its text, HTML, attachment and image
 * lists, and as a MimeMessage whose attachments are then detached. Further checks cover
 * encoded-word decoding, address and e-mail splitting, charset lookup, and that parsing a plain
 * mail does not write its body to the log.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// 正文(文本+html), 内嵌图片, 附件; textType 为文本部分的 Content-Type
	private static byte[] mail(String textType)
	{
		// The Sender header differs from From, and the summary test expects MAILFROM to come from
		// Sender. The From name, the subject and the attachment filename are RFC 2047 encoded
		// words, compared below with their decoded forms.
		String mail = "Sender: robot@example.com\r\n"
			+ "From: =?utf-8?B?5byg5LiJ?= <zhang@example.com>\r\n"
			+ "To: a@example.com, b@example.com\r\n"
			+ "Cc: c@example.com\r\n"
			+ "Subject: =?utf-8?B?5L2g5aW9IHdvcmxk?=\r\n"
			+ "Date: Wed, 01 May 2024 10:20:30 +0800\r\n"
			+ "MIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"M\"\r\n\r\n"
			+ "--M\r\nContent-Type: multipart/related; boundary=\"R\"\r\n\r\n"
			+ "--R\r\nContent-Type: multipart/alternative; boundary=\"A\"\r\n\r\n"
			+ "--A\r\nContent-Type: " + textType + "\r\nContent-Transfer-Encoding: 8bit\r\n\r\n正文\r\n"
			+ "--A\r\nContent-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n<p>正文<img src=\"cid:img1\"></p>\r\n"
			+ "--A--\r\n"
			+ "--R\r\nContent-Type: image/png\r\nContent-ID: <img1>\r\nContent-Disposition: inline\r\nContent-Transfer-Encoding: base64\r\n\r\niVBORw==\r\n"
			+ "--R--\r\n"
			+ "--M\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Disposition: attachment; filename=\"=?utf-8?B?5oql5ZGKLnR4dA==?=\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\naGVsbG8=\r\n"
			+ "--M--\r\n";
		// The 8bit text parts declare charset=utf-8, so the message bytes must be UTF-8 as well.
		return mail.getBytes(StandardCharsets.UTF_8);
	}

	private static String read(Object stream) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so binary content such as the PNG bytes can be
		// compared as a string.
		return new String(((InputStream) stream).readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void summaryAndInfoOfMultipartMail() throws Exception
	{
		// The summary takes an id plus the raw bytes wrapped in a ByteBuffer.
		Param summary = Mime.getSummary("m1", ByteBuffer.wrap(mail("text/plain; charset=utf-8")));
		assertEquals("robot@example.com", summary.getString(Mime.Info.MAILFROM));
		assertEquals("张三 <zhang@example.com>", summary.getString(Mime.Info.FROM));
		// Several To addresses are joined with "; " and the list ends with ';'. The single Cc
		// address has no trailing ';'.
		assertEquals("a@example.com; b@example.com;", summary.getString(Mime.Info.TO));
		assertEquals("c@example.com", summary.getString(Mime.Info.CC));
		assertEquals("你好 world", summary.getString(Mime.Info.SUBJECT));
		// The Date header is 10:20:30 at +0800, which is 02:20:30 UTC. That is 1714521600
		// (midnight UTC) + 8430 s = 1714530030 s.
		assertEquals(1714530030000L, summary.getCalendar(Mime.Info.SENT_DATE).getTimeInMillis());

		Param info = Mime.getInfo("m1", ByteBuffer.wrap(mail("text/plain; charset=utf-8")));
		assertEquals("你好 world", info.getString(Mime.Info.SUBJECT));
		// Each part ends with CRLF before its boundary, so the text is trimmed before comparing.
		assertEquals("正文", info.getString(Mime.Info.CONTENT_TEXT).trim());
		assertEquals("<p>正文<img src=\"cid:img1\"></p>", info.getString(Mime.Info.CONTENT_HTML).trim());
		FaiList<Param> attList = info.getList(Mime.Info.ATT_LIST);
		// Only the part with an attachment disposition counts as an attachment; the inline image
		// is listed in IMG_LIST instead.
		assertEquals(1, attList.size());
		assertEquals("报告.txt", attList.get(0).getString(Mime.Info.Att.NAME));
		assertEquals("hello", read(attList.get(0).getObject(Mime.Info.Att.STREAM)));
		FaiList<Param> imgList = info.getList(Mime.Info.IMG_LIST);
		assertEquals(1, imgList.size());
		// The image id keeps the angle brackets of its Content-ID header.
		assertEquals("<img1>", imgList.get(0).getString(Mime.Info.Img.ID));
		assertEquals("image/png", imgList.get(0).getString(Mime.Info.Img.TYPE));
		assertEquals("\u0089PNG", read(imgList.get(0).getObject(Mime.Info.Img.STREAM)));
	}

	@Test
	public void textPartReadAsStreamKeepsItsText() throws Exception
	{
		// 参数不全的 Content-Type 解析不了, 文本部分以流的形式读出
		Param info = Mime.getInfo("m2", ByteBuffer.wrap(mail("text/plain; charset=utf-8; name")));
		// The text still comes out the same although its Content-Type has a bare "name" parameter.
		assertEquals("正文", info.getString(Mime.Info.CONTENT_TEXT).trim());
	}

	@Test
	public void plainMailBodyStaysOutOfTheLog() throws Exception
	{
		File dir = tmp.newFolder("log");
		// The log is opened at the STD level in a fresh temp folder, so only this test's lines are
		// in it.
		Log.open("mimetest", dir.getPath(), Log.Level.STD);
		// The nanoTime suffix makes the marker unique, so text from any other run cannot satisfy
		// the checks.
		String m = "b0dy" + System.nanoTime();
		String mail = "From: a@example.com\r\nSubject: s\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nsecret " + m + "\r\n";
		assertEquals("secret " + m, Mime.getInfo("m4", ByteBuffer.wrap(mail.getBytes(StandardCharsets.UTF_8))).getString(Mime.Info.CONTENT_TEXT).trim());
		// The end line is logged after getInfo, so once log text containing it is read, anything
		// getInfo logged is in that text too.
		Log.logStd("end " + m);
		String text = LogTest.await(dir, "end " + m);
		assertFalse(text, text.contains("secret " + m));
	}

	@Test
	public void getAndDetachAttachments() throws Exception
	{
		// The message is built straight from the bytes with a null Session.
		MimeMessage mime = new MimeMessage((Session) null, new ByteArrayInputStream(mail("text/plain; charset=utf-8")));
		assertEquals("utf-8", Mime.getCharset(mime));
		FaiList<Param> attList = new FaiList<Param>();
		assertTrue(Mime.getAttList("m3", mime, attList));
		assertEquals("报告.txt", attList.get(0).getString(Mime.Info.Att.NAME));

		attList = new FaiList<Param>();
		// Detaching returns the attachment and also removes it from the message. After that
		// getAttList finds nothing, while the HTML body is left in place.
		assertTrue(Mime.detachAttList("m3", mime, attList));
		assertEquals(1, attList.size());
		attList = new FaiList<Param>();
		assertTrue(Mime.getAttList("m3", mime, attList));
		assertTrue(attList.isEmpty());
		// getInfo also accepts an already parsed MimeMessage.
		assertEquals("<p>正文<img src=\"cid:img1\"></p>", Mime.getInfo("m3", mime).getString(Mime.Info.CONTENT_HTML).trim());
	}

	@Test
	public void wordsAddressesAndCharsets() throws Exception
	{
		assertEquals("你好", Mime.decodeWord(Mime.encodeWord("你好"), ""));
		// Two encoded words in different charsets, separated by a CRLF fold and a space, decode to
		// one string with no whitespace between them.
		assertEquals("你好你好", Mime.decodeWord("=?utf-8?B?5L2g5aW9?=\r\n =?gb2312?B?xOO6ww==?=", ""));
		// 未编码的8位头: 探测出gbk
		assertEquals("中文", Mime.decodeWord(new String("中文".getBytes("gbk"), StandardCharsets.ISO_8859_1), ""));

		// parseAddress returns (name, address). Quotes around the name are stripped, and a missing
		// space before '<' is allowed.
		assertEquals(new Pair<String, String>("张三", "zhang@example.com"), Mime.parseAddress("\"张三\" <zhang@example.com>"));
		assertEquals(new Pair<String, String>("李四", "li@example.com"), Mime.parseAddress("李四<li@example.com>"));
		assertEquals(new Pair<String, String>("", "x@example.com"), Mime.parseAddress(" x@example.com "));
		// Bare input is trimmed and given an empty name; input with no '@' gives an empty pair.
		assertEquals(new Pair<String, String>("", ""), Mime.parseAddress("nobody"));
		assertEquals(new Pair<String, String>("zhang", "example.com"), Mime.splitEmail("zhang@example.com"));
		assertEquals(new Pair<String, String>("", ""), Mime.splitEmail("zhang"));

		// Quotes around the charset value are stripped and its case is kept.
		assertEquals("GBK", Mime.getCharset("text/html; charset=\"GBK\""));
		assertEquals("", Mime.getCharset("text/html"));
		assertEquals("gb2312", Mime.getHtmlCharset("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"><p>x</p>"));
		// getHtmlCharset only reads a charset from a meta tag; "charset=" in body text is ignored.
		assertEquals("", Mime.getHtmlCharset("<p>charset=utf-8</p>"));
	}
}
