package fai.app;

import fai.comm.util.Param;

// 文件存储的定义(此处只有MSOfficeConverter用到的图片缩略图尺寸)
public class FileStgDef {

	private FileStgDef() {
		throw new AssertionError();
	}

	// 图片缩略图: 缩略图的url为 原图去掉后缀 + "!" + 宽 + "x" + 高 + 后缀, 如 a.jpg!200x200.jpg
	public static final class ImgThumb {
		// 下标为缩略图类型, 值为{宽, 高}
		private static final int[][] s_thumbSize = {
			{ 100, 100 },	// 0
			{ 160, 160 },	// 1
			{ 200, 200 },	// 2
			{ 300, 300 },	// 3
			{ 450, 450 },	// 4
		};

		// 缩略图类型的尺寸: Integer width, height; 不认识的类型返回null
		public static Param genThumbSizeParam(int type) {
			if (type < 0 || type >= s_thumbSize.length) {
				return null;
			}
			Param info = new Param();
			info.setInt("width", s_thumbSize[type][0]);
			info.setInt("height", s_thumbSize[type][1]);
			return info;
		}
	}
}
