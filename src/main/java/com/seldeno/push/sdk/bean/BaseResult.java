/*
 * Gson fills these fields by reflection; when the JSON omits them, code stays 0 and operation and
 * data stay null.
 */
package com.seldeno.push.sdk.bean;

/**
 * One answer of the back end: {"code":..,"operation":..,"data":{..}}
 */
public class BaseResult<T> {
	private int code;
	private String operation;
	private T data;

	public int getCode() {
		return code;
	}

	public String getOperation() {
		return operation;
	}

	public T getData() {
		return data;
	}
}
