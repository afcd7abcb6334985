/*
 * Runs commands through CmdUtil and expects the command's standard output as one string, or null
 * when the program cannot be started.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CmdUtilTest
{
	@Test
	public void runCmdGivesOutputOrNull()
	{
		assertEquals("hi there\n", CmdUtil.RunCmd("echo hi there"));
		assertEquals("a b\nc\n", CmdUtil.RunCmd(new String[] { "sh", "-c", "echo 'a b'; echo c" }));
		assertNull(CmdUtil.RunCmd("no-such-cmd"));
		assertNull(CmdUtil.RunCmd(new String[] { "no-such-cmd" }));
	}

	/**
	 * The timeout turns a child that blocks on a full error pipe into a failed test instead of a
	 * hung build.
	 */
	@Test(timeout = 20000)
	public void runCmdNotStuckOnMuchErrorOutput()
	{
		// 错误输出远多于管道的容量
		assertEquals("done\n", CmdUtil.RunCmd(new String[] { "sh", "-c", "head -c 300000 /dev/zero >&2; echo done" }));
	}
}
