package com.solnevan.android;

import static org.junit.Assert.assertNotNull;

import com.solnevan.android.activity.MainActivity;

import org.junit.Test;

public class StartAppTest extends AppTestCase {
    @Test
    public void firstStart() {
        MainActivity main = startApp(true);
        assertNotNull(main);
    }
}
