/*
 * Defines int error codes as constants: general codes at the top level, upload codes in
 * UploadErrno, red-packet codes in HbErrno and WeChat platform API codes in WxErrno. It also
 * provides getErrInfo, which turns a code into a Chinese message for users. The value ranges do
 * not overlap (48–59, 301–303, 20001–20002, then 21001 and up), so a bare int shows which group it
 * belongs to. getErrInfo has cases only for WxErrno codes, so every other code gets the generic
 * busy message.
 */
package fai.comm.util;

/**
 * <pre>
 * Description: 统一错误码（int类型）
 * </pre>
 *
 */
public class HdErrno {
	/**
	 *  通用错误码 x < 2000
	 */
	
	
	/**
	 * 黑名单openid
	 */
	public static final int OPENID_IN_BLACKLIST = 48;
	/**
	 * 存储失败
	 */
	public static final int STORE_ERROR = 49;
	/**
	 * 砍价已结束
	 */
	public static final int KJ_FINISHED = 50;
	/**
	 * 助力已达上限
	 */
	public static final int OVER_ZL_LIMIT = 51;
	/**
	 * 链接信息为空
	 */
	public static final int LINK_INFO_EMPTY = 52;
	/**
	 * 未达到领取条件
	 */
	public static final int ACHI_UNREACH_DRAWLIMIT = 53;
	/**
	 * 手机号下openid超限
	 */
	public static final int HB_TELOPENID_LIMIT = 54;
	/**
	 * openid 已参加
	 */
	public static final int HB_OPENID_EXIST = 55;
	/**
	 * 非内部公众号
	 */
	public static final int NOT_INNER_ACCOUNT = 56;
	/**
	 * 游戏未开始/已结束
	 */
	public static final int GAME_NOT_START = 57;
	/**
	 * 已在队列中
	 */
	public static final int ALREADY_IN_QUEUE = 58;
	
	/**
	 * 码是废的
	 */
	public static final int CODE_IS_TRASH = 59;

	/**
	 * 上传错误码
	 */
	public static final class UploadErrno {
		/**
		 * Upload codes sit in the 300s, apart from the top-level and the HbErrno and WxErrno
		 * ranges.
		 */
		public static final int CONTENT_FORMAT_ERROR = 301;
		public static final int ROWS_COUNT_LIMIT_ERROR = 302;
		public static final int FILE_TYPE_ERROR = 303;
	}
	
	/**
	 * 红包错误码
	 */
	public static final class HbErrno {
		/**
		 * 接受方不是活动参与人
		 */
		public static final int RECV_NOT_PLAYER = 20001;
		/**
		 * 领取码已失效
		 */
		public static final int CODE_HAS_OUTUSE = 20002;
	}
	
