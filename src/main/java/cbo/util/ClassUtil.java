/*
 * Reads and writes JavaBean-style properties by reflection, turning a property name into a getter
 * or setter name by capitalizing its first letter. The string setters look up the declared field
 * to learn its type, map a primitive type to its wrapper class, build the value from the string
 * and hand it to setValue. Lookup and invocation failures are caught and printed or dropped, so
 * none of them reaches the caller.
 */
package cbo.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public class ClassUtil {
	public static Object getValue(Object target, String propertyName) {
        // For example, "userName" becomes "getUserName" and "x" becomes "getX". An empty name
        // throws here, outside the try. Boolean "is" getters are not found, so such properties
        // yield null.
        String getMethodString = "get"+ propertyName.substring(0,1).toUpperCase()
        		+ (((propertyName.length() > 1))? propertyName.substring(1): "");
        try {
            Class<?> cls = target.getClass();
            @SuppressWarnings("rawtypes")
			Class[] cArg = new Class[] {};
            
            Method method = cls.getMethod(getMethodString, cArg);
            return method.invoke(target, (Object[])cArg);
            
        } catch(Exception e) { 
            e.printStackTrace();
            return null;
        }
    }
	
	public static void setValue(Object target, String propertyName, Object value) {
		
		String methodString = "set"+ propertyName.substring(0,1).toUpperCase()
        		+ (((propertyName.length() > 1))? propertyName.substring(1): "");
		
		try {
			// getDeclaredField sees only fields declared on the runtime class itself, not
			// inherited ones, and the setter's parameter type must equal the field type exactly.
			Field field = target.getClass().getDeclaredField(propertyName);
			Class<?> type = field.getType();
			Method method = target.getClass().getMethod(methodString, type);
			
			method.invoke(target, value);
			
		} catch (Exception e) {
		   e.printStackTrace();
		}
	}
	
	public static void setValueFromString(Object target, String propertyName, String value, String dateFormat) {
		
		try {
			Field field = target.getClass().getDeclaredField(propertyName);
			
			// Dates are parsed only when a non-empty format is given and the field is declared as
			// Date; every other case goes through the wrapper-constructor path.
			if (dateFormat != null && !"".equals(dateFormat) && Date.class.equals(field.getType()))	{
				setValue(target, propertyName, DateUtil.stringToDate(dateFormat, value));
			}
			else	{
				Class<?> type = convertBasicType(field.getType());
				try {
					if (Character.class.equals(type)) {
						// Only the first character is used, and an empty value throws, which is
						// caught below.
						setValue(target, propertyName, Character.valueOf(value.charAt(0)));
					} else {
						// Wrapper constructors that take a String do the parsing. For example, an
						// int field and "42" give Integer 42, which invoke unboxes for setX(int),
						// while "4x" throws a NumberFormatException that is caught here.
						Constructor<?> ctor = type.getConstructor(String.class);
						setValue(target, propertyName, ctor.newInstance(value));
					}
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
		   e.printStackTrace();
		}
	}
	
	//모든 기본형 처리
	public static void setBaseValueFromString(Object target, String propertyName, String value) {
		
		try {
			Field field = target.getClass().getDeclaredField(propertyName);
			Class<?> type = convertBasicType(field.getType());
			
			// Unlike setValueFromString, types other than the eight wrappers and String are
			// skipped, and Date fields are never handled.
			if (isAvailableType(type))	{
				try {
					if (Character.class.equals(type)) {
						setValue(target, propertyName, Character.valueOf(value.charAt(0)));
					} else {
						Constructor<?> ctor = type.getConstructor(String.class);
						setValue(target, propertyName, ctor.newInstance(value));
					}
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
		}
	}

	/** 기본형 타입을 래퍼형 타입으로 변환 한다.*/
	public static Class<?> convertBasicType(Class<?> type) {

	    if (long.class.equals(type)) {
	        type = Long.class;
	    } else  if (int.class.equals(type)) {
	        type = Integer.class;
	    } else  if (short.class.equals(type)) {
	        type = Short.class;
	    } else  if (byte.class.equals(type)) {
	        type = Byte.class;
	    } else  if (char.class.equals(type)) {
	        type = Character.class;
	    } else  if (boolean.class.equals(type)) {
	        type = Boolean.class;
	    } else  if (float.class.equals(type)) {
	        type = Float.class;
	    } else  if (double.class.equals(type)) {
	        type = Double.class;
	    }

	    // Non-primitive types pass through unchanged, so String stays String.
	    return type;
	}

	public static boolean isAvailableType(Class<?> type) {
		if (Long.class.equals(type))	return true;
		if (Integer.class.equals(type))	return true;
		if (Short.class.equals(type))	return true;
		if (Byte.class.equals(type))	return true;
		if (Character.class.equals(type))	return true;
		if (Boolean.class.equals(type))	return true;
		if (Float.class.equals(type))	return true;
		if (Double.class.equals(type))	return true;
		if (String.class.equals(type))	return true;
		
		return false;
	}

	public static void main(String[] args) throws SecurityException, NoSuchFieldException {
	}
}
