/*
 * Builds the HTML body of a Chinese-language notice for a returned mail. getBounceTemplate first
 * writes a header table with the subject and send time. Then, for each MailBounceInfo,
 * analyzeBounceCode turns its raw error text into a Param holding cause, message and suggested
 * solution under the MailBounceKey names, and one table is rendered per recipient. The subject,
 * recipient and message text pass through escapeHtml before they enter the markup.
 */
package fai.comm.util;

import java.util.Calendar;

public class MailTemplate {
    /**邮件地址不存在或者错误*/
    public static final int ERROR_CODE_550 = 550;
    /**邮箱空间不足*/
	public static final int ERROR_CODE_552 = 552;
	/**邮件被拒绝*/
	public static final int ERROR_CODE_553 = 553;
	/**邮件传输错误*/
	public static final int ERROR_CODE_554 = 554;
	/**抽风错误*/
	public static final int ERROR_CODE_451 = 451;
	
	/**退件类型的key*/
	public static final class MailBounceKey {
	    /**
	     * Param keys written by analyzeBounceCode and read back by getBounceTemplate; CAUSE and
	     * SOLUTION hold fixed Chinese text, while MESSAGE holds the server's own wording.
	     */
	    public static final String CAUSE = "cause";
	    public static final String MESSAGE = "message";
	    public static final String SOLUTION = "solution";
	}
	
	/**退件信息*/
	public static final class MailBounceInfo {
	    public String recipient;
	    /**
	     * Raw server reply, read as a three-digit code, one separator character, then text, e.g.
	     * "550 user unknown"; it may be null.
	     */
	    public String errorMessage;
	    
	    public MailBounceInfo(){}
	    
	    public MailBounceInfo(String recipient, String errorMessage) {
	        this.recipient = recipient;
	        this.errorMessage = errorMessage;
	    }
	}

