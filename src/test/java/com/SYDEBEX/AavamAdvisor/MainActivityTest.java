/*
 * Checks that launching MainActivity asks for exactly two services, BackgroundServices then
 * MyService, and destroys what was started after each test.
 */
package com.SYDEBEX.AavamAdvisor;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.dialogs.BackgroundServices;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import serialreader.MyService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void stopApp() {
        AppHost.stopServices();
    }

    @Test
    public void startsBothServices() throws Exception {
        AppHost.launch();
        List<Class<?>> started = new ArrayList<>();
        for (ServiceController<? extends Service> service : AppHost.startServices()) {
            started.add(service.get().getClass());
        }
        // List equality also checks order, and startServices creates services in the order they
        // were requested, so this fixes the order of MainActivity's two startService calls.
        assertEquals(List.of(BackgroundServices.class, MyService.class), started);
    }
}
