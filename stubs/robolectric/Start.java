// The start: runs the app as its user would, under Robolectric (the host in Android's place). The
// stand-ins come up, the phone's side is set, MenuActivity is launched and a PNG of each screen
// shown (and of a dialog over it) is written under target/screens. -Dpress=id[,id...] presses those
// buttons in turn, for example ibtn_live, or ibtn_playback,btnCloudRecord; id=text types into a
// field, id#n taps row n of a list. -Dmodel=E56C makes the camera a model with cloud recording,
// known to the cloud.
package robolectric;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalviria.vacronmoto.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cloud.Cloud;
import device.Camera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void run() throws Exception {
        Camera camera = Camera.start();
        if (System.getProperty("model") != null) {
            camera.info.put("model", System.getProperty("model"));
            camera.info.put("mdvr_id", Cloud.DEVICE);
        }
        Cloud.start();
        Phone.setUp();
        SCREENS.mkdirs();
        Activity screen = Host.launch(MenuActivity.class, new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
        Host.settle(3);
        shot(screen.getWindow().getDecorView(), "menu");
        String press = System.getProperty("press", "");
        for (String id : press.isEmpty() ? new String[0] : press.split(",")) {
            screen = Host.press(screen, id);
            Host.settle(5);
            shot(screen.getWindow().getDecorView(), id);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                shot(dialog.getWindow().getDecorView(), id + "-dialog");
            }
        }
        System.out.println("camera: " + camera.gps.size() + " GPS sentences from the phone" + (camera.gps.isEmpty() ? "" : ", the last " + camera.gps.get(camera.gps.size() - 1)));
        Host.finishAll();
    }

    private static void shot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
