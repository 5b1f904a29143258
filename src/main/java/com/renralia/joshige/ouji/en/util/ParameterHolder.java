/*
 * Read access to named parameters as strings or ints, plus a presence check.
 */
package com.renralia.joshige.ouji.en.util;

public interface ParameterHolder {
	 public String getString(String paramName) throws Exception;
	 public int getInt(String paramName) throws Exception;
	 public boolean containsParam(String paramName);
}
