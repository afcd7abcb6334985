/*
 * Loads the pinyin table that ships with the library into ConfPool once, then checks PinyinUtil
 * lookups in its three case modes. The lookups cover a single character, the first reading of a
 * string, every reading of a character, and whole strings that mix Chinese, digits and Latin
 * letters.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class PinyinUtilTest
{
	@BeforeClass
	public static void useShippedTable() throws Exception
	{
		// 随库发布的拼音表 (src/main/resources/fai/comm/util/pinyin.conf)
		ConfPool.setConf("pinyinDb", new File(PinyinUtil.class.getResource("pinyin.conf").toURI()).getPath());
	}

	@Test
	public void pinyinInTheThreeModes()
	{
		// The boolean adds the tone number to each reading. A non-Chinese character comes back
		// unchanged even in UPPERCASE mode.
		assertEquals("xing2", PinyinUtil.getFirstPinyin('行', PinyinUtil.Mode.LOWERCASE, true));
		assertEquals("Xing", PinyinUtil.getFirstPinyin('行', PinyinUtil.Mode.FIRSTCAPITALIZE, false));
		assertEquals("a", PinyinUtil.getFirstPinyin('a', PinyinUtil.Mode.UPPERCASE, false));
		assertEquals("WEI", PinyinUtil.getfirstPinyin("微信", PinyinUtil.Mode.UPPERCASE, false));
		assertNull(PinyinUtil.getfirstPinyin("", PinyinUtil.Mode.UPPERCASE, false));
		// getStringStriped joins every reading of the character, five for 行 here. toPinyin passes
		// digits and Latin letters through as they are.
		assertEquals("xing2hang2hang4xing4heng2", PinyinUtil.getStringStriped("行", PinyinUtil.Mode.LOWERCASE, true));
		assertEquals("zhou1shi4", PinyinUtil.toPinyin("州市", PinyinUtil.Mode.LOWERCASE, true));
		assertEquals("ZhouShi1", PinyinUtil.toPinyin("州市1", PinyinUtil.Mode.FIRSTCAPITALIZE, false));
		assertEquals("ZHOUSHIa", PinyinUtil.toPinyin("州市a", PinyinUtil.Mode.UPPERCASE, false));
	}
}
