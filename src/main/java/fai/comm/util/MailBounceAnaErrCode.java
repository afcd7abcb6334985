package fai.comm.util;

public class MailBounceAnaErrCode {

	public static class SmtpErrno{
		/**
		 * [rfc821]-Note: Indicates status about either the entire system
		 * or more specific information regarding the next command.<br>
		 * 1. Help Message<br>
		 * 2. System status
		 */
		public static final int ERROR_CODE_211 = 211;

		/** [rfc821]-Note: Help Message (most of the time). */
		public static final int ERROR_CODE_214 = 214;

		/**
		 * [rfc821]-Note: Issued at server side upon successfully connecting
		 * or resuming an SMTP session.
		 */
		public static final int ERROR_CODE_220 = 220;

		/** [rfc821]-Note: Successfully completed the SMTP session. */
		public static final int ERROR_CODE_221 = 221;

		/** [rfc821]-Note: The command is successfully executed. */
		public static final int ERROR_CODE_250 = 250;

		/**
		 * [rfc821]-Note: The network address of the intended recipient
		 * cannot be determined by the server. However, it attempts
		 * to forward the message to that recipient automatically.
		 * This could be because the user/mailbox resides on a
		 * different host.
		 */
		public static final int ERROR_CODE_251 = 251;

		/**
		 * [rfc821]-Note: At server-side. Usually, the code indicates that
		 * server is ready to receive the client SMTP server for
		 * message submission.
		 */
		public static final int ERROR_CODE_354 = 354;

		/**
		 * [rfc821]-Note: At server-side. Indicates forced closing of SMTP session.
		 */
		public static final int ERROR_CODE_421 = 421;

		/**
		 * [rfc821]-Note: The requested mail operation fails and the remote
		 * mailbox is not available or busy. The operation may be
		 * retried later.
		 */
		public static final int ERROR_CODE_450 = 450;

		/**
		 * [rfc821]-Note: Indicates that requested mail operation is
		 * aborted. Additionally, there could also be local
		 * error(s), such as disk failure, out of space error,
		 * stack overflow, and others locally.
		 */
		public static final int ERROR_CODE_451 = 451;

		public static final int ERROR_CODE_452 = 452;

		public static final int ERROR_CODE_500 = 500;

		/**
		 * [rfc821]-Note: <br>1. Indicates invalid/improperly formatted command.
		 * <br>2. Incorrect email format.
		 */
		public static final int ERROR_CODE_501 = 501;

		public static final int ERROR_CODE_502 = 502;

		/** [rfc821]-Note: The specified command sequence is not complied to. */
		public static final int ERROR_CODE_503 = 503;

		/**
		 * [rfc821]-Note: The requested operation is valid but also an
		 * unimplemented parameter is present.
		 */
		public static final int ERROR_CODE_504 = 504;

		/**
		 * Indicates that authentication is failed and the
		 * client is denied access.
		 */
		public static final int ERROR_CODE_535 = 535;

		/** [rfc821]-Note: Indicates that invalid/improper address or the addressed user is not available locally.*/

		public static final int ERROR_CODE_550 = 550;

		/**
		 * [rfc821]-Note: The address provided forwards to an external mail
		 * server address.
		 */
		public static final int ERROR_CODE_551 = 551;

		/**
		 * [rfc821]-Note: Indicates that allotted storage space by the recipient is
		 * exceeded.
		 */
		public static final int ERROR_CODE_552 = 552;

		/**
		 * [rfc821]-Note: Indicates that the email address of the sender
		 * client is invalidly used.
		 */
		public static final int ERROR_CODE_553 = 553;

		/**
		 * [rfc821]-Note: The transaction fails in the SMTP greeting
		 * sequence or SMTP transaction has failed.
		 */
		public static final int ERROR_CODE_554 = 554;
	}

