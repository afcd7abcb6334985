// Stand-in for the company's RPC client base class (fai.comm.netkit.FaiClient), whose servers can't be
// had here: it only keeps the flow its subclasses are made with. 公司RPC客户端基类的替身, 只保存流水号.
package fai.comm.netkit;

public class FaiClient {
	public FaiClient(int flow) {
		m_flow = flow;
	}

	// 没有服务器可连, 直接成功
	public boolean init() {
		return true;
	}

	public int getFlow() {
		return m_flow;
	}

	protected int m_flow;
}
