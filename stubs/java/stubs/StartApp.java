/*
 * The start command's device: starts the stand-ins, puts the device on the Wi-Fi network
 * FreeWiFi, opens MainActivity under Robolectric and writes the screen to target/screen-main.png.
 * Run it with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import net.valnoria.online.MainActivity;
import net.valnoria.online.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.stub();
        TestSupport.connectWifi("FreeWiFi", -55);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The control answer (stubs/data/control.properties) and the portal's answer have arrived.
        TestSupport.waitFor(() -> activity.getNetworkTestConfig().getPingGatewayPacketSize() == 56
                && activity.getConnectState().getStatus() == 4);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(activity.findViewById(net.valnoria.online.R.id.pager));
        System.out.println("Wrote target/screen-main.png");
    }
}
