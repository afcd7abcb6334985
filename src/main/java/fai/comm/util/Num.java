package fai.comm.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

// 数值计算
public class Num
{
	//防止外部类实例化
	private Num()
	{
		throw new AssertionError();
	}

	/**
	 * 用 BigDecimal 计算 num1 op num2，结果四舍五入（HALF_UP）保留 scale 位小数
	 * <br>op: 1 加
	 */
	public static double calculate(double num1, Number num2, int op, int scale)
	{
		if (op != 1) {
			throw new IllegalArgumentException("op not supported;op=" + op);
		}
		double num2Double = num2.doubleValue();
		if (Double.isNaN(num1) || Double.isInfinite(num1) || Double.isNaN(num2Double) || Double.isInfinite(num2Double)) {
			return num1 + num2Double;	// BigDecimal 不支持 NaN、Infinity
		}
		BigDecimal b1 = BigDecimal.valueOf(num1);
		// toString 避免 float 转 double 后的误差（0.1f -> 0.10000000149011612）
		BigDecimal b2 = new BigDecimal(num2.toString());
		return b1.add(b2).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
