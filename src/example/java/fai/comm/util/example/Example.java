/*
 * Builds four Params with id, name and price, writes the list to JSON and parses it back. It then
 * keeps the parsed entries that the price matcher accepts, sorts them with a price comparator, and
 * prints the JSON, the matcher's own JSON and the result.
 */
package fai.comm.util.example;

import fai.comm.util.FaiList;
import fai.comm.util.Param;
import fai.comm.util.ParamComparator;
import fai.comm.util.ParamMatcher;

// 示例: 构造几个 Param, 转成 json 再解析回来, 用 ParamMatcher 过滤, 用 ParamComparator 排序
public class Example
{
	public static void main(String[] args)
	{
		FaiList<Param> list = new FaiList<Param>();
		list.add(new Param().setInt("id", 1).setString("name", "apple").setDouble("price", 3.5));
		list.add(new Param().setInt("id", 2).setString("name", "banana").setDouble("price", 1.2));
		list.add(new Param().setInt("id", 3).setString("name", "cherry").setDouble("price", 8.0));
		list.add(new Param().setInt("id", 4).setString("name", "date").setDouble("price", 5.9));

		String json = list.toJson();
		System.out.println("json:     " + json);
		// From here on the code works on the parsed copy, not on the list built above, so
		// filtering and sorting run on Params rebuilt from the JSON text.
		FaiList<Param> parsed = FaiList.parseParamList(json);

		ParamMatcher matcher = new ParamMatcher("price", ParamMatcher.GT, 2.0);
		ParamComparator comparator = new ParamComparator("price", true);
		FaiList<Param> result = new FaiList<Param>();
		for (Param p : parsed)
		{
			if (matcher.match(p))
				result.add(p);
		}
		// Sorts only the filtered list, so only the entries that passed the matcher are ordered.
		comparator.sort(result);
		System.out.println("matcher:  " + matcher.toJson());
		System.out.println("result:   " + result.toJson());
	}
}
