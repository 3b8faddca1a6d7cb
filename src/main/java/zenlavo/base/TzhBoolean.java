/*
 * A mutable boolean holder passed to native methods as an out-parameter.
 */
package zenlavo.base;

// 这是一个布尔封装
public class TzhBoolean
{
	public boolean b;
}
