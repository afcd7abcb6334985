/*
 * Checks the code tables of Lcid and HdErrno: known codes map to their own texts and unknown codes
 * get fallback texts.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

// Lcid、HdErrno 的码表
public class CodeTableTest
{
	@Test
	public void lcidKnownAndUnknown()
	{
		assertEquals("en", Lcid.getLanCode(Lcid.EN));
		assertEquals("English", Lcid.getName(Lcid.EN));
		assertEquals("英文版", Lcid.getDesc(Lcid.EN));
		// An id the table does not hold falls back to the Chinese entry for all three getters.
		assertEquals("cn", Lcid.getLanCode(0x9999));
		assertEquals("中文", Lcid.getName(0x9999));
		assertEquals("中文版", Lcid.getDesc(0x9999));
	}

	@Test
	public void hdErrInfoKnownAndUnknown()
	{
		assertEquals("该奖品对应的卡券已被玩家删除, 无法核销", HdErrno.getErrInfo(HdErrno.WxErrno.WXCARD_INVALID));
		assertEquals("参数错误, 再次尝试后失败请联系客服", HdErrno.getErrInfo(HdErrno.WxErrno.ILLEGAL_APPID));
		// An errno not in the table gets the generic busy message.
		assertEquals("系统繁忙, 请稍候再试", HdErrno.getErrInfo(-12345));
	}
}
