/*
 * Holds a type code for a null value. Two instances with the same code are equal and hash alike.
 */
package fai.comm.util;

// 带类型的空值, type 为 Var.Type 中的类型
public class Null
{
	public int type;
	
	public Null(int type)
	{
		this.type = type;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Null))
			return false;
		return ((Null) obj).type == type;
	}
	
	@Override
	public int hashCode()
	{
		return type;
	}
	
	@Override
	public String toString()
	{
		return "null";
	}
}
