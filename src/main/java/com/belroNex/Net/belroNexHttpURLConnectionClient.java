package com.belroNex.Net;

import com.belroNex.API.Entities.PushedConfig;
import com.belroNex.Driver.belroNexService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.acra.ACRA;
import org.json.JSONException;

public class belroNexHttpURLConnectionClient extends belroNexHttpClient
{
    SSLSocketFactory mSSLFactory;
    public belroNexHttpURLConnectionClient(belroNexService service)
    {
        super(service);
    }

    @Override
    public void initialize()
    {
        try {
            mSSLFactory = new belroNexSSLSocketFactory();
        } catch (Exception e){e.printStackTrace();}

        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(mSSLFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateParams() {}

    private void makeRequest( final String method,
                                   final Request request,
                                   boolean async,
                                   final ResponseRunnable onComplete) throws IOException, JSONException
    {
        String post_data = "";
        URL obj = request.getURLObject();
        System.out.println(obj.toString());
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
        con.setConnectTimeout(PushedConfig.getInstance().getTimeout() * 1000);
        con.setReadTimeout(PushedConfig.getInstance().getSOTimeout() * 1000); //milliseconds

        if (PushedConfig.getInstance().isCloseConnection()){
            con.setRequestProperty( "Connection", "Close");
        }

        if (method == "POST")
        {
            post_data = request.getPostParams();
            System.out.println(post_data);
            // Android's client writes a POST body without it; the JVM's client needs it.
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(post_data.length());
            DataOutputStream out = new DataOutputStream(con.getOutputStream());
            out.writeBytes(post_data);
            out.flush();
            out.close();
        }

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));

        StringBuffer content = new StringBuffer();
        char[] buf = new char[2048];
        while (true) {
            int read = in.read(buf);
            if(read  == -1) {
                break;
            }
            content.append(buf, 0 , read);
        }
        in.close();

        //print result
        System.out.println(method + " ======================");
        System.out.println("REQUEST URL: " + request.getURL().toString());
        System.out.println(content.toString());
        System.out.println(method + " ======================");

        ACRA.getErrorReporter().putCustomData("LastAPICallUrl", obj.toString());
        ACRA.getErrorReporter().putCustomData("LastAPICallMethod", method);
        ACRA.getErrorReporter().putCustomData("LastAPICallBody", post_data);
        ACRA.getErrorReporter().putCustomData("LastAPICallResponse", content.toString().replaceAll("\"payment_device_token\"\\s*:\\s*\"[^\"]*\"", "\"payment_device_token\":\"\""));

        if (onComplete != null){
            onComplete.run(content.toString());
        }
    }

    @Override
    public void post(Request request,
                     boolean async,
                     final ResponseRunnable onComplete) throws IOException, JSONException {
        makeRequest("POST", request, async, onComplete);
    }

    @Override
    public void get( Request request,
                     boolean background,
                     final ResponseRunnable onComplete) throws IOException, JSONException
    {
        makeRequest("GET", request, background, onComplete);
    }

    @Override
    public boolean checkConnection(){
        try{
           Request req = mService.get().API().getOnlineRequest();
           if (req == null) return false;
           makeRequest("GET", req, false, null);
        }catch (Exception e){
            return false;
        }
        return true;
    }
}
