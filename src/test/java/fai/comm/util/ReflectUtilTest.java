/*
 * Tests ReflectUtil against Bean. It covers parsing strings into primitive and boxed types,
 * finding setters and fields, building instances through a constructor chosen by argument types,
 * setting fields, and invoking methods whose exceptions come back wrapped.
 */
package fai.comm.util;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ReflectUtilTest
{
	/**
	 * Bean has two setters and constructors with zero, one and two arguments. check() always
	 * throws, to test how invokeMethod wraps exceptions.
	 */
	public static class Bean
	{
		private String name;
		private int age;

		public Bean()
		{
		}

		public Bean(String name)
		{
			this.name = name;
		}

		public Bean(String name, int age)
		{
			this.name = name;
			this.age = age;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setAge(int age)
		{
			this.age = age;
		}

		public void check()
		{
			throw new IllegalStateException("bad");
		}
	}

	@Test
	public void parseSettersFieldsInstancesAndCalls() throws Exception
	{
		// parseObject returns the parsed value for primitive, boxed or String targets. A string
		// that cannot be parsed, or a target type it does not handle such as Object, gives null.
		assertEquals(12, ReflectUtil.parseObject("12", int.class));
		assertEquals(12L, ReflectUtil.parseObject("12", Long.class));
		assertEquals(1.5, ReflectUtil.parseObject("1.5", double.class));
		assertEquals(true, ReflectUtil.parseObject("true", Boolean.class));
		assertEquals("x", ReflectUtil.parseObject("x", String.class));
		assertNull(ReflectUtil.parseObject("x", Integer.class));
		assertNull(ReflectUtil.parseObject("1", Object.class));

		Map<String, Method> setters = ReflectUtil.getDeclaredSetterMap(Bean.class);
		// Only setName and setAge count, so the map has 2 entries.
		assertEquals(2, setters.size());
		assertTrue(ReflectUtil.isFieldExist(Bean.class, "age"));
		assertFalse(ReflectUtil.isFieldExist(Bean.class, "none"));

		Bean bean = ReflectUtil.newInstance(Bean.class);
		ReflectUtil.invokeMethod(bean, setters.get("age"), 30);
		assertEquals(30, bean.age);
		ReflectUtil.setFiled(bean, "name", "n");
		assertEquals("n", bean.name);
		Map<Class<?>, Object> args = Collections.<Class<?>, Object>singletonMap(String.class, "c");
		assertEquals("c", ReflectUtil.newInstance(Bean.class, args).name);
		Map<Class<?>, Object> both = new LinkedHashMap<Class<?>, Object>();	// 顺序与构造函数的参数不同
		both.put(int.class, 40);
		both.put(String.class, "d");
		// The (String, int) constructor is found from the map's types even though they were
		// inserted in another order, so age is 40.
		assertEquals(40, ReflectUtil.newInstance(Bean.class, both).age);

		// An exception thrown inside the invoked method comes back as a RuntimeException with the
		// original as its cause. setFiled on a field that does not exist also throws a
		// RuntimeException.
		RuntimeException exp = assertThrows(RuntimeException.class,
			() -> ReflectUtil.invokeMethod(bean, Bean.class.getMethod("check")));
		assertTrue(exp.getCause() instanceof IllegalStateException);
		assertThrows(RuntimeException.class, () -> ReflectUtil.setFiled(bean, "none", 1));
	}
}
