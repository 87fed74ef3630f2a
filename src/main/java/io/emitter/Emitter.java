/*
 * Shared MQTT client from the FuseSource library, set to protocol version 3.1.1 with clean
 * sessions.
 */
package io.emitter;

import java.net.URISyntaxException;

import org.fusesource.mqtt.client.MQTT;

public class Emitter extends MQTT {

    private static Emitter instance;

    /**
     * Shares instance with getEmitter, so whichever runs first fixes host and port for good.
     */
    public static synchronized Emitter getDefault() {
        if (instance == null)
            instance = new Emitter( "api.emitter.io",8080);
        return instance;
    }


    public static synchronized Emitter getEmitter(String host, int port) {
        if (instance == null)
            instance = new Emitter(host, port);
        return instance;
    }

    public Emitter(String host,int port) {

        try {
            setHost(host,port);
            setVersion("3.1.1");
            setCleanSession(true);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }


    }

}
