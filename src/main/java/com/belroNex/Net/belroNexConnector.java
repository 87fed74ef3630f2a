package com.belroNex.Net;

import java.io.IOException;

import org.json.JSONException;

public interface belroNexConnector {
	void get(Request parameters, boolean format, ResponseRunnable response) throws IOException, JSONException;
	void post(Request parameters, boolean format, ResponseRunnable response) throws IOException, JSONException;
	void updateParams();
}
