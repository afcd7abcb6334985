/*
 * Checks how SMTP error replies are turned into messages and how the bounce notice HTML is built.
 * It first checks that MailBounceAnaErrCode.splitResponse splits a reply into its code and text,
 * and that analyzeErrorCode maps a code and text to a reason and a suggestion. It then checks that
 * MailTemplate.getBounceTemplate HTML-escapes the subject, formats the send time, and lists each
 * failed recipient in order with its explanation.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class MailBounceTest
{
	@Test
	public void splitResponseAndAnalyze()
	{
		// The three-digit code comes back as the first value and the rest, without the separating
		// space, as the second. The next case shows that a '-' separator, as in "452-4.2.2", is
		// dropped the same way.
		Pair<Integer, String> p = MailBounceAnaErrCode.splitResponse("550 5.7.1 Mail content denied");
		assertEquals(550, (int) p.first);
		assertEquals("5.7.1 Mail content denied", p.second);
		p = MailBounceAnaErrCode.splitResponse("452-4.2.2 Mailbox full");
		assertEquals(452, (int) p.first);
		assertEquals("4.2.2 Mailbox full", p.second);
		// 不是应答码时给默认值
		assertEquals(new Pair<Integer, String>(554, "Unknow Error"), MailBounceAnaErrCode.splitResponse("Connection reset"));
		// An empty reply also gets the default pair (554, "Unknow Error").
		assertEquals(new Pair<Integer, String>(554, "Unknow Error"), MailBounceAnaErrCode.splitResponse(""));

		// The result is (reason, suggestion); both come from the code together with the enhanced
		// status text.
		Pair<String, String> s = MailBounceAnaErrCode.analyzeErrorCode(550, "5.7.1 Mail content denied");
		assertEquals("邮件被拒绝了。", s.first);
		assertEquals("建议您请联系收件人或对方管理员帮你想想办法吧。", s.second);
		assertEquals("收件人的邮件地址不存在。", MailBounceAnaErrCode.analyzeErrorCode(550, "5.1.1 User unknown").first);
		// Padded, upper-case text still matches the timeout reason.
		assertEquals("连接超时，网络可能存在异常。", MailBounceAnaErrCode.analyzeErrorCode(554, " Connection TIMED OUT ").first);
		// A code with no known meaning, such as 999, falls back to the generic network message.
		assertEquals("网络异常", MailBounceAnaErrCode.analyzeErrorCode(999, "x").first);
	}

	@Test
	public void bounceTemplateListsEachRecipient()
	{
		Calendar sent = Calendar.getInstance();
		// clear() zeroes every field, including milliseconds, so the formatted time below is
		// exactly 2024-05-01 10:20:30.
		sent.clear();
		sent.set(2024, Calendar.MAY, 1, 10, 20, 30);
		FaiList<MailTemplate.MailBounceInfo> list = new FaiList<MailTemplate.MailBounceInfo>();
		list.add(new MailTemplate.MailBounceInfo("a@example.com", "550 Host or domain name not found"));
		list.add(new MailTemplate.MailBounceInfo("b@example.com", "553 sender reject <x>"));
		list.add(new MailTemplate.MailBounceInfo("c@example.com", null));
		// 不以应答码开头的退信说明
		list.add(new MailTemplate.MailBounceInfo("d@example.com", "Connection reset"));
		// The subject holds '&', '<' and '>' so that the check below can see they come out as
		// entities.
		String html = MailTemplate.getBounceTemplate("Q&A <1>", sent, list);

		assertTrue(html.contains("主 题：Q&amp;A &lt;1&gt;</td>"));
		assertTrue(html.contains("时 间：2024-05-01 10:20:30</td>"));
		String a = "无法发送到 a@example.com</td>", b = "无法发送到 b@example.com</td>", c = "无法发送到 c@example.com</td>";
		// Recipients appear in the order they were added: a, then b, then c.
		assertTrue(html.indexOf(a) < html.indexOf(b) && html.indexOf(b) < html.indexOf(c));
		// The English note is the reply with its leading code removed; "550 Host or domain name
		// not found" gives "Host or domain name not found".
		assertTrue(html.indexOf("收信人域名不存在。<br />英文说明:Host or domain name not found</td>") > html.indexOf(a));
		assertTrue(html.indexOf("这封邮件被收件人拒绝了，可能是对方设置了黑名单。<br />英文说明:sender reject &lt;x&gt;</td>") > html.indexOf(b));
		// A null description is shown as "Unknown error", under the generic transfer failure text.
		assertTrue(html.indexOf("邮件传输失败<br />英文说明:Unknown error</td>") > html.indexOf(c));
		assertTrue(html.indexOf("邮件传输失败<br />英文说明:Connection reset</td>") > html.indexOf("无法发送到 d@example.com</td>"));
	}
}
