package com.belroNex;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start on its host, Robolectric (README: Start): runs the dispatch stand-in on
 * 127.0.0.1:${start.port} (default 8080), starts the app as Android would, then carries out the
 * user's steps from ${start.steps}, separated by ';': "type ID TEXT" types into the view with that
 * id name, "click ID" clicks it, "wait SECONDS" lets the app run. After each step it prints the
 * visible screen (its class and texts) and saves target/screen.png. Surefire runs it only when
 * asked for with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(Integer.getInteger("start.port", 8080));
        System.out.println("Dispatch stand-in on " + host.server.host() + " (type it as the host)");
        host.start();
        host.waitFor(() -> false, 2000);
        print(host, "start");
        for (String step : System.getProperty("start.steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            String[] parts = step.split(" ", 3);
            switch (parts[0]) {
                case "type":
                    host.type(parts[1], parts.length > 2 ? parts[2] : "");
                    break;
                case "click":
                    host.view(parts[1]).performClick();
                    break;
                case "wait":
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            host.waitFor(() -> false, parts[0].equals("wait") ? (long) (Double.parseDouble(parts[1]) * 1000) : 1500);
            print(host, step);
        }
        host.stop();
    }

    private static void print(AppHost host, String step) throws Exception {
        View screen = host.visibleScreen();
        System.out.println("== after " + step + ": " + (screen == null ? "no screen" : screen.getClass().getSimpleName()));
        for (String text : AppHost.texts(host.activity().getWindow().getDecorView())) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        View root = host.activity().getWindow().getDecorView().getRootView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
