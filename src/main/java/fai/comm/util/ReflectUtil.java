/*
 * Static reflection helpers that turn strings into primitive or wrapper values and build
 * name-to-method maps or lists from a class's own is/set methods. They also check for declared
 * fields, create instances (optionally through a constructor chosen from a type-to-value map),
 * invoke methods and write fields with Java access checks suppressed. The class keeps no state, so
 * each call stands alone. Reflection failures are rethrown wrapped in RuntimeException, in most
 * paths after logging through Log.
 */
package fai.comm.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReflectUtil {

    /**
     * parse String'object to the target clazz's object
     */
    public static Object parseObject(String rawval, Class<?> clazz) {
        // A String target returns the input unchanged, null included; every later branch parses,
        // and a primitive target still gets a boxed result.
        if (clazz.equals(String.class)) {
            return rawval;
        }
        // A primitive type and its wrapper parse the same way, and a parse failure returns null
        // rather than a default. For example, "12x" with int.class gives null, not 0.
        if (clazz.equals(long.class)) {
            try {
                return Long.parseLong(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(Long.class)) {
            try {
                return Long.parseLong(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(Integer.class)) {
            try {
                return Integer.parseInt(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(int.class)) {
            try {
                return Integer.parseInt(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(Short.class)) {
            try {
                return Short.parseShort(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(short.class)) {
            try {
                return Short.parseShort(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(Float.class)) {
            try {
                return Float.parseFloat(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(float.class)) {
            try {
                return Float.parseFloat(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(Double.class)) {
            try {
                return Double.parseDouble(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(double.class)) {
            try {
                return Double.parseDouble(rawval);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (clazz.equals(Boolean.class)) {
            // parseBoolean never throws: only "true", ignoring case, gives true, so "yes" or null
            // gives false.
            return Boolean.parseBoolean(rawval);
        } else if (clazz.equals(boolean.class)) {
            return Boolean.parseBoolean(rawval);
        }
        // Unsupported targets such as char or byte also end here, so callers cannot tell an
        // unknown type from a failed parse.
        return null;
    }

    public static Map<String, Method> getDeclaredSetterMap(Class<?> clazz) {
        Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

        // getDeclaredMethods returns only this class's own methods, of any visibility, and no
        // inherited ones. The key is the name without "set" passed through Str.lowerFirst, so
        // overloaded setters share a key and whichever comes later in the array wins.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().startsWith("set")) {
                methods.put(Str.lowerFirst(method.getName().substring(3)), method);
            }
        }

        return methods;
    }

    public static Map<String, Method> getDeclaredMethodMap(Class<?> clazz) {
        Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

        for (Method method : clazz.getDeclaredMethods()) {
            // The "is" test runs first, so a name starting with "is" is never treated as a setter.
            // A getter isX and a setter setX land on the same key, and the later one in iteration
            // replaces the earlier.
            if (method.getName().startsWith("is")) {
                methods.put(Str.lowerFirst(method.getName().substring(2)), method);
            } else if (method.getName().startsWith("set")) {
                methods.put(Str.lowerFirst(method.getName().substring(3)), method);
            }
        }
        return methods;
    }

    /**
     * 获取所有以 is 或 set 开头的方法
     */
    public static List<Method> getDeclaredMethodList(Class<?> clazz) {
        List<Method> methods = new CopyOnWriteArrayList<Method>();

        for (Method method : clazz.getDeclaredMethods()) {
            // Unlike the two maps, the list keeps every matching method, overloads included.
            if (method.getName().startsWith("is") || method.getName().startsWith("set")) {
                methods.add(method);
            }
        }
        return methods;
    }

    /**
     * 判断一个字段是否存在于一个类中
     */
    public static boolean isFieldExist(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField throws NoSuchFieldException instead of returning null, so the catch
            // is the real false path; inherited fields are not found.
            Field field = clazz.getDeclaredField(fieldName);
            return field != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * create instance
     */
    public static <T> T newInstance(Class<T> cls) {
        T instance = null;
        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure is logged
            // and rethrown wrapped.
            instance = cls.newInstance();
        } catch (Exception e) {
            Log.logErr(e, "create new instance error");
            throw new RuntimeException(e);
        }
        return instance;
    }

    public static <T> T newInstance(Class<T> cls, Map<Class<?>, Object> map) {
        T instance = null;
        try {
            if (map != null) {
                // Keys are parameter types, so each type can appear once and a constructor taking
                // two arguments of the same type cannot be matched. The first lookup uses the
                // map's iteration order.
                Class<?>[] params = new Class[map.size()];
                Object[] objs = new Object[map.size()];
                int i = 0;
                for (Map.Entry<Class<?>, Object> entry : map.entrySet()) {
                    params[i] = entry.getKey();
                    objs[i] = entry.getValue();
                    i++;
                }
                Constructor<T> constructor = null;
                try {
                    // getConstructor finds only public constructors with exactly these types, so
                    // primitive parameters need keys such as int.class.
                    constructor = cls.getConstructor(params);
                } catch (NoSuchMethodException e) {
                    // map 的遍历顺序与构造函数的参数顺序不同时, 按参数类型找构造函数并按其顺序取值
                    for (Constructor<?> c : cls.getConstructors()) {
                        // Matching compares the type sets regardless of order; if several
                        // constructors match, the last one seen is kept.
                        if (c.getParameterCount() == params.length && new HashSet<Class<?>>(Arrays.asList(c.getParameterTypes())).equals(map.keySet())) {
                            constructor = cls.getConstructor(c.getParameterTypes());
                        }
                    }
                    if (constructor == null) {
                        throw e;
                    }
                    // Values are reordered to the chosen constructor's order. For example, with a
                    // constructor (String, int) and a map that iterates int first, the exact
                    // lookup fails, the fallback finds the constructor, and objs becomes ["a", 3].
                    params = constructor.getParameterTypes();
                    for (int j = 0; j < params.length; j++) {
                        objs[j] = map.get(params[j]);
                    }
                }
                instance = constructor.newInstance(objs);
            } else {
                // A null map uses the no-argument constructor; an empty map reaches
                // getConstructor() instead, which accepts only a public one.
                instance = cls.newInstance();
            }
        } catch (Exception e) {
            // Every failure is wrapped here without being logged, unlike the one-argument
            // overload.
            throw new RuntimeException(e);
        }
        return instance;
    }

    /**
     * invoke method
     */
    public static Object invokeMethod(Object caller, Method target, Object... args) {
        Object ret = null;
        try {
            // This sets the accessible flag on the given Method object itself, so private methods
            // can be called; pass a null caller for static methods.
            target.setAccessible(true);
            ret = target.invoke(caller, args);
        } catch (InvocationTargetException e) {
            // rethrow the invoked method's own exception, keeping its stack trace
            Throwable throwable = e.getTargetException();
            // The wrapper keeps the invoked method's exception as its cause and copies that
            // exception's stack trace, so the trace shows where the failure arose inside the
            // invoked method.
            RuntimeException ex = new RuntimeException(throwable);
            ex.setStackTrace(throwable.getStackTrace());
            throw ex;
        } catch (Exception e) {
            // Other failures, such as wrong argument types or access errors, are logged with the
            // method name before being wrapped.
            Log.logErr("method name=%s;args=%s;", target.getName(),args);
            throw new RuntimeException(e);
        }
        return ret;
    }

    /**
     * 设置值
     */
    public static void setFiled(Object obj, Field target, Object value) {
        try {
            // Like invokeMethod, this changes the accessible flag on the passed Field, so private
            // and final instance fields can be written.
            target.setAccessible(true);
            target.set(obj, value);
        } catch (Exception e) {
            Log.logErr(e, "set field error");
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置值
     */
    public static void setFiled(Object obj, String fieldName, Object value) {
        try {
            // The lookup covers only fields declared by the runtime class, not its superclasses. A
            // failure inside the inner call is logged there and again here, and ends up wrapped
            // twice.
            Field field = obj.getClass().getDeclaredField(fieldName);
            setFiled(obj, field, value);
        } catch (Exception e) {
            Log.logErr(e, "set field error");
            throw new RuntimeException(e);
        }
    }
}
