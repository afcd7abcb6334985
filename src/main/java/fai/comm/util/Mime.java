/*
 * Parses raw MIME mail with JavaMail into Param maps keyed by the names in Info: sender,
 * recipients, subject, dates, text and HTML bodies, attachments and inline images. Byte buffers
 * become a MimeMessage, and one message-wide charset is picked, from the top Content-Type or else
 * the first part that declares one. That charset is passed down as the fallback for decoding
 * headers and body text, with GBK detection for text that is undeclared or iso-8859-1. Multipart
 * bodies are walked recursively: one walk fills text and HTML builders plus attachment and image
 * lists, and another only gathers attachments and can remove them from the message in place. Other
 * helpers convert address lists to and from "name<email>; ..." strings and strip matching mail
 * domains.
 */
package fai.comm.util;

import com.sun.mail.util.BASE64DecoderStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Static-only utility; the private constructor throws, so even reflective instantiation fails.
 */
public class Mime {
	private Mime() {
		throw new AssertionError();
	}

	/**
	 * Key names for the Param maps built by getSummary and getInfo; Att and Img give the keys of
	 * each entry in the attachment and image lists.
	 */
	public static final class Info {
		public static final String MAILFROM = "mailFrom";
		public static final String FROM = "from";
		public static final String TO = "to";
		public static final String CC = "cc";
		public static final String BCC = "bcc";
		public static final String SENT_DATE = "sendDate";
		public static final String RECV_DATE = "recvDate";
		public static final String SUBJECT = "subject";
		public static final String CONTENT_TEXT = "contentText";
		public static final String CONTENT_HTML = "contentHtml";
		public static final String ATT_LIST = "attList";
		public static final String IMG_LIST = "imgList";

		/**
		 * Keys of entries built by addAtt; STREAM holds the part's transfer-decoded input stream,
		 * not a copy of its bytes.
		 */
		public static final class Att {
			public static final String CONTENT_TYPE = "contentType";
			public static final String NAME = "name";
			public static final String STREAM = "stream";
		}

		/**
		 * Keys of entries built only for base64 parts that carry a Content-ID; ID is the raw
		 * Content-ID header value.
		 */
		public static final class Img {
			public static final String ID = "id";
			public static final String TYPE = "type";
			public static final String STREAM = "stream";
		}
	}

	//pattern
	private static Pattern s_mailDomainPattern = Pattern.compile("(.+)\\.(.+)\\.dnsone\\.example");
	/**
	 * Both domain patterns need at least two labels before the fixed suffix; the greedy first
	 * group takes all but the last of them, so group 1 of "mail.12.abc" plus the suffix is
	 * "mail.12".
	 */
	private static Pattern s_newMailDomainPattern = Pattern.compile("(.+)\\.(.+)\\.podone\\.example");

	/**
	 * MimeMessage subclass that lets the caller fix the Message-ID written when JavaMail updates
	 * headers, for example on saveChanges.
	 */
	public static class FaiMimeMessage extends MimeMessage {
		/**
		 * Message-ID written on the next header update; null means updateMessageID writes nothing.
		 */
		private String m_messageId;

		public FaiMimeMessage(Session session) {
			super(session);
		}

		public FaiMimeMessage(Session session, InputStream input) throws MessagingException {
			super(session, input);
		}

		public FaiMimeMessage(MimeMessage message) throws MessagingException {
			super(message);
		}

		/**
		 * Takes effect only at the next header update, so it must be set before the message is
		 * saved.
		 */
		public void setMessageId(String messageId) {
			m_messageId = messageId;
		}

		@Override
		protected void updateMessageID() throws MessagingException {
			if (m_messageId != null) {
				setHeader("Message-ID", m_messageId);
			}
		}
	}

	/**
	 * Turns off JavaMail's strict parsing of encoded words and header parameters through JVM-wide
	 * system properties, so the change affects every mail parse in the process.
	 */
	public static void init() {
		//取消严格模式
		System.setProperty("mail.mime.decodetext.strict", "false");
		System.setProperty("mail.mime.parameters.strict", "false");
	}

