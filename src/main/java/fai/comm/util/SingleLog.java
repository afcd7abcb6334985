/*
 * Appends text to log files. The first calls write directly on the caller's thread; later ones are
 * queued for a daemon thread started in the constructor. That thread blocks for one entry, drains
 * what is queued at that moment, joins the contents per file, and writes each file's batch through
 * one cached writer, reopening only when the target file changes. Write failures are swallowed on
 * both paths.
 */
package fai.comm.util;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 日志追加写: 前几次同步写入, 之后交由后台线程按文件合并写入
 */
public class SingleLog {
	// 待后台线程写入的日志
	private LinkedBlockingQueue<Info> m_queue = new LinkedBlockingQueue<Info>();
	/**
	 * Counts direct writes, failed ones included. With MaxCount 20 and the <= test, calls 1 to 21
	 * write directly and calls from 22 on go to the queue.
	 */
	private int m_counter = 0;
	private final static int MaxCount = 20;

	public SingleLog() {
		// A daemon thread, so it does not keep the JVM running.
		Thread thread = new Thread(new LogThread(m_queue));
		thread.setDaemon(true);
		thread.start();
	}

	public void log(String file, String content) {
		if (m_counter <= MaxCount) { // 前几次同步写
			try {
				Sys.createFaierFile(file);

				// Opened in append mode and closed again on every direct call.
				FileOutputStream os = new FileOutputStream(file, true);
				OutputStreamWriter out = new OutputStreamWriter(os, "UTF-8");

				try {
					out.write(content);
					out.flush();
					out.close();
				} finally {
					os.close();
				}
			} catch (Exception exp) {
			}
			
			m_counter++;
		} else {
			Info info = new Info();
			info.file = file;
			info.content = content;
			m_queue.add(info);
		}
	}

	private class Info {
		public String file;
		public String content;
	}

	private class LogThread implements Runnable {
		public LogThread(LinkedBlockingQueue<Info> queue) {
			// Assigns the inner class's own m_queue field, which shadows the outer one. It
			// receives the same queue object passed in from the constructor.
			m_queue = queue;
		}

		public void run() {
			// Keyed by file path and cleared each round. Files are written in path order, and each
			// file's contents stay in queue order.
			TreeMap<String, StringBuilder> infoMap = new TreeMap<String, StringBuilder>();

			while (true) {
				try {
					infoMap.clear();
					Info info = m_queue.take(); // 从头部取出，如果为空则阻塞
					if (null != info) {
						StringBuilder sb = infoMap.get(info.file);
						if (null == sb) {
							sb = new StringBuilder(1024);
							infoMap.put(info.file, sb);
						}
						sb.append(info.content);
					}

					// The size snapshot bounds the drain, so entries added meanwhile wait for the
					// next round.
					int size = m_queue.size();
					for (int i = 0; i < size; i++) {
						info = m_queue.poll();
						if (null != info) {
							StringBuilder sb = infoMap.get(info.file);
							if (null == sb) {
								sb = new StringBuilder(1024);
								infoMap.put(info.file, sb);
							}

							sb.append(info.content);
						}
					}

					Set<String> keySet = infoMap.keySet();
					for (String key : keySet) {
						StringBuilder sb = infoMap.get(key);
						this.write(key, sb.toString());
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}

		private void write(String file, String content) {
			try {
				OutputStreamWriter out = this.getOut(file);
				if (null != out) {
					out.write(content);
					out.flush();
				}
			} catch (Exception exp) {
			}
		}

		private OutputStreamWriter getOut(String file) {
			// Only the last file used keeps an open writer, so alternating between files closes
			// and reopens each time. m_logFile starts as "", so the first call always opens.
			if (m_logFile.equals(file) && null != m_out) {
				return m_out;
			}

			try {
				if (null != m_out) {
					m_out.close();
					m_out = null;
				}
			} catch (Exception exp) {
			}

			try {
				Sys.createFaierFile(file);

				m_logFile = file;
				FileOutputStream out = new FileOutputStream(m_logFile, true);
				m_out = new OutputStreamWriter(out, "UTF-8");
			} catch (Exception exp) {
				// If opening fails, m_out stays null and write drops that batch.
				System.out.println("open log err " + file);
				System.out.println(Sys.getStackTrace(exp));
			}

			return m_out;
		}

		private String m_logFile = "";
		private OutputStreamWriter m_out;
		private LinkedBlockingQueue<Info> m_queue;
	}

}
