// The start: stand-in for Flutter's Dart side and for the device, driving the app under
// Robolectric (the Android host here). It launches MainActivity as Android does, reads the Dart
// side's calls from standard input, one a line, and prints what the app answers and sends.
//   CHANNEL METHOD [JSON arguments]   CHANNEL: appinfo, p2p_engine or a full name; a string "@PATH"
//                                      in the arguments is passed as the bytes of the file PATH
//   device install NAME LABEL VERSIONCODE | grant PERMISSION | location PROVIDER LONGITUDE LATITUDE
//   device density DPI | traffic UID_RX_BYTES TOTAL_RX_BYTES | intents | relaunch
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalsario.guoguo.MainActivity;
import com.zalsario.p2p_engine.task.utils.ToolUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTrafficStats.class)
public class Start {
    private static final String END = "\u0000end";
    private MainActivity activity;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        launch();
        System.out.println("MainActivity started; type CHANNEL METHOD {JSON} or device ...");
        for (String line; !END.equals(line = lines.poll()); DartSide.runMainLooper(20)) {
            if (line != null && !line.isBlank()) {
                try {
                    handle(line.trim());
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        }
    }

    private void launch() {
        activity = DartSide.launch();
        DartSide.messenger(activity).setMessageHandler(DartSide.P2P_ENGINE + "/msg",
                (message, reply) -> System.out.println("message: " + message));
    }

    private void handle(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("device")) {
            device(line.split("\\s+"));
            return;
        }
        String channel = words[0].contains("/") ? words[0] : "www.maoyuncloud.com/" + words[0];
        Object args = words.length > 2 ? toJava(JsonParser.parseString(words[2])) : null;
        Object reply = DartSide.call(activity, channel, words[1], (Map<String, Object>) args);
        System.out.println("-> " + show(reply));
    }

    private void device(String[] words) {
        Context context = activity;
        switch (words[1]) {
            case "install":
                DartSide.install(context, words[2], words[3], Integer.parseInt(words[4]));
                break;
            case "grant":
                shadowOf(activity.getApplication()).grantPermissions(words[2]);
                break;
            case "location":
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location fix = new Location(words[2]);
                fix.setLongitude(Double.parseDouble(words[3]));
                fix.setLatitude(Double.parseDouble(words[4]));
                shadowOf(locationManager).setProviderEnabled(words[2], true);
                shadowOf(locationManager).setLastKnownLocation(words[2], fix);
                break;
            case "density":
                shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                        .setDensityDpi(Integer.parseInt(words[2]));
                break;
            case "traffic":
                DeviceTrafficStats.uidRxBytes = Long.parseLong(words[2]);
                ShadowTrafficStats.setTotalRxBytes(Integer.parseInt(words[3]));
                break;
            case "intents":
                for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    System.out.println("intent: " + intent.getAction() + " " + intent.getDataString());
                }
                break;
            case "relaunch":
                launch();
                break;
            default:
                System.out.println("unknown device command: " + words[1]);
                return;
        }
        System.out.println("device: done");
    }

    /** JSON as Flutter's codec hands it over: String, Integer (or Long), Double, Boolean, List, Map. */
    private static Object toJava(JsonElement json) throws IOException {
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                list.add(toJava(element));
            }
            return list;
        }
        if (json.isJsonNull()) {
            return null;
        }
        if (json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean();
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            double number = json.getAsDouble();
            if (number != Math.rint(number)) {
                return number;
            }
            return number == (int) number ? (Object) (int) number : (Object) json.getAsLong();
        }
        String text = json.getAsString();
        return text.startsWith("@") ? Files.readAllBytes(Paths.get(text.substring(1))) : text;
    }

    private static String show(Object reply) {
        if (reply instanceof byte[]) {
            byte[] bytes = (byte[]) reply;
            return bytes.length + " bytes, md5 " + String.format("%032x", new BigInteger(1, ToolUtils.md5Byte(bytes)));
        }
        return reply == DartSide.NOT_IMPLEMENTED ? "notImplemented" : new Gson().toJson(reply);
    }
}