	/**
	 * Splits a raw SMTP reply into its numeric code and trimmed text, e.g. "550 5.1.1 User
	 * unknown" gives (550, "5.1.1 User unknown"). Null, empty, separator-less or non-numeric input
	 * keeps the default (554, "Unknow Error"), so callers always get a code to pass to
	 * analyzeErrorCode.
	 */
	public static Pair<Integer, String> splitResponse(String response){
		Pair<Integer, String> codeMsg = new Pair<>(SmtpErrno.ERROR_CODE_554, "Unknow Error");
		if(Str.isEmpty(response)){
			return codeMsg;
		}
		char c = 0;
		int spaceIdx = -1;
		for(int i = 0; i < response.length(); i++){
			c = response.charAt(i);
			// A hyphen also ends the code because multi-line SMTP replies write "250-SIZE 1000" on
			// their continuation lines. Only the first separator counts, so later spaces or
			// hyphens stay in the message.
			if(c == ' ' || c == '-'){
				spaceIdx = i;
				break;
			}
		}
		if(spaceIdx != -1){
			String first = response.substring(0, spaceIdx).trim();
			// If the text before the separator is not numeric, both defaults are kept, not just
			// the code.
			if(Str.isNum(first)){
				codeMsg.first = Integer.parseInt(first);
				codeMsg.second = response.substring(spaceIdx+1, response.length()).trim();
			}
		}
		return codeMsg;
	}

