/*
 * Callback that receives a finished APIResponse with any payload type.
 */
package com.belroNex.API;

public interface IAPIListener { 
	public abstract void apiActionPerformed(APIResponse<?> pResult);
}
