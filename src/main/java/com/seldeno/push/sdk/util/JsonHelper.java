/*
 * Decodes JSON into generic types through one shared Gson. The TypeToken keeps type arguments such
 * as BaseResult<PushConfigInfo>, which a plain Class would lose.
 */
package com.seldeno.push.sdk.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonHelper {
	private static final Gson GSON = new Gson();

	public static <T> T getResult(String json, TypeToken<T> typeToken) {
		return GSON.fromJson(json, typeToken.getType());
	}
}