	/**
	 * 微信错误码
	 */
	public static final class WxErrno {
		/**
		 * 手动设置微信卡券已被删除
		 **/
		public static final int WXCARD_HAS_DEL = 21001;
		/**
		 * 获取access_token失败
		 **/
		public static final int GET_ACCESS_TOKEN_ERR = 40001;
		/**
		 * 凭据校验失败
		 **/
		public static final int ILLEGAL_VOUCHER = 40002;
		/**
		 * 不合法的openid
		 **/
		public static final int ILLEGAL_OPENID = 40003;
		/**
		 * 不支持的media类型
		 **/
		public static final int ILLEGAL_MEDIA = 40004;
		/**
		 * 不支持的file类型
		 **/
		public static final int ILLEGAL_FILE = 40005;
		/**
		 * 文件大小超限
		 **/
		public static final int ILLEGAL_FILE_SIZE = 40006;
		/**
		 * 不合法的media_id
		 **/
		public static final int ILLEGAL_MEDIA_ID = 40007;
		/**
		 * 不合法的Message_type
		 **/
		public static final int ILLEGAL_MSG = 40008;
		/**
		 * 非法图片
		 **/
		public static final int ILLEGAL_IMG_SIZE = 40009;
		/**
		 * 非法音频
		 **/
		public static final int ILLEGAL_SOUND_SIZE = 40010;
		/**
		 * 非法视频
		 **/
		public static final int ILLEGAL_VIDEO_SIZE = 40011;
		/**
		 * 非法缩略图
		 **/
		public static final int ILLEGAL_THUMB_SIZE = 40012;
		/**
		 * 不合法的AppID
		 **/
		public static final int ILLEGAL_APPID = 40013;
		/**
		 * 无效的access_token
		 **/
		public static final int ILLEGAL_ACCESS_TOKEN = 40014;
		/**
		 * 不合法的菜单类型
		 **/
		public static final int ILLEGAL_MENU = 40015;
		/**
		 * 菜单个数过多
		 **/
		public static final int ILLEGAL_BTN_SIZE = 40016;
		/**
		 * 二级菜单个数过多
		 **/
		public static final int ILLEGAL_BTN2_SIZE = 40017;
		/**
		 * 不合法的菜单标题长度
		 **/
		public static final int ILLEGAL_BTNNAME_LENGTH = 40018;
		/**
		 * 不合法的按钮KEY值长度
		 **/
		public static final int ILLEGAL_KEY = 40019;
		/**
		 * 按钮url无效
		 **/
		public static final int ILLEGAL_URL = 40020;
		/**
		 * 不合法的菜单版本号
		 **/
		public static final int ILLEGAL_MENU_VERSION = 40021;
		/**
		 * 子菜单级数超限
		 **/
		public static final int ILLEGAL_CHILD_MENU_SIZE = 40022;
		/**
		 * 子菜单按钮个数超限
		 **/
		public static final int ILLEGAL_BTN_MENU_SIZE = 40023;
		/**
		 * 非法子菜单
		 **/
		public static final int ILLEGAL_CHILD_MENU = 40024;
		/**
		 * 非法子按钮名
		 **/
		public static final int ILLEGAL_CHILD_MENU_NAME_LENGTH = 40025;
		/**
		 * 非法子按钮KEY
		 **/
		public static final int ILLEGAL_CHILD_MENU_KEY = 40026;
		/**
		 * 非法子按钮url
		 **/
		public static final int ILLEGAL_CHILD_MENU_URL = 40027;
		/**
		 * 不合法的个性化菜单用户
		 **/
		public static final int ILLEGAL_MENU_USER = 40028;
		/**
		 * 不合法的OAuth code
		 **/
		public static final int ILLEGAL_OAUTH_CODE = 40029;
		/**
		 * 不合法的refresh_token
		 **/
		public static final int ILLEGAL_REFRESH_TOKEN = 40030;
		/**
		 * 不合法的openid列表
		 **/
		public static final int ILLEGAL_OPENID_LIST = 40031;
		/**
		 * 不合法的openid列表长度
		 **/
		public static final int ILLEGAL_OPENID_LIST_SIZE = 40032;
		/**
		 * 不合法的请求字符
		 **/
		public static final int ILLEGAL_REQUEST_STRING = 40033;
		/**
		 * 不合法的参数
		 **/
		public static final int ILLEGAL_ARGS = 40035;
		/**
		 * 非法的请求格式
		 **/
		public static final int ILLEGAL_REQUEST_FORMAT = 40038;
		/**
		 * 非法URL长度
		 **/
		public static final int ILLEGAL_URL_LENGTH = 40039;
		/**
		 * 不合法的分组id
		 **/
		public static final int ILLEGAL_GROUP_ID = 40050;
		/**
		 * 不合法的分组名字长度
		 **/
		public static final int ILLEGAL_GROUP_NAME = 40051;
		/**
		 * 不合法的action_info
		 **/
		public static final int ILLEGAL_ACTIONINFO = 40053;
		/**
		 * 无效的card_type
		 **/
		public static final int ILLEGAL_CARD_TYPE = 40071;
		/**
		 * 无效的编码方式
		 **/
		public static final int ILLEGAL_ENCODE = 40072;
		/**
		 * 无效的card_status
		 **/
		public static final int ILLEGAL_CARD_STATUS = 40078;
		/**
		 * 不合法的时间
		 **/
		public static final int ILLEGAL_DATE_TIME = 40079;
		/**
		 * 不合法的cardext
		 **/
		public static final int ILLEGAL_CARDEXT = 40080;
		/**
		 * 微信卡券已被核销
		 **/
		public static final int WXCARD_HAS_CASHED = 40099;
		/**
		 * 不合法的code码
		 **/
		public static final int ILLEGAL_CODE = 40116;
		/**
		 * 无效的media_size
		 **/
		public static final int ILLEGAL_MEDIA_SIZE = 40118;
		/**
		 * 不合法的button_type
		 **/
		public static final int BTN_TYPE_ERR = 40119;
		/**
		 * 不合法的button_type
		 **/
		public static final int BTN_TYPE_ERR2 = 40120;
		/**
		 * 不合法的media_id_type
		 **/
		public static final int ILLEGAL_MEDIA_ID_TYPE = 40121;
		/**
		 * 不合法的stock
		 **/
		public static final int ILLEGAL_STOCK = 40122;
		/**
		 * 会员卡设置超限
		 **/
		public static final int VIP_CARD_LIMIT = 40124;
		/**
		 * 该code已失效
		 **/
		public static final int WXCARD_INVALID = 40127;
		/**
		 * 不合法的微信号
		 **/
		public static final int ILLEGAL_WECHAT_NO = 40132;
		/**
		 * 非法图片格式
		 **/
		public static final int ILLEGAL_IMG_FORMAT = 40137;
		/**
		 * 缺少access_token参数
		 **/
		public static final int LACK_ACCESS_TOKEN = 41001;
		/**
		 * 缺少appid参数
		 **/
		public static final int LACK_APPID = 41002;
		/**
		 * 缺少refresh_token参数
		 **/
		public static final int LACK_REFRESH_CODE = 41003;
		/**
		 * 缺少secret参数
		 **/
		public static final int LACK_SERCET = 41004;
		/**
		 * 缺少多媒体文件数据
		 **/
		public static final int LACK_MEDIA_DATA = 41005;
		/**
		 * 缺少media_id参数
		 **/
		public static final int LACK_MEDIA_ID = 41006;
		/**
		 * 缺少子菜单数据
		 **/
		public static final int LACK_CHILD_MENU_DATA = 41007;
		/**
		 * 缺少oauth code
		 **/
		public static final int LACK_OAUTH_CODE = 41008;
		/**
		 * 缺少openid
		 **/
		public static final int LACK_OPENID = 41009;
		/**
		 * 缺失必填参数
		 **/
		public static final int LACK_MUST_ARGS = 41011;
		/**
		 * 缺少卡券ID参数
		 **/
		public static final int LACK_CARID = 41012;
		/**
		 * access_token超时
		 **/
		public static final int TIMEOUT_ACCESS_TOKEN = 42001;
		/**
		 * refresh_token超时
		 **/
		public static final int TIMEOUT_REFRESH_TOKEN = 42002;
		/**
		 * oauth_code超时
		 **/
		public static final int TIMEOUT_OAUTH_CODE = 42003;
		/**
		 * 需要GET请求
		 **/
		public static final int NEED_REQUEST_GET_ERROR = 43001;
		/**
		 * 需要POST请求
		 **/
		public static final int NEED_REQUEST_POST_ERROR = 43002;
		/**
		 * 需要HTTPS请求
		 **/
		public static final int NEED_REQUEST_HTTPS_ERROR = 43003;
		/**
		 * 需要接收者关注
		 **/
		public static final int NEED_RECVER_ATTENTION_ERROR = 43004;
		/**
		 * 需要好友关系
		 **/
		public static final int NEED_FRIENDSHIP_ERROR = 43005;
		/**
		 * media_id为空
		 **/
		public static final int MEDIA_NULL_ERROR = 44001;
		/**
		 * POST数据为空
		 **/
		public static final int POST_DATA_NULL_ERROR = 44002;
		/**
		 * 图文消息内容为空
		 **/
		public static final int IMG_TEXT_NULL_ERROR = 44003;
		/**
		 * 文本消息内容为空
		 **/
		public static final int TEXT_NULL_ERROR = 44004;
		/**
		 * Media文件超限
		 **/
		public static final int MEDIA_FILE_SIZE_OUT = 45001;
		/**
		 * 消息字段超限
		 **/
		public static final int MSG_FIELD_OUT = 45002;
		/**
		 * 标题字段超限
		 **/
		public static final int TITLE_FIELD_OUT = 45003;
		/**
		 * 描述字段超限
		 **/
		public static final int DESCRIBE_FIELD_OUT = 45004;
		/**
		 * 链接字段超限
		 **/
		public static final int LINK_FIELD_OUT = 45005;
		/**
		 * 图片链接字段超限
		 **/
		public static final int IMG_LINK_FIELD_OUT = 45006;
		/**
		 * 语音播放时间超限
		 **/
		public static final int SOUND_TIME_OUT = 45007;
		/**
		 * 图文消息超限
		 **/
		public static final int IMG_TEXT_OUT = 45008;
		/**
		 * 接口调用超过限制
		 **/
		public static final int INTERFACE_USERD_TIMeS_OUT = 45009;
		/**
		 * 创建菜单个数超限
		 **/
		public static final int MENU_COUNT_OUT = 45010;
		/**
		 * 回复时间超限
		 **/
		public static final int REPLYA_TIME_OUT = 45015;
		/**
		 * 系统分组，不允许修改
		 **/
		public static final int CANT_EDIT_GROUP_ERROR = 45016;
		/**
		 * 分组名字过长
		 **/
		public static final int GROUP_NAME_LENGTH_OUT = 45017;
		/**
		 * 分组数量超过上限
		 **/
		public static final int GROUP_COUNT_OUT = 45018;
		/**
		 * 字段超过长度限制
		 **/
		public static final int FILED_OUT_LENGTH_LIMIT = 45021;
		/**
		 * 无权操作
		 **/
		public static final int CARD_NO_AUTH = 45030;
		/**
		 * 卡券库存不足
		 **/
		public static final int CARD_STOCK_NULL = 45031;
		/**
		 * 用户领取次数超过限制
		 **/
		public static final int USER_GET_OUT_LIMIT = 45033;
		/**
		 * 不存在媒体数据
		 **/
		public static final int UNEXIST_MEDIA_DATA = 46001;
		/**
		 * 不存在的菜单版本
		 **/
		public static final int UNEXIST_MENU_VERSION = 46002;
		/**
		 * 不存在的菜单数据
		 **/
		public static final int UNEXIST_MENU_DATA = 46003;
		/**
		 * 不存在的用户
		 **/
		public static final int UNEXIST_USER = 46004;
		/**
		 * 解析JSON/XML内容错误
		 **/
		public static final int ANLYSE_JSONXML_ERROR = 47001;
		/**
		 * api功能未授权
		 **/
		public static final int NO_AUTH_USED = 48001;
		/**
		 * 用户未授权该api
		 **/
		public static final int USER_NOT_GRANT_ERROR = 50001;
		/**
		 * 用户受限
		 **/
		public static final int USER_LIMIT_ERROR = 50002;
		/**
		 * 客服帐号参数错误
		 **/
		public static final int ARGS_ERROR = 61451;
		/**
		 * 无效的客服帐号
		 **/
		public static final int INVALID_KF_ACCOUNT = 61452;
		/**
		 * 客服帐号已经存在
		 **/
		public static final int INVALID_KF_EXIST = 61453;
		/**
		 * 客服帐号超过长度限制
		 **/
		public static final int INVALID_KF_ACCOUNT_LENGTH = 61454;
		/**
		 * 客服帐号含有非法字符
		 **/
		public static final int ILLEGAL_CHAR_KF_ACOUNT = 61455;
		/**
		 * 客服帐号个数超过限制
		 **/
		public static final int KF_ACCOUNT_COUNT_LIMIT = 61456;
		/**
		 * 不支持的文件类型
		 **/
		public static final int INVALID_FILE_TYPE = 61457;
		/**
		 * 系统繁忙
		 **/
		public static final int SYSTEM_ERROR = 61450;
		/**
		 * 日期格式错误
		 **/
		public static final int DATE_FORMATE_ERROR = 61500;
		/**
		 * 日期范围错误
		 **/
		public static final int DATE_SCOPE_ERROR = 61501;
		/**
		 * 门店接口错误码
		 * 传入参数错误（如经纬度不在指定范围内等）
		 */
		public static final int ILLEGAL_POST_ARGS = 9001001;
		/**
		 * 服务不可用
		 */
		public static final int UNUSEABLE_SERVICE = 9001002;
		/**
		 * 不合法的ticket
		 */
		public static final int ILLEGAL_TICKET = 9001003;
		/**
		 * 调用摇一摇周边接口错误
		 */
		public static final int GET_YAOYIYAO_ARROUND_ERROR = 9001004;
		/**
		 * 获取商户信息错误
		 */
		public static final int GET_MERCHANT_INFO_ERROR = 9001005;
		/**
		 * 获取openid错误
		 */
		public static final int GET_OPENID_ERROR = 9001006;
		/**
		 * 上传文件缺失
		 */
		public static final int UPLOAD_FILE_DEFECT = 9001007;
		/**
		 * 上传文件类型不支持
		 */
		public static final int ILLEGAL_UPLOAD_FILE_TYPE = 9001008;
		/**
		 * 上传文件大小超过限制
		 */
		public static final int ILLEGAL_UPLOAD_FILE_SIZE = 9001009;
		/**
		 * 上传失败
		 */
		public static final int UPLOAD_ERROR = 9001010;
		/**
		 * 不合法的帐号
		 */
		public static final int ILLEGAL_ACCOUNT = 9001020;
		/**
		 * 不合法的页面id
		 */
		public static final int ILLEGAL_PAGE_ID = 9001026;
		/**
		 * 参数错误
		 */
		public static final int ILLEGAL_ARGS_ERROR = 9001027;
		/**
		 * 批量删除页面数量超限
		 */
		public static final int DELETE_PAG_OUT_LIMIT_10 = 9001028;
		/**
		 * 页面已应用在设备中，请先解除应用关系再删除
		 */
		public static final int PAGE_USERD_ERROR = 9001029;
		/**
		 * 批量删除页面数量超限
		 */
		public static final int DELETE_PAG_OUT_LIMIT_50 = 9001030;
		/**
		 * 不合法的日期区间
		 */
		public static final int ILLEGAL_DATE_SCTION = 9001031;
		/**
		 * 页面绑定参数错误
		 */
		public static final int HOLD_PAGE_BIND_ARGS_ERROR = 9001032;
		/**
		 * 不合法的门店id
		 */
		public static final int ILLEGAL_STORE_ID = 9001033;
		/**
		 * 设备备注超限
		 */
		public static final int DEVICE_NOTE_LIMIT = 9001034;
		/**
		 * 设备申请参数错误
		 */
		public static final int DEVICE_APPLY_ARGS_ERROR = 9001035;
		/**
		 * 查询起始值错误
		 */
		public static final int SELECT_BEGIN_VALUE_ERROR = 9001036;
	};


