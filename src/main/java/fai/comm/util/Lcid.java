/*
 * Maps Microsoft-style locale ID integers to three kinds of text: a short language code, the
 * language's own name, and a Chinese edition label. Each lookup method compares the given int
 * against the thirteen constants and returns the entry with the same field name from one nested
 * holder class. Any value that matches none of them, including 0 or a negative number, falls back
 * to the Chinese entry. Adding a language therefore means adding an int constant, one string in
 * each holder class and a branch in each of the three methods.
 */
package fai.comm.util;

//【微软的 区域ID（LCID）标识系统】的 中英文简洁编码 实现
public final class Lcid {
	// 【构造、常量定义】

	public static final int CN = 0x0804;
	/**
	 * The int constants must stay distinct: getLanCode uses them as switch labels, and a duplicate
	 * value would not compile.
	 */
	public static final int EN  = 0x0409;
	public static final int TCN = 0x0404;
	public static final int JAP  = 0x0411;
	public static final int KOR = 0x0412;
	public static final int LO  = 0x0454;
	public static final int TH  = 0x041E;
	public static final int ES  = 0x2C0A;
	public static final int RU  = 0x0419;
	public static final int FRA = 0x040C;
	public static final int IT  = 0x0410;
	public static final int DE  = 0x0407;
	public static final int UG = 0x5029;

	// 语言代码（lang code）
	public static final class LanCode {
		public static final String CN = "cn";
		public static final String EN = "en";
		public static final String TCN = "tcn";
		/**
		 * The stored code is "jp", not the field name "jap", so callers that compare strings must
		 * use this value.
		 */
		public static final String JAP = "jp";
		public static final String KOR = "kor";
		public static final String LO = "lo";
		public static final String TH = "th";
		public static final String ES = "es";
		public static final String RU = "ru";
		/**
		 * Likewise the French code is "fra", not the two-letter form.
		 */
		public static final String FRA = "fra";
		public static final String IT = "it";
		public static final String DE = "de";
		public static final String UG = "ug";
	}
	
	// 微软原始的 语言名称描述（默认：微软 0x本地化）
	public static final class DefaultName {
		public static final String CN = "中文";
		public static final String EN = "English";
		public static final String TCN = "繁体";
		public static final String JAP = "日本語";
		public static final String KOR = "한국어";
		public static final String LO = "ພາສາລາວ";
		public static final String TH = "ภาษาไทย";
		public static final String ES = "lengua española";
		public static final String RU = "русский";
		public static final String FRA = "français";
		public static final String IT = "Italia";
		public static final String DE = "Deutsch";
		public static final String UG = "ئۇيغۇر";
	}

	// 语言版本描述（默认：自定义 中文版/其他版本）
	public static final class LanVerDesc {
		public static final String CN = "中文版";
		public static final String EN = "英文版";
		public static final String TCN = "繁体版";
		public static final String JAP = "日文版";
		public static final String KOR = "韩文版";
		public static final String LO = "老挝版";
		public static final String TH = "泰文版";
		public static final String ES = "西班牙文版";
		public static final String RU = "俄文版";
		public static final String FRA = "法文版";
		public static final String IT = "意大利文版";
		public static final String DE = "德文版";
		public static final String UG = "维吾尔文版";
	}

	// language描述
	public static final class Description {
		
	}
	
	// ［获取：语言code］
	public static final String getLanCode(int lcid) {
		// The switch compiles only because every label is a compile-time constant int; label order
		// has no effect, which is why IT can sit second.
		switch (lcid) {
		case CN: return LanCode.CN;
		case IT: return LanCode.IT;
		case EN: return LanCode.EN;
		case TCN: return LanCode.TCN;
		case JAP: return LanCode.JAP;
		case KOR: return LanCode.KOR;
		case LO: return LanCode.LO;
		case TH: return LanCode.TH;
		case ES: return LanCode.ES;
		case RU: return LanCode.RU;
		case FRA: return LanCode.FRA;
		case DE: return LanCode.DE;
		case UG: return LanCode.UG;
		// Unknown IDs map to "cn": getLanCode(0x0409) gives "en", while getLanCode(0) or
		// getLanCode(-1) gives "cn".
		default: return LanCode.CN;
		}
	}
	// -- 微软原始的 语言名称描述（默认：微软 0x本地化）
	public static final String getName(int lcid) {
		// The if-chain gives the same mapping as the switch in getLanCode; the first equal
		// constant wins, and the final return handles every unmatched ID.
		if (lcid == CN) return DefaultName.CN;
		if (lcid == EN) return DefaultName.EN;
		if (lcid == TCN) return DefaultName.TCN;
		if (lcid == JAP) return DefaultName.JAP;
		if (lcid == KOR) return DefaultName.KOR;
		if (lcid == LO) return DefaultName.LO;
		if (lcid == TH) return DefaultName.TH;
		if (lcid == ES) return DefaultName.ES;
		if (lcid == RU) return DefaultName.RU;
		if (lcid == FRA) return DefaultName.FRA;
		if (lcid == IT) return DefaultName.IT;
		if (lcid == DE) return DefaultName.DE;
		if (lcid == UG) return DefaultName.UG;
		// Unmatched IDs fall back to the Chinese name rather than null, so callers never need a
		// null check.
		return DefaultName.CN;
	}
	// -- 语言版本描述（默认：自定义 中文版/其他版本）
	public static final String getDesc(int lcid) {
		// Follows the same order and fallback as getName, but reads from LanVerDesc.
		if (lcid == CN) return LanVerDesc.CN;
		if (lcid == EN) return LanVerDesc.EN;
		if (lcid == TCN) return LanVerDesc.TCN;
		if (lcid == JAP) return LanVerDesc.JAP;
		if (lcid == KOR) return LanVerDesc.KOR;
		if (lcid == LO) return LanVerDesc.LO;
		if (lcid == TH) return LanVerDesc.TH;
		if (lcid == ES) return LanVerDesc.ES;
		if (lcid == RU) return LanVerDesc.RU;
		if (lcid == FRA) return LanVerDesc.FRA;
		if (lcid == IT) return LanVerDesc.IT;
		if (lcid == DE) return LanVerDesc.DE;
		if (lcid == UG) return LanVerDesc.UG;
		// An unknown ID yields the Chinese edition label, matching the other two lookups.
		return LanVerDesc.CN;
	}

}
