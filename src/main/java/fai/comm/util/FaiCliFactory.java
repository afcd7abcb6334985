/*
 * Builds FaiClient subclasses by reflection through a constructor taking an int flow, drawn from a
 * replaceable static generator when the caller gives none. createCli also calls the client's init
 * and returns null if it fails or returns false; newCli skips init.
 */
package fai.comm.util;

import fai.comm.netkit.FaiClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class FaiCliFactory {
	/**
	 * Default generator; initGenerator replaces it for all later calls.
	 */
	private static FlowGenerator generator = new FlowGenerator() { //default
		@Override
		public int getFlow() {
			return Sys.random();
		}
	};

	private FaiCliFactory() {
		throw new AssertionError();
	}

	public static void initGenerator(FlowGenerator generator) {
		FaiCliFactory.generator = generator;
	}

	public static <T extends FaiClient> T newCli(Class<T> c, int flow) {
		T t = null;
		try {
			// Any failure, such as no int constructor, is logged and yields null.
			Constructor<T> constructor = c.getDeclaredConstructor(int.class);
			t = constructor.newInstance(flow);
		} catch (Exception e) {
			Log.logErr(e, "newCli err");
		}
		return t;
	}

	public static <T extends FaiClient> T newCli(Class<T> c) {
		return newCli(c, generator.getFlow());
	}

	public static <T extends FaiClient> T createCli(Class<T> c) {
		return createAndInitCli(c, generator.getFlow());
	}

	public static <T extends FaiClient> T createCli(Class<T> c, int flow) {
		return createAndInitCli(c, flow);
	}
	
	private static <T extends FaiClient> T createAndInitCli(Class<T> c, int flow) {
		T t = null;
		try {
			Constructor<T> constructor = c.getDeclaredConstructor(int.class);
			// init is looked up before construction, so a class without a public no-argument init
			// fails before any instance is made.
			Method method = c.getMethod("init");
			t = constructor.newInstance(flow);
			Boolean result = (Boolean) method.invoke(t);
			if (!result.booleanValue()) {
				return null;
			}
		} catch (Exception e) {
			Log.logErr(e, "create Cli err flow=%d;", flow);
			return null;
		}
		return t;
	}

	public interface FlowGenerator {
		public int getFlow();
	}
}
