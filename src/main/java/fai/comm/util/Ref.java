/*
 * Mutable holder letting a method return a value through a parameter, as Img.resize does with its
 * output buffer.
 */
package fai.comm.util;

// C中的引用，可用于修改方法传递回去的值
public class Ref<T> {	
	public T  value = null;
	public Ref(){}
	public Ref(T _value) {
		value = _value;
	}
	
	/**
	 * Every string method calls value.toString(), so value must be set first.
	 */
	public String toHtmlString() {
		return Encoder.encodeHtml(value.toString());
	}
	public String toJsonString() {
		return Encoder.encodeJson(value.toString());
	}
	public String toHtmlJsString() {
		return Encoder.encodeHtmlJs(value.toString());
	}
	public String toUrlString() {
		return Encoder.encodeUrl(value.toString());
	}
	@Override
	public String toString() {
		return value.toString();
	}
}
