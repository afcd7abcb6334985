/*
 * Classifies HTML tag names and attributes into OK, INVALID_TAG_ONLY or INVALID_ALL.
 * checkValidHtmlTagName looks the lowercased name up in two static sets and handles style and
 * iframe specially. checkValidHtmlTagAttr flags attribute names shaped like event handlers and
 * values containing expression(...). The two sets are filled lazily on first use, each under its
 * own lock and guarded by a volatile ready flag.
 */
package fai.comm.util;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.nodes.TagNode;

public class Sec {
	public final static class Errno{
		public final static int OK = 0;
		public final static int INVALID_ALL = 1;
		public final static int INVALID_TAG_ONLY = 2;
	}
	
	public static int checkValidHtmlTagName(String name, boolean allowStyle, RichEncoder.Option option, TagNode tag) {
		// Lowercasing makes every name check case-insensitive.
		name = name.toLowerCase();
		
		// The flag is read without the lock and set only after the set is filled, so a thread that
		// sees true also sees the full set.
		if( !s_invalidHtmlTag1Ready ) {
			synchronized( s_invalidHtmlTag1 ) {
				if( s_invalidHtmlTag1.isEmpty() ) {
					s_invalidHtmlTag1.add("meta");
					s_invalidHtmlTag1.add("script");	
					s_invalidHtmlTag1.add("link");
					s_invalidHtmlTag1.add("iframe");
					s_invalidHtmlTag1.add("noscript");
					s_invalidHtmlTag1.add("base");
				}
				s_invalidHtmlTag1Ready = true;
			}
		}
		
		boolean isMainVideoDomain = false;
		// An iframe can pass early only when an option is given, originalSafeMode is off and the
		// tag is present. If RichEncoder.isMainVideoDomain rejects it, the iframe falls through to
		// the first set and gets INVALID_ALL.
		if(name.equals("iframe") && option != null && !option.originalSafeMode && tag != null) {
			String url = tag.getAttribute("src");
			if(tag.toHtml().trim().toLowerCase().equals("</iframe>")) {
				return Errno.OK;	// 单独的iframe结束标签直接放行
			}
			
			isMainVideoDomain = RichEncoder.isMainVideoDomain(option.isSiteFreeVer, url, option.isSite, option.faiUsrList, tag, option);
			if(isMainVideoDomain)    return Errno.OK;
			
		}
		if( !s_invalidHtmlTag2Ready ) {
			synchronized( s_invalidHtmlTag2 ) {
				if( s_invalidHtmlTag2.isEmpty() ) {
					s_invalidHtmlTag2.add("html");
					s_invalidHtmlTag2.add("head");
					s_invalidHtmlTag2.add("body");
					s_invalidHtmlTag2.add("form");
				}
				s_invalidHtmlTag2Ready = true;
			}
		}
		
		if( s_invalidHtmlTag1.contains(name) ) {
			return Errno.INVALID_ALL;
		}
		
		// style is rejected as INVALID_ALL unless the caller allows it.
		if( !allowStyle && name.equals("style") ) {
			return Errno.INVALID_ALL;
		}
		
		if( s_invalidHtmlTag2.contains(name) ) {
			return Errno.INVALID_TAG_ONLY;
		}
		
		return Errno.OK;
	}
	
	public static int checkValidHtmlTagAttr(String name, String value) {
		if( null==name || null==value ) {
			return Errno.OK;
		}
		
		// Full, case-insensitive match on names that begin with "on" after any run of backslashes,
		// such as "onClick" or "\onload". "on" on its own does not match, because at least one
		// more character is needed.
		Pattern pattern = Pattern.compile("(\\\\)*on.+",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(name);
		if (matcher.matches()){
			Log.logErr("not support tag attr on.%s", name);
			return Errno.INVALID_TAG_ONLY;
		}
		
		// Rejects a value that contains "expression" followed later by "(", at least one character
		// and ")", for example "expression(1+1)".
		pattern = Pattern.compile(".*expression.*\\(.+\\).*",Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(value);
		if (matcher.matches()){
			Log.logErr("not support tag attr expression.%s", value);
			return Errno.INVALID_TAG_ONLY;
		}
		
		return Errno.OK;
	}
	
	private static Set<String> s_invalidHtmlTag1 = new TreeSet<String>();
	private static Set<String> s_invalidHtmlTag2 = new TreeSet<String>();
	// 填好之后才置true, 未置true时在锁内检查和填充
	private static volatile boolean s_invalidHtmlTag1Ready = false;
	private static volatile boolean s_invalidHtmlTag2Ready = false;
}
