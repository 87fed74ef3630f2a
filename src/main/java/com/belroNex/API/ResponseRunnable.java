/*
 * Callback that receives an APIResponse with a typed payload.
 */
package com.belroNex.API;

public interface ResponseRunnable<R> {
	public void run(APIResponse<R> pResponse);
}
