package com.dralafen.rcforb.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectSmokeTest extends AppTest {
    @Test
    public void connects() {
        start();
        connect();
        waitFor("login", () -> station.getReceived().stream().anyMatch(l -> l.startsWith("login test ")));
        assertTrue(MainActivity.rc.isConnected());
    }
}
