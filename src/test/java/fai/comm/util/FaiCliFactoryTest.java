/*
 * Checks FaiCliFactory with two FaiClient subclasses: Cli records that init ran and succeeds,
 * while FailCli fails init by returning false or, for a negative flow, by throwing. newCli only
 * builds the client, createCli also runs init and gives null when it fails, and without a flow the
 * id comes from the generator set by initGenerator.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import org.junit.Test;

import fai.comm.netkit.FaiClient;

public class FaiCliFactoryTest {
	public static class Cli extends FaiClient {
		public boolean m_inited = false;

		public Cli(int flow) {
			super(flow);
		}

		@Override
		public boolean init() {
			m_inited = true;
			return true;
		}
	}

	public static class FailCli extends FaiClient {
		public FailCli(int flow) {
			super(flow);
		}

		@Override
		public boolean init() {
			if (m_flow < 0) {
				throw new IllegalStateException("init err");
			}
			return false;
		}
	}

	@Test
	public void createCliGivesNullWhenInitFails() {
		assertNull(FaiCliFactory.createCli(FailCli.class, 1)); // init returns false
		assertNull(FaiCliFactory.createCli(FailCli.class, -1)); // init throws
	}

	@Test
	public void makesClientsWithTheFlowGivenOrGenerated() {
		Cli cli = FaiCliFactory.newCli(Cli.class, 5);
		assertEquals(5, cli.getFlow());
		assertFalse(cli.m_inited);
		assertTrue(FaiCliFactory.createCli(Cli.class, 6).m_inited);

		FaiCliFactory.initGenerator(() -> 77);
		assertEquals(77, FaiCliFactory.newCli(Cli.class).getFlow());
		cli = FaiCliFactory.createCli(Cli.class);
		assertEquals(77, cli.getFlow());
		assertTrue(cli.m_inited);
	}
}
