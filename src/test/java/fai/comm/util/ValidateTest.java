/*
 * Checks that each Validate detector accepts its own HTML snippet, rejects another detector's
 * snippet or plain script markup, and returns false for null.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ValidateTest
{
	@Test
	public void findsAdAndStatSnippets()
	{
		String ad = "<div><script type=\"text/javascript\" src=\"http://a.alimama.cn/inf.js\"> </script></div>";
		// Unlike ad, this snippet names the script inside inline code, not in a src attribute, and
		// the AD check is expected to reject it.
		String tk = "<p>x</p><script type=\"text/javascript\">var s=\"http://a.alimama.cn/tkapi.js\";go();</script>";
		String hm = "<script type=\"text/javascript\">var _bdhmProtocol = ((\"https:\" == document.location.protocol) ? \" https://\" : \" http://\");\n"
			+ "document.write(unescape(\"%3Cscript src='\" + _bdhmProtocol + \"hm.baidu.com/h.js%3Fabc' type='text/javascript'%3E%3C/script%3E\"));\n</script>";
		String plain = "<p>hello</p><script src=\"/js/a.js\"></script>";

		assertTrue(Validate.existAlimamaAD(ad));
		assertFalse(Validate.existAlimamaAD(tk));
		assertTrue(Validate.existAlimamaTK(tk));
		assertFalse(Validate.existAlimamaTK(ad));
		assertTrue(Validate.existBaiduHm(hm));
		assertFalse(Validate.existBaiduHm(plain));
		assertFalse(Validate.existAlimamaAD(null));
	}
}
