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