	/**
	 * Decodes RFC 2047 encoded words in a header value, word by word, and then may re-read the
	 * result as raw bytes in the given charset. Plain text before a word is trimmed and each
	 * decoded word is trimmed too, so "Re: =?utf-8?B?...?=" comes out as "Re:" joined straight to
	 * the decoded text. A null word returns null.
	 */
	public static String decodeWord(String word, String charset) {
		try {
			if (word == null) return word;

			//去除换行符
			word = word.replaceAll("\n", "");
			word = word.replaceAll("\r", "");

			//特殊情况修改
			word = Str.replace(word, "=?gb2312?", "=?gbk?");

			String result = "";
			String tmp = word;
			while (true) {
				//是否找到了=?
				int beg = tmp.indexOf("=?");
				if (beg < 0) {
					result += tmp;
					break;
				}
				int match = 0;
				int len = tmp.length();
				int end = 0;
				// The '?' right after '=' counts as the first; those ending charset and encoding
				// are the second and third, and from the fourth on a '?' followed by '=' closes
				// the word, as in =?charset?B?text?=.
				for (int i = beg; i < len; i++) {
					if (tmp.charAt(i) != '?') continue;
					if (++match < 4) continue;
					if (i + 1 < len && tmp.charAt(i + 1) == '=') {
						end = i + 2;
						break;
					}
				}
				//是否找到了?=, 没找到将剩余部分直接返回
				if (end <= 0) {
					result += tmp;
					break;
				}
				//修剪如果不以=?开头，记录开始
				if (beg > 0) {
					result += tmp.substring(0, beg).trim();
				}

				//decode
				result += MimeUtility.decodeWord(tmp.substring(beg, end)).trim();

				//处理完整个串了
				if (end == len) break;

				//继续下一个
				tmp = tmp.substring(end);
			}

			//解码完成
			try {
				//完全没有编码或者是iso-8859-1编码, 直接转换成为正常字符串, 并尝试转成其他字符集
				if (word.indexOf("=?") < 0 || word.indexOf("=?iso-8859-1") >= 0) {
					//检测是否是gbk
					if (Str.isGBK(result.getBytes("iso-8859-1"))) charset = "gbk";
					// Reached when the header had no encoded word or an iso-8859-1 one. Each char
					// is taken as one byte and decoded again in gbk when those bytes pass the GBK
					// check, else in the given charset. An empty or iso-8859-1 charset leaves the
					// result as is; a null charset throws here and is logged by the inner catch,
					// leaving the result undecoded.
					if (!charset.isEmpty() && !charset.equalsIgnoreCase("iso-8859-1")) {
						result = new String(result.getBytes("iso-8859-1"), charset);
					}
				}
			} catch (Exception exp) {
				// A failed re-decode keeps the MimeUtility result.
				Log.logErr(exp, "decode to %s error %s", charset, word);
			}

			//返回解码结果
			return result.trim();
		} catch (Exception exp) {
			Log.logErr(exp, "decode error");
		}
		// Reached only when the outer block throws, for example on a word MimeUtility cannot
		// decode. Because word was reassigned, the value returned already has CR/LF removed and
		// the gb2312 label rewritten.
		return word;
	}

	/**
	 * Encodes as one UTF-8 encoded word, letting JavaMail choose B or Q encoding; on any failure
	 * the input comes back unchanged.
	 */
	public static String encodeWord(String word) {
		try {
			return MimeUtility.encodeWord(word, "utf-8", null);
		} catch (Exception exp) {
		}
		return word;
	}

	//获取邮件的实际发件人
	public static String getMailFrom(MimeMessage mime, String charset) {
		try {
			// Reads only the Sender header; there is no fallback to From here.
			if (mime.getSender() == null) return "";
			return decodeWord(mime.getSender().toString(), charset);
		} catch (Exception exp) {
			Log.logErr(exp, "mime getMailFrom error");
		}

		//未发现实际发件人
		return "";
	}

	//获取发件人
	public static String getFrom(MimeMessage mime, String charset) {
		try {
			// JavaMail's getFrom falls back to the Sender header when From is absent.
			return toAddressString(mime.getFrom(), charset);
		} catch (Exception exp) {
			Log.logErr(exp, "mime getFrom error");
		}

		//未获取到发件人
		return "";
	}

	//获取所有的地址
	public static String getAllRecipients(MimeMessage mime, String charset) {
		try {
			// JavaMail merges To, Cc and Bcc (and Newsgroups) into one array; no recipients gives
			// "".
			return toAddressString(mime.getAllRecipients(), charset);
		} catch (Exception exp) {
			Log.logErr(exp, "mime getAllRecipients error");
		}

		//未获取到收件人
		return "";
	}

	//获取收件人列表
	public static String getRecipients(MimeMessage mime, Message.RecipientType type, String charset) {
		try {
			return toAddressString(mime.getRecipients(type), charset);
		} catch (Exception exp) {
			Log.logErr(exp, "mime getFrom error");
		}
		return "";
	}

	//获取内容字符集
	public static String getCharset(MimeMessage mime) {
		try {
			//根据正常邮件的头部获取编码
			String charset = getCharset(mime.getContentType());
			if (charset != null && !charset.isEmpty()) return charset;

			//邮件没有正常头部, 如果是拆分邮件，从拆分部分内容获取
			Object content = mime.getContent();
			if (content instanceof String) return "";

			//循环获取编码
			MimeMultipart multiPart = (MimeMultipart) content;
			return getCharsetCircle(multiPart);
		} catch (Exception exp) {
			Log.logErr(exp); //异常打印出来看看
		}

		//解析邮件内容的字符集出错了
		return "";
	}

