/*
 * Checks Gfw's audit log writers by reading back the files they append to, and also its keyword
 * tree, option-type lists and GfwCompoundWordsHelper. The read helper works out the hourly or
 * half-hourly file name from both the start time and the current time, so a record written across
 * a boundary is still found. Records are told apart by a random aid, because the log directories
 * are shared with every earlier run.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class GfwTest
{
	// 写入前后各算一次文件名（跨半点/整点时两个文件都读）
	private static String read(String dir, long t0, boolean halfHour, String tail) throws Exception
	{
		Set<String> names = new HashSet<String>();
		// The set merges the two names into one when no boundary was crossed, so no file is read
		// twice.
		for (long t : new long[] {t0, System.currentTimeMillis()}) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t);
			String name = new SimpleDateFormat("yyyyMMddHH").format(c.getTime());
			if (halfHour) {
				// Half-hour names add 00 or 30 after the hour, so 14:45 falls in the file for 14
				// plus 30.
				name += c.get(Calendar.MINUTE) < 30 ? "00" : "30";
			}
			names.add(name + tail);
		}
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			File file = new File(dir, name);
			if (file.isFile()) {
				sb.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}

	@Test
	public void auditLogsAppendTheirRecords() throws Exception
	{
		// A per-run aid lets contains() pick out this run's lines among older records in the same
		// files.
		int aid = 1000000 + Sys.random() % 1000000;
		long t0 = System.currentTimeMillis();

		// The value is escaped in the log, with quotes written as \" and the newline as \n, so a
		// record takes exactly two lines: a JSON-like header, then v= and the value.
		assertEquals(0, Gfw.writeGfwLog(Gfw.Type.NEWS, aid, 2, 3, "title", "say \"hi\"\nbye"));
		FaiList<Param> list = new FaiList<Param>();
		list.add(new Param().setInt(Gfw.Info.AID, aid).setInt(Gfw.Info.ID, 4).setString(Gfw.Info.KEY, "k").setString(Gfw.Info.VALUE, "v1"));
		list.add(new Param().setInt(Gfw.Info.AID, aid).setInt(Gfw.Info.ID, 5).setString(Gfw.Info.KEY, "k"));	// 无值不记
		// Type -1 lands in the _unknow file, a Param without VALUE writes nothing, and an empty
		// list returns -2.
		assertEquals(0, Gfw.writeGfwLog(-1, list));
		assertEquals(-2, Gfw.writeGfwLog(Gfw.Type.NEWS, new FaiList<Param>()));

		String news = read("/home/faier/logs/gfw/", t0, true, "_news.gfw");
		assertTrue(news, news.contains("{\"a\":" + aid + ",\"i\":3,\"f\":2,\"k\":\"title\"}\nv=say \\\"hi\\\"\\nbye\n"));
		String unknown = read("/home/faier/logs/gfw/", t0, true, "_unknow.gfw");
		assertTrue(unknown, unknown.contains("{\"a\":" + aid + ",\"i\":4,\"f\":0,\"k\":\"k\"}\nv=v1\n"));
		assertFalse(unknown.contains("{\"a\":" + aid + ",\"i\":5,"));

		Param file = new Param().setInt(Gfw.FileLog.AID, aid).setInt(Gfw.FileLog.APP, 1).setInt(Gfw.FileLog.FOLDER_ID, 2)
			.setString(Gfw.FileLog.FILE_ID, "ABC").setInt(Gfw.FileLog.FILE_TYPE, 3).setInt(Gfw.FileLog.FILE_SIZE, 1024)
			.setInt(Gfw.FileLog.LOG_TIME, 1700000000);
		assertEquals(0, Gfw.writeFileLog(file));
		// A Param without the fields returns -2; a full one is written as one space-separated line
		// in the order AID, APP, FOLDER_ID, FILE_ID, FILE_TYPE, FILE_SIZE, LOG_TIME.
		assertEquals(-2, Gfw.writeFileLog(new Param()));
		assertTrue(read("/home/faier/logs/fileUpload/", t0, false, ".fileupload").contains(aid + " 1 2 ABC 3 1024 1700000000\n"));

		assertEquals(0, Gfw.writeKwCheckLog(aid, 8, 9));
		assertTrue(read("/home/faier/logs/kwCheck/", t0, false, ".log").contains(aid + " 8 9 "));
	}

	@Test
	public void keyWordTreeAndOptionTypes()
	{
		// init builds one nested map per character; each node's isEnd is "1" where a word ends and
		// "0" otherwise, so ab and abc share the a→b path.
		Map<?, ?> tree = Gfw.KeyWord.init(new HashSet<String>(Arrays.asList("abc", "ab", "b")));
		Map<?, ?> a = (Map<?, ?>) tree.get('a');
		Map<?, ?> ab = (Map<?, ?>) a.get('b');
		assertEquals("0", a.get("isEnd"));
		assertEquals("1", ab.get("isEnd"));
		assertEquals("1", ((Map<?, ?>) ab.get('c')).get("isEnd"));
		assertEquals("1", ((Map<?, ?>) tree.get('b')).get("isEnd"));
		// Only the first characters, a and b, sit at the top level.
		assertEquals(2, tree.size());

		// Each key maps to a list of prefixes; an unknown key gives null.
		assertTrue(Gfw.getOptionType(Gfw.Type.SITE_KEY).contains(Gfw.Type.NEWS_PREFIX));
		assertEquals(new FaiList<String>(Arrays.asList(Gfw.Type.KTU_OTHER_PREFIX, Gfw.Type.KTU_MODULE_CONTENT_PREFIX)), Gfw.getOptionType(Gfw.Type.KTU_KEY));
		assertNull(Gfw.getOptionType("nope"));
	}

	@Test
	public void compoundWordsFoundWhenAllPartsAppear()
	{
		GfwCompoundWordsHelper helper = new GfwCompoundWordsHelper(new HashSet<String>(Arrays.asList("a;b", "c;d", "e")));
		FaiList<String> found = new FaiList<String>(Arrays.asList("a", "x", "b", "c", "e"));
		// A compound word counts only when every ;-separated part is in the found list: a;b
		// qualifies, single-part e needs only itself, and c;d lacks d; the map form reports a
		// count per word.
		assertEquals(new HashSet<String>(Arrays.asList("a;b", "e")), helper.getCompoundWordSet(found));
		assertEquals(1, (int) helper.getCompoundWordMap(found).get("a;b"));
		// 上次匹配的部分不带到下一次
		assertEquals(new HashSet<String>(), helper.getCompoundWordSet(new FaiList<String>(Arrays.asList("d"))));
		assertTrue(helper.getCompoundWordSet(new FaiList<String>()).isEmpty());
	}
}
