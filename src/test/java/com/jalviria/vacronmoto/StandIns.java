package com.jalviria.vacronmoto;

import org.junit.rules.ExternalResource;

import cloud.Cloud;
import device.Camera;
import robolectric.Host;
import robolectric.Phone;

/** The camera and cloud stand-ins up and the phone's side set before a test; its screens closed after. */
public class StandIns extends ExternalResource {
    public Camera camera;
    public Cloud cloud;

    @Override
    protected void before() throws Throwable {
        camera = Camera.start();
        cloud = Cloud.start();
        Phone.setUp();
    }

    @Override
    protected void after() {
        Host.finishAll();
    }
}