	//根据邮件头获取字符集
	public static String getCharset(String contentType) {
		try {
			// Case-insensitive. The value after "charset=" is captured, skipping spaces and quotes
			// and stopping at whitespace, ';', '"', '&' or '^'. The greedy prefix makes the last
			// "charset=" in the string win, so `text/html; charset="GB2312"` yields "GB2312". A
			// null contentType throws inside the matcher, is logged, and gives "".
			Pattern pattern = Pattern.compile("[\\s\\S]*charset\\s*=[\\s\"]*([^\\s&^;\"]+)[\\s\\S]*", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(contentType);
			if (!matcher.matches()) {
				return "";
			}
			return matcher.group(1);
		} catch (Exception exp) {
			Log.logErr(exp, "parse charset error;");
		}
		return "";
	}

	//获取邮件的主题
	public static String getSubject(MimeMessage mime, String charset) {
		try {
			//读取邮件主题
			String[] subject = mime.getHeader("Subject");
			if (subject != null && subject.length > 0) {
				return decodeWord(subject[0], charset);
			}
			return mime.getSubject();
		} catch (Exception exp) {
			Log.logErr(exp, "parse subject error;");
		}

		//获取邮件主题出错
		return "";
	}

	//获取邮件的日期
	public static Calendar getSendDate(MimeMessage mime) {
		try {
			//获取邮件的发送时间
			if (mime.getSentDate() == null) return null;
			Calendar sentDate = Calendar.getInstance();
			sentDate.setTime(mime.getSentDate());
			return sentDate;
		} catch (Exception exp) {
			Log.logErr(exp, "parse sendDate error;");
		}

		//获取邮件发送时间出错
		return null;
	}

	//地址串, 比如: "姓名<email>; 姓名<email>;"
	public static String toAddressString(FaiList<Pair<String, String>> addrList) {
		StringBuilder sb = new StringBuilder(256);
		if (addrList != null) {
			for (Pair<String, String> addr : addrList) {
				if (sb.length() > 0) sb.append("; ");
				//增加显示名字, 以<分隔
				if (!addr.first.isEmpty()) {
					sb.append(addr.first);
					sb.append("<");
				}
				//增加邮件地址
				sb.append(addr.second);
				//收尾也要补齐
				if (!addr.first.isEmpty()) {
					sb.append(">");
				}
			}
			//收尾, 有多个地址才补充末尾的;
			if (addrList.size() > 1) {
				sb.append(";");
			}
		}
		//转成字符串
		return sb.toString();
	}

	//地址串, 比如: "姓名<email>; 姓名<email>;"
	public static String toAddressString(Address[] addrList, String charset) {
		StringBuilder sb = new StringBuilder(256);
		if (addrList != null) {
			for (Address addr : addrList) {
				if (sb.length() > 0) sb.append("; ");
				//结果中会包含邮件地址
				sb.append(decodeWord(addr.toString(), charset));
			}
			//有多个地址才补充末尾的;
			if (addrList.length > 1) {
				sb.append(';');
			}
		}
		//转成字符串
		return sb.toString();
	}

	//拆解地址串
	public static Pair<String, String> parseAddress(String addrString) {
		//第一个是名字, 第二个是邮件地址
		Pair<String, String> addrPair = new Pair<>();
		addrPair.first = "";
		addrPair.second = "";

		//有空格的去掉, 有可能传递空的地址
		addrString = addrString.trim();
		if (addrString.isEmpty()) return addrPair;

		//如果直接是邮件地址, 这样解析
		if (Misc.isEmail(addrString)) {
			addrPair.second = addrString;
			return addrPair;
		}

		//判断邮件地址的名字和邮件地址部分
		//可能的地址形式为: "姓名"<email>，也可能是"姓名" <email>
		Pattern pattern = Pattern.compile("\"(.*)\" *<(.+)>");
		Matcher matcher = pattern.matcher(addrString);
		if (!matcher.matches()) {
			// 还有一个可能的格式是：姓名<email>
			pattern = Pattern.compile("(.*) *<(.+)>");
			matcher = pattern.matcher(addrString);
			// 不能识别的情况很复杂，直接打印日志
			if (!matcher.matches()) {
				Log.logErr("not match '%s'", addrString);
				return addrPair;
			}
		}

		//名字串, 可能没有
		addrPair.first = matcher.group(1);
		if (addrPair.first == null) addrPair.first = "";
		//这个地址串, 比如: "姓名<email>", 这里是<和>之间的部分
		addrPair.second = matcher.group(2);
		if (addrPair.second == null) addrPair.second = "";
		//如果邮件地址不正确, 记录日志并清空地址
		if (!Misc.isEmail(addrPair.second)) {
			Log.logErr("not match '%s' '%s'", addrString, addrPair.second);
			addrPair.second = "";
		}
		return addrPair;
	}

	//拆解地址列表, 地址间采用分号分隔
	public static FaiList<Pair<String, String>> parseAddressList(String addrListString) {
		//根据;分隔多个地址
		FaiList<Pair<String, String>> addrList = new FaiList<>();

		//拆解一下
		String[] addrStringList = addrListString.split(";");
		for (String addrString : addrStringList) {
			//切记去掉空格
			addrString = addrString.trim();
			if (addrString.isEmpty()) continue;
			//进行拆分
			Pair<String, String> addrPair = Mime.parseAddress(addrString);
			if (addrPair == null || addrPair.second == null || addrPair.second.isEmpty()) continue;
			addrList.add(addrPair);
		}
		return addrList;
	}

	//拆分邮件地址, 第一个字符串是邮件地址的名字, 第二个是邮件的Host名
	public static Pair<String, String> splitEmail(String emailAddress) {
		Pair<String, String> emailPair = new Pair<>();
		emailPair.first = "";
		emailPair.second = "";

		//判断是否是邮件地址
		if (!Misc.isEmail(emailAddress)) {
			Log.logErr("not email address '%s'", emailAddress);
			return emailPair;
		}

		//按照@来拆分
		String[] nameHostArr = emailAddress.split("@");
		if (nameHostArr.length < 1) {
			Log.logErr("split email '%s' err", emailAddress);
			return emailPair;
		}
		emailPair.first = nameHostArr[0];
		emailPair.second = nameHostArr[1];
		return emailPair;
	}

	//读取邮件的概要信息
	public static Param getSummary(String mailId, ByteBuffer fileBuf) throws Exception {
		//读取数据文件
		byte[] array = FaiBuffer.getBufferArray(fileBuf);
		// Reads the first limit() bytes of the array obtained for the buffer; the null Session
		// means no session properties apply to parsing.
		ByteArrayInputStream input = new ByteArrayInputStream(array, 0, fileBuf.limit());
		//解析mime
		MimeMessage mime = new MimeMessage((Session) null, input);
		return getSummary(mailId, mime);
	}

	//获取邮件的摘要信息, 即发件人、收件人、主题、发送时间, 接收时间等
	public static Param getSummary(String mailId, MimeMessage mime) throws Exception {
		//解析邮件
		Param info = new Param();

		//获取必要的信息
		String charset = getCharset(mime);
		info.setString(Info.MAILFROM, getMailFrom(mime, charset));
		info.setString(Info.FROM, getFrom(mime, charset));
		info.setString(Info.TO, getRecipients(mime, Message.RecipientType.TO, charset));
		info.setString(Info.CC, getRecipients(mime, Message.RecipientType.CC, charset));
		info.setString(Info.BCC, getRecipients(mime, Message.RecipientType.BCC, charset));
		info.setString(Info.SUBJECT, getSubject(mime, charset));

		//邮件发送时间
		try {
			if (mime.getSentDate() != null) {
				Calendar sentDate = Calendar.getInstance();
				sentDate.setTime(mime.getSentDate());
				info.setCalendar(Info.SENT_DATE, sentDate);
			}
		} catch (Exception exp) {
			Log.logErr(exp, "parse sent date error;mailId=%s", mailId);
		}

		//邮件接收时间
		try {
			if (mime.getReceivedDate() != null) {
				Calendar recvDate = Calendar.getInstance();
				recvDate.setTime(mime.getReceivedDate());
				info.setCalendar(Info.RECV_DATE, recvDate);
			}
		} catch (Exception exp) {
			Log.logErr(exp, "parse recv date error;mailId=%s", mailId);
		}

		return info;
	}

	//解析邮件文件
	public static Param getInfo(String mailId, ByteBuffer fileBuf) throws Exception {
		Log.logStd("devuser =================");
		//读取数据文件
		byte[] array = FaiBuffer.getBufferArray(fileBuf);
		// Same buffer-to-message parsing as getSummary, followed by the full content walk.
		ByteArrayInputStream input = new ByteArrayInputStream(array, 0, fileBuf.limit());
		//解析mime
		MimeMessage mime = new MimeMessage((Session) null, input);
		return getInfo(mailId, mime);
	}

	//获取邮件的内容和附件
	public static Param getInfo(String mailId, MimeMessage mime) throws Exception {
		//解析邮件
		Param info = getSummary(mailId, mime);

		//获取具体的内容
		FaiList<Param> attList = new FaiList<>();
		FaiList<Param> imgList = new FaiList<>();
		StringBuilder sbText = new StringBuilder(1024);
		StringBuilder sbHtml = new StringBuilder(1024);
		if (!getContent(mailId, mime, sbText, sbHtml, attList, imgList)) {
			Log.logErr("parse content error;mailId=%s", mailId);
		}
		info.setString(Info.CONTENT_TEXT, sbText.toString());
		info.setString(Info.CONTENT_HTML, sbHtml.toString());
		info.setList(Info.ATT_LIST, attList);
		info.setList(Info.IMG_LIST, imgList);

		//返回解析到的结果
		return info;
	}

	//获取内容
	public static boolean getContent(String mailId, MimeMessage mime, StringBuilder sbText, StringBuilder sbHtml, FaiList<Param> attList, FaiList<Param> imgList) {
		try {
			//根据正常邮件的头部获取编码
			String mimeCharset = getCharset(mime);
			Object mimeContent = mime.getContent();
			Log.logStd("devuser -----mimeContentType=%s;", mime.getContentType());

			//邮件是直接以文本的形式
			if (mimeContent instanceof String) {
				//是否是html内容
				boolean isHtml = isHtmlContent(mime.getContentType());

				//获取内容字符串
				String content = getContent(isHtml, (String) mime.getContent(), getCharset(mime.getContentType()), mimeCharset);

				//追加到主文本或者Html文本中
				if (isHtml) {
					sbHtml.append(content);
				} else {
					sbText.append(content);
				}

				//返回正常解析
				return true;
			}

			//这是个Multipart类型
			MimeMultipart multiPart = (MimeMultipart) mimeContent;
			getContent(mailId, sbText, sbHtml, mimeCharset, multiPart, attList, imgList);
			return true;
		} catch (Exception exp) {
			Log.logErr(exp, "parse recv body error;mailid=%s", mailId);
		}

		//解析邮件内容失败
		return false;
	}

	//获取邮件内容
	private static void getContent(String mailId, StringBuilder sbText, StringBuilder sbHtml, String mimeCharset, MimeMultipart multiPart, FaiList<Param> attList, FaiList<Param> imgList) throws Exception {
		//递归解析内容, 找到html部分, 也要找到附件部分
		int partCount = multiPart.getCount();
		for (int i = 0; i < partCount; ++i) {
			MimeBodyPart bodyPart = (MimeBodyPart) multiPart.getBodyPart(i);
			//判断是否是附件, 以便提取附件
			if (isAtt(bodyPart)) {
				addAtt(mimeCharset, bodyPart, attList);
				continue;
			}

			//获取部分的字符集
			String contentType = bodyPart.getContentType().trim();
			String charset = getCharset(contentType);

			//gb2312按gbk解码
			if (charset.equalsIgnoreCase("gb2312")) {
				contentType = Str.replace(contentType.toLowerCase(), "gb2312", "gbk");
				bodyPart.setHeader("Content-Type", contentType);
			}

			//获取Part的内容
			Object partContent = bodyPart.getContent();
			if (partContent == null) {
				Log.logErr("part content error;mailId=%s", mailId);
				continue;
			}

			//文本内容
			if (partContent instanceof String) {
				//是否是html内容
				boolean isHtml = isHtmlContent(bodyPart.getContentType());

				//获取内容字符串
				String content = getContent(isHtml, (String) partContent, charset, mimeCharset);

				//追加到主文本或者Html文本中
				if (isHtml) {
					sbHtml.append(content);
				} else {
					sbText.append(content);
				}

				//继续解析内容
				continue;
			}

			//这是个Multipart类型
			if (partContent instanceof MimeMultipart) {
				MimeMultipart multiPart2 = (MimeMultipart) partContent;
				getContent(mailId, sbText, sbHtml, mimeCharset, multiPart2, attList, imgList);
				continue;
			}

			//base64解码流
			if (partContent instanceof BASE64DecoderStream) {
				//可能是图片
				String contentId = bodyPart.getContentID();
				if (contentId != null && !contentId.isEmpty()) {
					BASE64DecoderStream decoderStream = (BASE64DecoderStream) partContent;
					Param img = new Param();
					img.setString(Info.Img.ID, bodyPart.getContentID());
					img.setString(Info.Img.TYPE, bodyPart.getContentType());
					img.setObject(Info.Img.STREAM, decoderStream);
					imgList.add(img);
				}
				else {
					Log.logErr("unknown BASE64DecoderStream;mailId=%s;type=%s;desc=%s;disp=%s;", mailId, bodyPart.getContentType(), bodyPart.getDescription(), bodyPart.getDisposition());
				}
				continue;
			}

			//特殊的文本类型也处理
			if (contentType.contains("text/plain")) {
				ByteBuffer buf = Misc.readAll(bodyPart.getInputStream(), 1024);
				sbText.append(getContent(false, new String(buf.array(), 0, buf.limit(), "iso-8859-1"), "", charset.isEmpty() ? mimeCharset : charset));
				continue;
			}

			//无法识别的内容, 增加日志
			Log.logErr("unknown content part;mailId=%s;type=%s;desc=%s;class=%s", mailId, bodyPart.getContentType(), bodyPart.getDescription(), partContent.getClass());
		}
	}

	//获取附件列表
	public static boolean detachAttList(String mailId, MimeMessage mime, FaiList<Param> attList) {
		try {
			//根据正常邮件的头部获取编码
			String mimeCharset = getCharset(mime);
			if (!(mime.getContent() instanceof String)) {
				//这是个Multipart类型
				MimeMultipart multiPart = (MimeMultipart) mime.getContent();
				getAttList(mailId, mimeCharset, multiPart, attList, true);
			} else {
				//未设置传输编码时指定为binary
				String encoding = mime.getEncoding();
				if (encoding == null || encoding.isEmpty()) {
					// Setting binary makes JavaMail keep the body bytes as they are when it later
					// updates headers, instead of choosing a transfer encoding.
					mime.setHeader("Content-Transfer-Encoding", "binary");
				}
			}

			//是否拆分成功
			return true;
		} catch (Exception exp) {
			Log.logDbg(exp, "parse recv body error;mailid=" + mailId);
		}
		return false;
	}
	
	//获取附件列表
	public static boolean getAttList(String mailId, MimeMessage mime, FaiList<Param> attList) {
		try {
			//根据正常邮件的头部获取编码
			String mimeCharset = getCharset(mime);

			if (!(mime.getContent() instanceof String)) {
				//这是个Multipart类型
				MimeMultipart multiPart = (MimeMultipart) mime.getContent();
				getAttList(mailId, mimeCharset, multiPart, attList, false);
			} else {
				//未设置传输编码时指定为binary
				String encoding = mime.getEncoding();
				if (encoding == null || encoding.isEmpty()) {
					mime.setHeader("Content-Transfer-Encoding", "binary");
				}
			}
			return true;
		} catch (Exception exp) {
			Log.logDbg(exp, "parse recv body error;mailid=" + mailId);
		}

		//解析邮件内容失败
		return false;
	}
	//获取可能的附件，注意：这里还会处理多媒体内容的其他部分
	private static void getAttList(String mailId, String mimeCharset, MimeMultipart multiPart, FaiList<Param> attList, boolean removable) throws Exception {
		//递归解析内容, 找到附件部分
		int partCount = multiPart.getCount();
		FaiList<Integer> rmPartList = new FaiList<>();
		for (int i = 0; i < partCount; ++i) {
			MimeBodyPart bodyPart = (MimeBodyPart) multiPart.getBodyPart(i);
			//避免图片的格式特殊导致解析不了
			if( isImg( bodyPart ) ) {
				// The whole Content-Type is replaced, so parameters such as name are dropped.
				bodyPart.setHeader("Content-Type", "image/jpeg");
				continue;
			}

			//判断是否是附件, 以便提取附件
			if (isAtt(bodyPart)) {
				addAtt(mimeCharset, bodyPart, attList);
				//移除附件
				rmPartList.add(i);
				continue;
			}

			//获取Part的内容
			Object partContent = bodyPart.getContent();
			if (partContent == null) {
				Log.logErr("part content error;mailId=%s", mailId);
				continue;
			}

			//文本内容
			if (partContent instanceof String) {
				//未设置传输编码时指定为binary
				String encoding = bodyPart.getEncoding();
				if (encoding == null || encoding.isEmpty()) {
					bodyPart.setHeader("Content-Transfer-Encoding", "binary");
				}
				continue;
			}

			//这是个Multipart类型
			if (partContent instanceof MimeMultipart) {
				MimeMultipart multiPart2 = (MimeMultipart) partContent;
				// Each nested multipart keeps its own removal list, so indices always refer to the
				// multipart that holds them.
				getAttList(mailId, mimeCharset, multiPart2, attList, removable);
				continue;
			}

			//base64解码流
			if (partContent instanceof BASE64DecoderStream) {
				//没有内容id的当做附件
				String contentId = bodyPart.getContentID();
				if (contentId == null || contentId.isEmpty()) {
					addAtt(mimeCharset, bodyPart, attList);
					rmPartList.add(i);
				}
				continue;
			}

			//特殊的文本类型跳过
			String contentType = bodyPart.getContentType().trim();
			if (contentType.contains("text/plain")) {
				continue;
			}

			//无法识别的内容, 增加日志
			Log.logErr("unknown content part;mailId=%s;type=%s;desc=%s;class=%s", mailId, bodyPart.getContentType(), bodyPart.getDescription(), partContent.getClass());
		}

		//移除部分
		if (removable) {
			for (int i = rmPartList.size() - 1; i >= 0; i--) {
				multiPart.removeBodyPart(rmPartList.get(i));
			}
		}
	}

	//获取内容部分的字符集
	public static String getCharset(String mimeCharset, MimeBodyPart bodyPart) {
		try {
			String contentType = bodyPart.getContentType();
			String charset = getCharset(contentType);
			if (charset == null || charset.isEmpty()) {
				charset = mimeCharset;
			}
			return charset;
		} catch (Exception exp) {
			//忽略异常
		}
		return "";
	}

	//循环获取字符集
	private static String getCharsetCircle(MimeMultipart multiPart) throws Exception {
		//是否在当前遍历中找到
		String charset = getCharset(multiPart.getContentType());
		if (!charset.isEmpty()) return charset;

		int partCount = multiPart.getCount();

		//找到Multipart下的Part列表, 再次检测其中是否有Part
		for (int i = 0; i < partCount; ++i) {
			MimeBodyPart bodyPart = (MimeBodyPart) multiPart.getBodyPart(i);
			//先检测是否是字符集
			charset = getCharset(bodyPart.getContentType());
			if (!charset.isEmpty()) return charset;
			//获取Part的内容
			Object partContent = bodyPart.getContent();
			if (partContent == null || !(partContent instanceof MimeMultipart)) {
				continue;
			}
			//这是个Multipart类型
			MimeMultipart multiPart2 = (MimeMultipart) partContent;
			charset = getCharsetCircle(multiPart2);
			if (!charset.isEmpty()) return charset;
		}

		//未找到
		return "";
	}

	//获取内容字符串, 根据需要进行解码处理
	private static String getContent(boolean isHtml, String content, String charset, String mimeCharset) throws Exception {
		//根据未发现字符集尝试探测
		if (charset.isEmpty() || charset.equals("iso-8859-1")) {
			//从html字符串中探测
			if (isHtml) {
				charset = getHtmlCharset(content);
			}
			//从mime字符串中探测
			if (charset.isEmpty() || charset.equals("iso-8859-1")) {
				charset = mimeCharset;
			}
			//测试是否是gbk
			if ((charset.isEmpty() || charset.equals("iso-8859-1")) && Str.isGBK(content.getBytes("iso-8859-1"))) {
				charset = "gbk";
			}
			//没有必要转码
			if (charset.equals("iso-8859-1")) {
				return content;
			}
			// 尝试转成目标编码
			try {
				content = new String(content.getBytes("iso-8859-1"), charset);
			} catch (Exception exp) {
				Log.logErr(exp, "to %s error", charset);
			}
		}

		//转码失败时返回原始的解析结果
		return content;
	}

	//增加附件数据
	private static void addAtt(String mimeCharset, MimeBodyPart bodyPart, FaiList<Param> attList) throws Exception {
		Param att = new Param();

		//获取附件信息
		String name = decodeWord(bodyPart.getFileName(), getCharset(mimeCharset, bodyPart));

		//如果邮件的附件没有名字, 统一采用一个名字
		if (name == null || name.isEmpty()) {
			name = "mail." + attList.size();
			//如果是个消息类型, 增加一个.eml文件
			if (bodyPart.getContentType().contains("message/")) {
				name += ".eml";
			}
		}

		//设置
		att.setString(Info.Att.CONTENT_TYPE, bodyPart.getContentType());
		att.setString(Info.Att.NAME, name);
		// The stream is not read here, so entries stay tied to the parsed message.
		att.setObject(Info.Att.STREAM, bodyPart.getInputStream());

		//加入到列表
		attList.add(att);
	}

	//是否是附件
	public static boolean isAtt(MimeBodyPart bodyPart) throws Exception {
		//判断是否是附件, 以便提取附件
		boolean isAtt = false;
		String disposition = bodyPart.getDisposition();
		String contentType = bodyPart.getContentType();
		String contentDesc = bodyPart.getDescription();
		try {
			if (disposition != null) {
				disposition = disposition.trim();
				if (disposition.startsWith("attachment")) {
					isAtt = true;
					return true;
				}
				if (disposition.startsWith("inline")) {
					if (contentType != null && (contentType.contains("text/") || contentType.contains("image/"))) {
						//忽略
					} else {
						isAtt = true;
						return true;
					}
				}
			}

			//获取邮件类型, 可能内嵌的是邮件, 也会作为附件
			if (contentType != null) {
				contentType = contentType.trim().toLowerCase();

				//可能是内嵌的邮件, 或者是邮件附件
				if (contentType.startsWith("message/")) {
					isAtt = true;
					return true;
				}

				//可能是一些内嵌的附件
				if (contentType.startsWith("application/")) {
					isAtt = true;
					return true;
				}
			}

			//特殊的类型, 也当做附件处理
			if (contentDesc != null) {
				contentDesc = contentDesc.trim();
				// 退信中的原邮件内容也当做附件
				if (contentDesc.equalsIgnoreCase("Undelivered Message")) {
					isAtt = true;
					return true;
				}
				if (contentDesc.equalsIgnoreCase("Undelivered Message Headers")) {
					isAtt = true;
					return true;
				}
				if (contentDesc.equalsIgnoreCase("Message header section")) {
					isAtt = true;
					return true;
				}
			}

			//正文部分
			isAtt = false;
			return false;
		} finally {
			Log.logDbg("mime-att;is=%s;disposition=%s;contentType=%s;contentDesc=%s;", isAtt, disposition, contentType, contentDesc);
		}
	}
	//是否是图片
	public static boolean isImg( MimeBodyPart bodyPart ) throws Exception {
		boolean isImg = false;
		String disposition = bodyPart.getDisposition();
		String contentType = bodyPart.getContentType();
		String contentDesc = bodyPart.getDescription();

		try {
			//application类型且没有disposition的部分当做图片处理
			if (contentType != null && contentType.startsWith("application/") && disposition == null) {
				isImg = true;
				return true;
			}

			isImg = false;
			return false;
		} finally {
			Log.logDbg("mime-isImg;is=%s;disposition=%s;contentType=%s;contentDesc=%s;", isImg, disposition, contentType, contentDesc);
		}
	}

	//是否是Html内容
	public static boolean isHtmlContent(String contentType) {
		if (contentType == null) return false;
		contentType = contentType.trim();
		if (contentType.contains("text/plain")) {
			return false;
		}
		return true;
	}

	//获取html中声明的字符集
	public static String getHtmlCharset(String content) {
		try {
			Pattern pattern = Pattern.compile("[\\s\\S]*meta.*charset\\s*=[\\s\"]*([^\\s\"]+)[\\s\\S]*");
			Matcher matcher = pattern.matcher(content);
			if (!matcher.matches()) {
				return "";
			}
			return matcher.group(1);
		} catch (Exception exp) {
			Log.logErr(exp, "parse html charset error;");
		}
		return "";
	}

	//过滤邮件域名
	public static String filterMailDomain(String mailDomain) {
		if (mailDomain == null || mailDomain.isEmpty()) return mailDomain;
		mailDomain = mailDomain.trim().toLowerCase();
		Matcher matcher = s_mailDomainPattern.matcher(mailDomain);
		if (matcher.matches()) {
			String filter = matcher.group(1);
			//去掉末尾的数字段
			int lastDot = filter.lastIndexOf(".");
			if (lastDot != -1) {
				String lastDomain = filter.substring(lastDot + 1, filter.length());
				if (Str.isNum(lastDomain)) {
					filter = filter.substring(0, lastDot);
				}
			}
			//结果日志
			Log.logStd("mail domain matched;domain=%s;filter=%s;", mailDomain, filter);
			return filter;
		}
		//匹配新的域名
		Matcher newMatcher = s_newMailDomainPattern.matcher(mailDomain);
		if (newMatcher.matches()) {
			String filter = newMatcher.group(1);
			//去掉末尾的数字段
			int lastDot = filter.lastIndexOf(".");
			if (lastDot != -1) {
				String lastDomain = filter.substring(lastDot + 1, filter.length());
				if (Str.isNum(lastDomain)) {
					filter = filter.substring(0, lastDot);
				}
			}
			//结果日志
			Log.logStd("new mail domain matched;domain=%s;filter=%s;", mailDomain, filter);
			return filter;
		}
		return mailDomain;
	}
	//过滤邮件域名
	public static String filterMailDomain(String mailDomain, int flow) {
		if (mailDomain == null || mailDomain.isEmpty()) return mailDomain;
		mailDomain = mailDomain.trim().toLowerCase();
		Matcher matcher = s_mailDomainPattern.matcher(mailDomain);
		if (matcher.matches()) {
			String filter = matcher.group(1);
			//去掉末尾的数字段
			int lastDot = filter.lastIndexOf(".");
			if (lastDot != -1) {
				String lastDomain = filter.substring(lastDot + 1, filter.length());
				if (Str.isNum(lastDomain)) {
					filter = filter.substring(0, lastDot);
				}
			}
			//结果日志
			Log.logStd("mail domain matched;domain=%s;filter=%s;flow=%s;", mailDomain, filter, flow);
			return filter;
		}
		//匹配新的域名
		Matcher newMatcher = s_newMailDomainPattern.matcher(mailDomain);
		if (newMatcher.matches()) {
			String filter = newMatcher.group(1);
			//去掉末尾的数字段
			int lastDot = filter.lastIndexOf(".");
			if (lastDot != -1) {
				String lastDomain = filter.substring(lastDot + 1, filter.length());
				if (Str.isNum(lastDomain)) {
					filter = filter.substring(0, lastDot);
				}
			}
			//结果日志
			Log.logStd("new mail domain matched;domain=%s;filter=%s;flow=%s;", mailDomain, filter, flow);
			return filter;
		}
		return mailDomain;
	}
}
