/*
 * Builds paths of .conf files under a root directory and reads a file's UTF-8 text. Each public
 * path method picks a kind directory (global, special, local, group or dever) and hands it, with
 * an optional sub-directory, to getPath. getPath reads the root from the system property on every
 * call, so a changed property takes effect on the next call. Methods that take a hostname or dever
 * return null when it is empty, and every path method returns null for an empty key.
 */
package fai.comm.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import fai.comm.util.Str;

//
// 配置文件的路径和内容
// 根目录由系统属性 fai.config.root 指定, 默认 /home/faier/etc; 布局:
//   <root>/<etcType>/global/<key>.conf
//   <root>/<etcType>/special/<hostname>/<key>.conf
//   <root>/<etcType>/local/<key>.conf
//   <root>/<etcType>/group/<groupId>/<key>.conf
//   <root>/<etcType>/dever/<dever>/<key>.conf
// etcType: 4 代理配置, 5 faiDb配置
//
public class FaiConfig {
	private static final String ROOT_PROPERTY = "fai.config.root";
	private static final String DEFAULT_ROOT = "/home/faier/etc";

	private FaiConfig() {
		throw new AssertionError();
	}

	public static String getGlobalConfigPath(int etcType, String key) {
		return getPath(etcType, "global", null, key);
	}

	public static String getSpecialSingleConfigPath(int etcType, String key, String hostname) {
		if (Str.isEmpty(hostname)) {
			return null;
		}
		return getPath(etcType, "special", hostname, key);
	}

	public static String getLocalSingleConfigPath(int etcType, String key) {
		return getPath(etcType, "local", null, key);
	}

	public static String getGroupConfigPath(int etcType, String key, int groupId) {
		// groupId becomes a directory name as its decimal text; e.g. 12 gives
		// <root>/<etcType>/group/12/<key>.conf.
		return getPath(etcType, "group", String.valueOf(groupId), key);
	}

	public static String getDeverConfigPath(int etcType, String key, String dever) {
		if (Str.isEmpty(dever)) {
			return null;
		}
		return getPath(etcType, "dever", dever, key);
	}

	// 文件内容(UTF-8), 文件不存在或读不了时返回null
	public static String getConfigContent(String path) {
		if (Str.isEmpty(path)) {
			return null;
		}
		try {
			Path file = Paths.get(path);
			// A directory or a missing file gives null, the same result as a read failure.
			if (!Files.isRegularFile(file)) {
				return null;
			}
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (Exception exp) {
			return null;
		}
	}

	// <root>/<etcType>/<kind>[/<sub>]/<key>.conf, key为空时返回null
	private static String getPath(int etcType, String kind, String sub, String key) {
		if (Str.isEmpty(key)) {
			return null;
		}
		String root = System.getProperty(ROOT_PROPERTY, DEFAULT_ROOT);
		Path path = Paths.get(root, String.valueOf(etcType), kind);
		// Only the global and local kinds pass null here, so their key file sits directly under
		// the kind directory.
		if (sub != null) {
			path = path.resolve(sub);
		}
		return path.resolve(key + ".conf").toString();
	}
}
