/*
 * Three independent checks that report whether HTML text contains a script block referring to a
 * particular external script. Each compiles its regex per call and searches anywhere in the text;
 * null text gives false.
 */
package fai.comm.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validate {
	public final static boolean existAlimamaAD(String sourceText){
		if (sourceText == null)	return false;
		
		// An opening script tag whose src is exactly the quoted address, followed by at least one
		// character before the closing tag. (?s) lets the match span line breaks.
		String regEx = "<script[^\\>]*src=\"http://a.alimama.cn/inf.js\"(?s)(.+?)</script>";
		Pattern pat=Pattern.compile(regEx);
		Matcher matcher = pat.matcher(sourceText);
		if(matcher.find()){
			return true;
		}else{
			return false;
		}
	}
	public final static boolean existAlimamaTK(String sourceText){
		if (sourceText == null)	return false;
		
		// The address may appear anywhere after the tag name, because (?s).* can run across
		// attributes and lines.
		String regEx = "<script[^\\>](?s).*\"http://a.alimama.cn/tkapi.js\"(?s)(.+?)</script>";
		Pattern pat=Pattern.compile(regEx);
		Matcher matcher = pat.matcher(sourceText);
		if(matcher.find()){
			return true;
		}else{
			return false;
		}
	}
	public final static boolean existBaiduHm(String sourceText){
		if (sourceText == null)	return false;
		
		// Needs two markers in this order inside one script block.
		String regEx = "<script[^\\>](?s).*_bdhmProtocol(?s).*hm.baidu.com/h.js(?s)(.+?)</script>";
		Pattern pat=Pattern.compile(regEx);
		Matcher matcher = pat.matcher(sourceText);
		if(matcher.find()){
			return true;
		}else{
			return false;
		}
	}
}