	/**
	 * p.first=响应问题描述<br>
	 * p.second=建议解决方法
	 */
	public static Pair<String, String> analyzeErrorCode(int errCode, String message){
		Pair<String, String> solution = new Pair<>();
		// The message must not be null. Matching is done on the lower-cased text, so every phrase
		// tested below must be written in lower case.
		message = message.trim().toLowerCase();
		// Every branch sets both first and second, so the returned pair is never half-filled.
		switch (errCode)
		{
			case SmtpErrno.ERROR_CODE_421:
				solution.first = "邮箱无法提供正常服务。";
				solution.second = "服务器遇到问题，必须关闭传输，建议您向邮件管理员反馈或用其它方式联系收件人。";
				break;
			case SmtpErrno.ERROR_CODE_450:
				solution.first = "邮箱不可用。";
				solution.second = "通常这种情况发生在邮箱忙或被拒绝等，请稍后重试。";
				break;
			case SmtpErrno.ERROR_CODE_451:
				solution.first = "文件存储发生错误";
				solution.second = "系统投递时遇到意外的错误，建议您向邮件管理员反馈或用其它方式联系收件人。";
				break;
			case SmtpErrno.ERROR_CODE_452:
				solution.first = "邮箱空间不足";
				solution.second = "对方邮箱限额满，建议您通过其他方式联系收件方，并通知其清理自己的邮箱。";
				break;
			// The phrases are tested top to bottom and only the first match applies. A new phrase
			// has to go above any earlier, broader phrase that it contains. Unmatched 550 text is
			// treated as an unknown recipient.
			case SmtpErrno.ERROR_CODE_550:
				if(message.contains("mail content denied")){
					solution.first = "邮件被拒绝了。";
					solution.second = "建议您请联系收件人或对方管理员帮你想想办法吧。";
				}
				else if(message.contains("rejected") && !message.contains("mail is rejected by recipients")){
					solution.first = "邮件被拒绝了。";
					solution.second = "建议您请联系收件人或对方管理员帮你想想办法吧。";
				}
				else if(message.contains("connection frequency limited")){
					solution.first = "发信过于频繁。";
					solution.second = "建议您降低频率重新尝试发信。";
				}
				else if(message.contains("connection denied")){
					solution.first = "邮件被拒绝了。";
					solution.second = "可能是网络暂时出现异常，您可以向邮件管理员反馈信息或者稍后重试。";
				}
				else if(message.contains("mx not found")){
					solution.first = "收件人所属域名不存在，邮件无法送达。";
					solution.second = "请联系您的收件人，重新核实邮箱地址，或发送到其他收信邮箱。";
				}
				else if(message.contains("domain conflict")){
					solution.first = "邮件域名记录冲突，无法发送。";
					solution.second = "请联系您的收件人，检查邮件域名记录是否正确，或发送到其他收信邮箱。";
				}
				else if(message.contains("is likely to spam mail")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "请检查邮件内容是否疑似垃圾邮件，建议修改邮件内容再发。";
				}
				else if(message.contains("sender frequency limited")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "请控制您的发信频率，您由于发信过于频繁被对方拒绝。若您存在疑虑请联系我们的客服。";
				}
				else if(message.contains("suspected spam")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "疑似垃圾邮件，大量的垃圾邮件发送自该域名或邮件运营商,请联系我们的邮箱客服";
				}
				else if(message.contains("spf check failed")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "发信域名设置了SPF，但检查未通过验证。如有新增ip，请及时更新SPF记录。";
				}
				else if(message.contains("mail is rejected by recipients")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "用户设置个人黑名单或者过滤器拒收";
				}
				else if(message.contains("mailbox unavailable or access denied")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "您要发送的收件人短时间内收到大量邮件，为避免受到恶意攻击，暂时禁止向该收件人发信。";
				}
				else if(message.contains("mailbox not found")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "您要发送的收件人不存在。若有疑问，请联系我们的客服。";
				}
				else if(message.contains("connection denied")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "该服务器IP的发信频率大幅度超过QQ邮箱限制。若有疑问请联系我们的客服。";
				}
				else if(message.contains("mail content denied")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "该邮件内容涉嫌大量群发，并且被多数用户投诉为垃圾邮件。若有疑问请联系我们的客服。";
				}
				else if(message.contains("ip frequency limited")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "该服务器IP的发信频率超过腾讯邮箱限制。若有疑问请联系我们的客服。";
				}
				else if(message.contains("domain frequency limited")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "该服务器IP的发信频率超过腾讯邮箱限制。若有疑问请联系我们的客服。";
				}
				else if(message.contains("sender frequency limited")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "该发件人的发信频率超过腾讯邮箱限制。若有疑问请联系我们的客服。";
				}
				else if(message.contains("connection frequency limited")){
					solution.first = "邮件被拒绝投递。";
					solution.second = "该服务器IP的发信频率超过腾讯邮箱限制。若有疑问请联系我们的客服。";
				}else{
					solution.first = "收件人的邮件地址不存在。";
					solution.second = "请联系您的收件人，重新核实邮箱地址，或发送到其他收信邮箱。";
				}
				break;
			case SmtpErrno.ERROR_CODE_551:
				solution.first = "收件人不属于本企业邮箱。";
				solution.second = "请联系您的收件人，重新核实邮箱地址，或发送到其他收信邮箱。";
				break;
			// "max box exceeded storage" is tested before "message too large". Other 552 text gets
			// a combined answer that covers both a full mailbox and an oversized message.
			case SmtpErrno.ERROR_CODE_552:
				if(message.contains("max box exceeded storage")){
					solution.first = "收件人的邮箱容量已满。";
					solution.second = "建议您通知收件人清理下邮箱，腾出足够的空间接纳您的邮件。";
				}
				else if(message.contains("message too large")){
					solution.first = "收件人的邮箱容量已满。";
					solution.second = "您所发送的邮件大小超出该邮箱限制。改善建议:缩减邮件大小,避免夹带超大附件。";
				}else{
					solution.first = "邮箱空间不足或者邮件大小超出限制。";
					solution.second = "请检查发送附件或者邮件超过限定大小。";
				}
				break;
			case SmtpErrno.ERROR_CODE_553:
				if(message.contains("sender reject")){
					solution.first = "这封邮件被收件人拒绝了，可能是对方设置了黑名单。";
					solution.second = "建议您向邮件管理员反馈或用其它方式联系收件人。";
				}else{
					solution.first = "邮件被拒绝了。";
					solution.second = "建议您请联系收件人或对方管理员帮你想想办法吧。";
				}
				break;
			// This is also the code splitResponse returns for unparseable replies, so the fallback
			// text here must make sense without a real server code.
			case SmtpErrno.ERROR_CODE_554: // 超时等情况时会进这里
				if(message.contains("timed out")){
					solution.first = "连接超时，网络可能存在异常。";
					solution.second = "请确认您的收件人地址无误，稍后重新尝试发送您的邮件。";
				}
				else if(message.contains("could not connect")){
					solution.first = "连接超时，网络可能存在异常。";
					solution.second = "请确认您的收件人地址无误，稍后重新尝试发送您的邮件。";
				}
				else if(message.contains("refused")){
					solution.first = "邮件被拒绝了。";
					solution.second = "可能是网络暂时出现异常，您可以向邮件管理员反馈信息或者稍后重试。";
				}
				else{
					solution.first = "邮件传输失败";
					solution.second = "可能是网络暂时出现异常，您可以向邮件管理员反馈信息或者稍后重试。";
				}
				break;
			// Codes with no case of their own land here, including the listed 2xx/3xx codes and
			// 452's neighbours 500-504 and 535.
			default:
				solution.first = "网络异常";
				solution.second = "建议您联系客服提交退信反馈信息，我们将根据您反馈的信息为您解决此退信问题。";
				break;
		}
		return solution;
	}
}