	/**
	 * 根据退信原因获取邮件退信模板
	 */
	public static String getBounceTemplate(String subject, Calendar sendDate, FaiList<MailBounceInfo> bounceList){
        StringBuilder template = new StringBuilder(1024);
        template.append("<p style=\"font-size:14px; font-family:verdana; margin:0 0 10px; line-height:22px; text-align:left\">");
        template.append("很抱歉，您发送的邮件被退回，以下是该邮件的相关信息：");
        template.append("</p>");
        template.append("<table style=\"width:90%; border-collapse:collapse; margin:0 0 15px\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        template.append("<tr><td rowspan=\"2\" style=\"width:120px; font-family:verdana; font-size:14px; font-weight:bold; text-align:center; background:#E0ECF9; border:1px solid #C1D9F3\">");
        template.append("被退回邮件");
        template.append("</td><td style=\"border:1px solid #C1D9F3; font-family:verdana; padding:5px 15px; line-height:20px; font-size:14px;\">主 题：");
        // The subject is escaped so that markup characters in it show as text; a null subject is
        // printed as the word null, through escapeHtml.
        template.append(escapeHtml(subject));
        template.append("</td></tr><tr>");
        template.append("<td style=\"border:1px solid #C1D9F3; font-family:verdana; padding:5px 15px; line-height:20px; font-size:14px;\">时 间：");
        // The send time is formatted by Parser.parseString and appended without escaping.
        template.append(Parser.parseString(sendDate));
        template.append("</td></tr></table>");
        // One table is written per bounced recipient, in list order, and an empty list yields only
        // the header; bounceList itself must not be null, since size() is called on it.
        for (int i = 0; i < bounceList.size(); i++) {
            MailBounceInfo bounceInfo = bounceList.get(i);
            Param info = analyzeBounceCode(bounceInfo.errorMessage);
            template.append("<table style=\"width:90%; border-collapse:collapse; margin:0 0 10px\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            template.append("<tbody><tr>");
            template.append("<td colspan=\"2\" style=\"font-size:14px;font-weight:bold;padding:5px 10px;border:1px solid #C1D9F3; background:#C1D9F3\">");
            template.append("无法发送到 ");
            template.append(escapeHtml(bounceInfo.recipient));
            template.append("</td></tr><tr>");
            template.append("<td style=\"width:120px;font-size:14px;text-align:center; background:#EFF5FB; border:1px solid #C1D9F3\">退信原因</td>");
            template.append("<td style=\"border:1px solid #C1D9F3; font-family:verdana; padding:5px 15px; line-height:20px; font-size:14px;\">");
            // Cause and solution are fixed strings from analyzeBounceCode, so only the server
            // message is escaped.
            template.append(info.getString(MailBounceKey.CAUSE));
            template.append("<br />英文说明:");
            template.append(escapeHtml(info.getString(MailBounceKey.MESSAGE)));
            template.append("</td></tr><tr>");
            template.append("<td style=\"width:120px;font-size:14px;text-align:center; background:#EFF5FB; border:1px solid #C1D9F3\">建议解决方案</td>");
            template.append("<td style=\"border:1px solid #C1D9F3; font-family:verdana; padding:5px 15px; line-height:20px; font-size:14px;\">");
            template.append(info.getString(MailBounceKey.SOLUTION));
            template.append("</tr></tbody></table>");
        }
	    return template.toString();
	}
	
	private static String escapeHtml(String text) {
	    // String.valueOf turns null into the text "null", so this method never returns null; the
	    // extra 16 of capacity leaves room for the longer entities.
	    String value = String.valueOf(text);
	    StringBuilder sb = new StringBuilder(value.length() + 16);
	    for (int i = 0; i < value.length(); i++) {
	        char c = value.charAt(i);
	        // Replaces the five HTML-significant characters with entities, e.g. a<b becomes
	        // a&lt;b; every other character, non-ASCII included, is copied unchanged.
	        switch (c) {
	            case '&': sb.append("&amp;"); break;
	            case '<': sb.append("&lt;"); break;
	            case '>': sb.append("&gt;"); break;
	            case '"': sb.append("&quot;"); break;
	            case '\'': sb.append("&#39;"); break;
	            default: sb.append(c); break;
	        }
	    }
	    return sb.toString();
	}
	
	private static Param analyzeBounceCode(String message){
	    // Defaults: a null message, or one without a leading code, is treated as a generic 554
	    // transfer failure.
	    int errorCode = ERROR_CODE_554;
	    String errorMessaage = "Unknown error";
	    if(message != null){
	        // Only a message longer than three characters whose first three characters pass
	        // Str.isNum is split. "550 host or domain name not found" gives code 550 and the
	        // message "host or domain name not found", because the character at index 3 is skipped
	        // as a separator.
	        if(message.length() > 3 && Str.isNum(message.substring(0, 3))){
    	        errorCode = Integer.parseInt(message.substring(0, 3));
    	        errorMessaage = message.substring(4,message.length());
	        }else {
	            // Without a leading code, the whole text becomes the message and the 554 branch
	            // decides the cause.
	            errorMessaage = message;
	        }
	    }
	    Param info = new Param();
	    // The message is stored before lower-casing, so the displayed text keeps its original
	    // case.
	    info.setString(MailBounceKey.MESSAGE, errorMessaage);
	    // Keyword checks below run on the lower-cased full text, code included, so they ignore
	    // case; null becomes an empty string, so contains is never called on null.
	    message = (message == null) ? "" : message.toLowerCase();
        // A parsed code not listed here, such as 421, falls through to the default network-error
        // text.
        switch (errorCode) {
            case ERROR_CODE_550:
                if(message.contains("host or domain name not found")) {
                    info.setString(MailBounceKey.CAUSE, "收信人域名不存在。");
                    info.setString(MailBounceKey.SOLUTION, "请检查您的输入是否正确，或者和收信人确认其域名是否到期。");
                }else {
                    info.setString(MailBounceKey.CAUSE, "收件人的邮件地址不存在。");
                    info.setString(MailBounceKey.SOLUTION, "请联系您的收件人，重新核实邮箱地址，或发送到其他收信邮箱。");
                }
                break;
            case ERROR_CODE_552:
                info.setString(MailBounceKey.CAUSE, "邮箱空间不足或者邮件大小超出限制。");
                info.setString(MailBounceKey.SOLUTION, "请检查发送附件或者邮件超过限定大小。");
                break;
            case ERROR_CODE_553:
                if(message.contains("sender reject")){
                    info.setString(MailBounceKey.CAUSE, "这封邮件被收件人拒绝了，可能是对方设置了黑名单。");
                    info.setString(MailBounceKey.SOLUTION, "建议您向邮件管理员反馈或用其它方式联系收件人。");
                }else{
                    info.setString(MailBounceKey.CAUSE, "邮件被收件人拒绝了。");
                    info.setString(MailBounceKey.SOLUTION, "建议您请联系收件人或对方管理员帮你想想办法吧。");
                }
                break;
            case ERROR_CODE_554:
                if(message.contains("timed out") || message.contains("time out")) {
                    info.setString(MailBounceKey.CAUSE, "连接超时。");
                    info.setString(MailBounceKey.SOLUTION, "建议您向邮件管理员反馈或用其它方式联系收件人。");                    
                }else{
                    info.setString(MailBounceKey.CAUSE, "邮件传输失败");
                    info.setString(MailBounceKey.SOLUTION, "建议您向邮件管理员反馈或用其它方式联系收件人。");
                }
                break;
            case ERROR_CODE_451:
                    info.setString(MailBounceKey.CAUSE, "邮件传输失败");
                    info.setString(MailBounceKey.SOLUTION, "建议您向邮件管理员反馈或用其它方式联系收件人。");
                break;
            default:
                info.setString(MailBounceKey.CAUSE, "网络异常");
                info.setString(MailBounceKey.SOLUTION, "建议您联系客服提交退信反馈信息，我们将根据您反馈的信息为您解决此退信问题。");
                break;
        }
	    return info;
	}
}
