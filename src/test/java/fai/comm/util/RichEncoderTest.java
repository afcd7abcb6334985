/*
 * Checks RichEncoder's HTML filtering and Sec's checks of tag names and attributes. By default
 * encodeRich removes scripts, meta, link and style tags and dangerous attributes, and keeps
 * ordinary markup. Option flags and site fields change what survives. encodeText keeps only the
 * text, and decodeRich can scope CSS rules under a class.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RichEncoderTest
{
	private static final String HTML = "<p class=\"c\" onclick=\"x()\" style=\"width:expression(alert(1))\">Hi <b>there</b></p>"
		+ "<script>alert(1)</script><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"x.css\">"
		+ "<style>.a{color:red}</style><img src=\"a.png\"><a href=\"u\">l</a><div title=\"eval(x)\">e</div>";

	@Test
	public void encodeRichStripsScriptsAndKeepsTheRest() throws Exception
	{
		RichEncoder.Option option = new RichEncoder.Option();
		// Under the default Option, onclick and the expression style are removed but their leading
		// spaces remain. The script, meta, link and style tags and the div whose title calls eval
		// disappear, and img gains an alt of one space.
		assertEquals("<p class=\"c\"  >Hi <b>there</b></p><img src=\"a.png\" alt=\" \"><a href=\"u\">l</a>",
			RichEncoder.encodeRich(HTML, option));

		// ALLOW_STYLE keeps the style block, TARGET_BLANK adds target=_blank to links and
		// IMG_REMOVE drops the img.
		option.addFlag(RichEncoder.Option.Flag.ALLOW_STYLE | RichEncoder.Option.Flag.TARGET_BLANK | RichEncoder.Option.Flag.IMG_REMOVE);
		assertEquals("<p class=\"c\"  >Hi <b>there</b></p><style>.a{color:red}</style><a href=\"u\" target=_blank>l</a>",
			RichEncoder.encodeRich(HTML, option));

		// html/body/form 只去掉标签本身
		assertEquals("<p>x</p>", RichEncoder.encodeRich("<html><body><form><p>x</p></form></body></html>", new RichEncoder.Option()));
	}

	@Test
	public void siteKeepsOnlyIframesOfVideoSites() throws Exception
	{
		// With isSite and isSiteFreeVer set, an iframe or embed is kept only when its src is on a
		// video-site host. A kept embed gains allowScriptAccess=never, and the other host is
		// removed.
		RichEncoder.Option option = new RichEncoder.Option();
		option.isSite = true;
		option.isSiteFreeVer = true;
		option.faiUsrList = new FaiList<String>();
		String rich = RichEncoder.encodeRich("<iframe src=\"http://v.youku.com/x\"></iframe><iframe src=\"http://evil.example/x\"></iframe>"
			+ "<embed src=\"http://evil.example/a.swf\"><embed src=\"http://player.youku.com/a.swf\">", option);
		assertTrue(rich, rich.startsWith("<iframe src=\"http://v.youku.com/x\"></iframe>"));
		assertTrue(rich, rich.endsWith("<embed src=\"http://player.youku.com/a.swf\" allowScriptAccess=never>"));
		assertFalse(rich, rich.contains("evil"));
		// 视频网站不加进调用方的列表
		assertTrue(option.faiUsrList.isEmpty());
	}

	@Test
	public void decodeRichEncodeTextAndDecodeCls() throws Exception
	{
		// The tags, the script body and the img are dropped, leaving "Hi there!".
		assertEquals("Hi there!", RichEncoder.encodeText("<p>Hi <b>there</b><script>var a=1;</script><img src=x>!</p>"));

		RichEncoder.Option option = new RichEncoder.Option();
		option.addFlag(RichEncoder.Option.Flag.ALLOW_STYLE);
		// Two &nbsp; in a row become a space followed by one &nbsp;, and the style block passes
		// through as it is.
		assertEquals("<style>body{margin:0}</style><p>a &nbsp;b</p>",
			RichEncoder.decodeRich("<style>body{margin:0}</style><p>a&nbsp;&nbsp;b</p>", option));
		option.decodeCls = ".m1";
		// With decodeCls set, each selector gets the .m1 prefix and body becomes .m1. Comma lists
		// are split and prefixed one by one, the space after a comma goes, and the CSS comment is
		// removed.
		assertEquals("<style>.m1{margin:0}\n.m1 .a,.m1 p{color:red}.m1 h1{x:y}</style>",
			RichEncoder.decodeRich("<style>body{margin:0}\n.a, p{color:red}/* c */ h1{x:y}</style>", option));
	}

	@Test
	public void hoverQrCodeKeptOnlyAsTheSingleCall() throws Exception
	{
		// An onmouseover that is exactly one Site.hoverQrCode call is kept as it is, including
		// &amp;.
		assertEquals("<a href=\"u\" onmouseover=\"Site.hoverQrCode(this, 'q.jsp?id=1&amp;t=2')\">l</a>",
			RichEncoder.encodeRich("<a href=\"u\" onmouseover=\"Site.hoverQrCode(this, 'q.jsp?id=1&amp;t=2')\">l</a>", new RichEncoder.Option()));
		// 前缀之后再跟语句: 属性被去掉
		assertEquals("<a href=\"u\" >l</a>",
			RichEncoder.encodeRich("<a href=\"u\" onmouseover=\"Site.hoverQrCode(this);x()\">l</a>", new RichEncoder.Option()));
	}

	@Test
	public void secChecksTagNamesAndAttrs()
	{
		// SCRIPT in upper case is fully invalid, and body is INVALID_TAG_ONLY. on* attributes are
		// caught whatever their case or a leading backslash, and so is a style containing
		// Expression in any case.
		assertEquals(Sec.Errno.INVALID_ALL, Sec.checkValidHtmlTagName("SCRIPT", true, null, null));
		assertEquals(Sec.Errno.INVALID_TAG_ONLY, Sec.checkValidHtmlTagName("body", true, null, null));
		assertEquals(Sec.Errno.OK, Sec.checkValidHtmlTagName("p", false, null, null));

		assertEquals(Sec.Errno.INVALID_TAG_ONLY, Sec.checkValidHtmlTagAttr("onClick", "x()"));
		assertEquals(Sec.Errno.INVALID_TAG_ONLY, Sec.checkValidHtmlTagAttr("\\onload", "x()"));
		assertEquals(Sec.Errno.INVALID_TAG_ONLY, Sec.checkValidHtmlTagAttr("style", "width:Expression(1+1)"));
		assertEquals(Sec.Errno.OK, Sec.checkValidHtmlTagAttr("style", "color:red"));
	}
}
