/*
 * Tests Searcher on a list of five Params. It covers filtering with a ParamMatcher, sorting with a
 * ParamComparator, paging with start and limit, and the pre-paging count in totalSize. It also
 * covers the value, word and keyword list helpers and a SearchArg round trip through FaiBuffer.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearcherTest
{
	private static FaiList<Param> list()
	{
		FaiList<Param> list = new FaiList<Param>();
		String[] names = { "red apple", "green pear", "red cherry", "blue plum", "Red wine" };
		for (int i = 0; i < names.length; i++) {
			// lid alternates 0,1,0,1,0, and n = (i*7)%5 gives 0,2,4,1,3 for ids 1 to 5.
			list.add(new Param().setInt("id", i + 1).setInt("lid", i % 2).setInt("n", (i * 7) % 5)
					.setString("name", names[i]));
		}
		return list;
	}

	private static String ids(FaiList<Param> list)
	{
		StringBuilder ids = new StringBuilder();
		for (Param p : list) {
			ids.append(p.getInt("id"));
		}
		return ids.toString();
	}

	private static SearchArg arg()
	{
		SearchArg arg = new SearchArg();
		arg.matcher = new ParamMatcher("name", ParamMatcher.LK, "red");	// ids 1 3 5, n 0 4 3
		// true sorts descending, as the "n desc" from getSql shows. The matches sort as ids 3,5,1
		// (n 4,3,0), and start 1 with limit 1 leaves id 5.
		arg.cmpor = new ParamComparator("n", true);
		arg.start = 1;
		arg.limit = 1;
		arg.totalSize = new Ref<Integer>();
		return arg;
	}

	@Test
	public void filterSortPageAndCount()
	{
		SearchArg arg = arg();
		Searcher searcher = new Searcher(arg);
		assertEquals("5", ids(searcher.getParamList(list())));
		// totalSize counts all three matches before paging.
		assertEquals(Integer.valueOf(3), arg.totalSize.value);
		// Setting start and limit to -1 turns off paging, so all three matches come back in sorted
		// order.
		searcher.setStart(-1);
		searcher.setLimit(-1);
		assertEquals("351", ids(searcher.getParamList(list())));
		assertEquals(5, new Searcher().getParamList(list()).size());
	}

	@Test
	public void valueWordAndKeywordLists()
	{
		Searcher searcher = new Searcher();
		searcher.setStart(1);
		searcher.setLimit(2);
		Ref<Integer> total = new Ref<Integer>();
		searcher.setTotalSize(total);
		// The distinct n values in order are 0 to 4, so start 1 with limit 2 gives "1" and "2",
		// and the total is 5. getObjectValueList gives the same values as numbers.
		assertEquals("[\"1\",\"2\"]", searcher.getValueList(list(), "n").toJson());
		assertEquals(Integer.valueOf(5), total.value);
		assertEquals("[1,2]", searcher.getObjectValueList(list(), "n").toJson());
		// Words are split from the names and kept case-sensitive: Red, apple, blue, cherry, green,
		// pear, plum, red, wine. That is 9 in string order, and start 1 with limit 2 gives apple
		// and blue.
		assertEquals("[\"apple\",\"blue\"]", searcher.getWordList(list(), "name").toJson());
		assertEquals(Integer.valueOf(9), total.value);

		FaiList<Param> keyListWithLid = new FaiList<Param>();
		keyListWithLid.add(new Param().setInt("lid", 0).setList("keyList", new FaiList<String>(java.util.Arrays.asList("name"))));
		searcher.setStart(0);
		assertEquals("[\"red apple\"]", searcher.getKeywordList(list(), keyListWithLid, "P").toJson());
	}

	@Test
	public void searchArgToBufferAndBack()
	{
		FaiBuffer buf = new FaiBuffer();
		// toBuffer with key 3 returns 0. After flip, parseSearchArg returns start, limit, the
		// matcher, the sort order and a new totalSize Ref, which the search below fills in.
		assertEquals(0, arg().toBuffer(buf, 3));
		buf.buffer().flip();
		Ref<Integer> keyRef = new Ref<Integer>();
		SearchArg back = SearchArg.parseSearchArg(buf, keyRef);
		assertEquals(Integer.valueOf(3), keyRef.value);
		assertEquals(1, back.start);
		assertEquals(1, back.limit);
		assertTrue(arg().matcher.equals(back.matcher));
		assertEquals("n desc", back.cmpor.getSql());
		assertNotNull(back.totalSize);
		assertEquals("5", ids(new Searcher(back).getParamList(list())));
		assertEquals(Integer.valueOf(3), back.totalSize.value);
	}
}