	/**
	 * Maps an error code to a user-facing message and never returns null. Many distinct API codes
	 * share one text; for example, 40016 and 40017 both give the button-count message. An unknown
	 * code such as 50 (KJ_FINISHED) falls to the default.
	 */
	public static String getErrInfo(int errCode) {
		// Same text as the default branch; every branch reassigns it, so this value only serves as
		// a fallback.
		String errMsg = "系统繁忙, 请稍候再试";

		// Case labels are compile-time constants, and Java rejects duplicate labels, so adding a
		// WxErrno code whose value equals an existing label will not compile.
		switch (errCode) {
			// Token, credential, id and missing-argument failures all report a generic argument
			// error; for example, 42001 (TIMEOUT_ACCESS_TOKEN) yields the same text as 40035.
			case WxErrno.GET_ACCESS_TOKEN_ERR:
			case WxErrno.ILLEGAL_VOUCHER:
			case WxErrno.ILLEGAL_APPID:
			case WxErrno.ILLEGAL_OPENID:
			case WxErrno.ILLEGAL_ARGS:
			case WxErrno.ILLEGAL_URL_LENGTH:
			case WxErrno.ILLEGAL_OPENID_LIST:
			case WxErrno.ILLEGAL_REQUEST_STRING:
			case WxErrno.ILLEGAL_OPENID_LIST_SIZE:
			case WxErrno.ILLEGAL_GROUP_ID:
			case WxErrno.ILLEGAL_GROUP_NAME:
			case WxErrno.ILLEGAL_ACCESS_TOKEN:
			case WxErrno.ILLEGAL_OAUTH_CODE:
			case WxErrno.TIMEOUT_ACCESS_TOKEN:
			case WxErrno.TIMEOUT_REFRESH_TOKEN:
			case WxErrno.TIMEOUT_OAUTH_CODE:
			case WxErrno.LACK_ACCESS_TOKEN:
			case WxErrno.LACK_SERCET:
			case WxErrno.LACK_REFRESH_CODE:
			case WxErrno.LACK_APPID:
			case WxErrno.LACK_MEDIA_DATA:
			case WxErrno.LACK_MEDIA_ID:
			case WxErrno.LACK_CHILD_MENU_DATA:
			case WxErrno.LACK_OAUTH_CODE:
			case WxErrno.LACK_OPENID:
			case WxErrno.ILLEGAL_REQUEST_FORMAT:
			case WxErrno.ILLEGAL_REFRESH_TOKEN:
			case WxErrno.POST_DATA_NULL_ERROR:
				errMsg = "参数错误, 再次尝试后失败请联系客服";
				break;
			// File and media problems, including 40137 for image format, share one message about
			// file type or size.
			case WxErrno.ILLEGAL_MEDIA:
			case WxErrno.ILLEGAL_FILE:
			case WxErrno.ILLEGAL_MEDIA_ID:
			case WxErrno.ILLEGAL_MSG:
			case WxErrno.ILLEGAL_IMG_SIZE:
			case WxErrno.ILLEGAL_SOUND_SIZE:
			case WxErrno.ILLEGAL_VIDEO_SIZE:
			case WxErrno.ILLEGAL_THUMB_SIZE:
			case WxErrno.ILLEGAL_IMG_FORMAT:
				errMsg = "请确认文件类型/大小是否超出限制";
				break;
			case WxErrno.ILLEGAL_MENU:
				errMsg = "创建的菜单类型不正确";
				break;
			// 40016 and 40017 fall through to a single button-count text.
			case WxErrno.ILLEGAL_BTN_SIZE:
			case WxErrno.ILLEGAL_BTN2_SIZE:
				errMsg = "按钮个数超出限制";
				break;
			case WxErrno.ILLEGAL_BTNNAME_LENGTH:
				errMsg = "按钮名称长度超出限制";
				break;
			// Only 40022, 40023 and 40025 of the child-menu codes have cases; 40024, 40026 and
			// 40027 take the default.
			case WxErrno.ILLEGAL_CHILD_MENU_SIZE:
				errMsg = "子菜单级数超出限制";
				break;
			case WxErrno.ILLEGAL_BTN_MENU_SIZE:
				errMsg = "子菜单按钮个数超出限制";
				break;
			case WxErrno.ILLEGAL_CHILD_MENU_NAME_LENGTH:
				errMsg = "子菜单名字超出长度限制";
				break;
			case WxErrno.IMG_TEXT_NULL_ERROR:
				errMsg = "图文信息不能为空";
				break;
			case WxErrno.TEXT_NULL_ERROR:
				errMsg = "文本消息内容不能为空";
				break;
			// Each field-length or count limit in 45002–45010, plus 45015, maps to its own text;
			// 45016 and above are not matched here.
			case WxErrno.MSG_FIELD_OUT:
				errMsg = "消息字段超出限制";
				break;
			case WxErrno.TITLE_FIELD_OUT:
				errMsg = "标题字段超出限制";
				break;
			case WxErrno.DESCRIBE_FIELD_OUT:
				errMsg = "描述字段超出限制";
				break;
			case WxErrno.LINK_FIELD_OUT:
				errMsg = "链接字段超出限制";
				break;
			case WxErrno.IMG_LINK_FIELD_OUT:
				errMsg = "图片链接字段超出限制";
				break;
			case WxErrno.SOUND_TIME_OUT:
				errMsg = "语音时间超出限制";
				break;
			case WxErrno.IMG_TEXT_OUT:
				errMsg = "图文消息超出限制";
				break;
			case WxErrno.INTERFACE_USERD_TIMeS_OUT:
				errMsg = "微信接口调用次数超出限制";
				break;
			case WxErrno.MENU_COUNT_OUT:
				errMsg = "创建菜单个数超出限制";
				break;
			case WxErrno.REPLYA_TIME_OUT:
				errMsg = "回复时间超出限制";
				break;
			// Authorization codes 48001, 50001 and 50002 share one permission message.
			case WxErrno.NO_AUTH_USED:
			case WxErrno.USER_NOT_GRANT_ERROR:
			case WxErrno.USER_LIMIT_ERROR:
				errMsg = "系统错误，请确认是否足够的权限使用该功能";
				break;
			// Date, store-API and device-query codes such as 9001001 get the same argument-error
			// text as the first group, in a separate case block.
			case WxErrno.DATE_FORMATE_ERROR:
			case WxErrno.DATE_SCOPE_ERROR:
			case WxErrno.ILLEGAL_POST_ARGS:
			case WxErrno.ILLEGAL_PAGE_ID:
			case WxErrno.DEVICE_APPLY_ARGS_ERROR:
			case WxErrno.SELECT_BEGIN_VALUE_ERROR:
				errMsg = "参数错误, 再次尝试后失败请联系客服";
				break;
			// Customer-service account codes 61453–61456 each get their own text; 61450, 61451,
			// 61452 and 61457 take the default.
			case WxErrno.INVALID_KF_EXIST:
				errMsg = "客服帐号已经存在";
				break;
			case WxErrno.INVALID_KF_ACCOUNT_LENGTH:
				errMsg = "客服帐号超出长度限制";
				break;
			case WxErrno.ILLEGAL_CHAR_KF_ACOUNT:
				errMsg = "客服帐号包含非法字符";
				break;
			case WxErrno.KF_ACCOUNT_COUNT_LIMIT:
				errMsg = "客服帐号个数超出限制";
				break;
			// 40127 is shown as the prize's card having been deleted by the player, so it cannot
			// be redeemed.
			case WxErrno.WXCARD_INVALID:
				errMsg = "该奖品对应的卡券已被玩家删除, 无法核销";
				break;
			// Reached by every code without a case, including all top-level, UploadErrno and
			// HbErrno codes and WxErrno codes such as 40099 or 45031.
			default:
				errMsg = "系统繁忙, 请稍候再试";
				break;
		}

		return errMsg;
	}
}
