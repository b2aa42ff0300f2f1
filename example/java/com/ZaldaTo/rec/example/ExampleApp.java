package com.ZaldaTo.rec.example;

import android.app.Application;

import com.ZaldaTo.rec.Constants;
import com.ZaldaTo.rec.RecPlay;
import com.ZaldaTo.rec.stubs.GameServer;

import java.io.IOException;

/**
 * The host's Application: points the SDK at the game's server and starts it. The token comes from
 * the manifest meta-data RECPLAY_APPID / RECPLAY_APPKEY.
 */
public class ExampleApp extends Application {
    static GameServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // A real game names its own server here; the example starts the stand-in from stubs/.
            server = GameServer.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Constants.API_HOST = server.url();
        Constants.SHARE_HOST = server.url();
        RecPlay.initialize(this);
    }
}
