package com.vellelin.terbaik.myapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opens the launcher screen as Android starts it and prints its rows: mvn -B -q test -Dtest=StartPlayerScreen */
@RunWith(RobolectricTestRunner.class)
public class StartPlayerScreen {

    @Test
    public void start() {
        for (String row : PlayerScreenTest.rows(PlayerScreenTest.start(Audioplayer_1589576480_7e94ca4db6.class))) {
            System.out.println(row);
        }
    }
}
