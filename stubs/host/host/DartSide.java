// Stand-in for the Dart side of the Flutter app and for the device that runs it (tests and the
// start use it): it launches MainActivity as Android does, calls the app's method channels through
// the Flutter stand-in's messenger, and keeps the main looper running until the answer comes.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.zalsario.guoguo.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;

public class DartSide {
    public static final String APPINFO = "www.maoyuncloud.com/appinfo";
    public static final String P2P_ENGINE = "www.maoyuncloud.com/p2p_engine";
    /** What call gives back when the app answers notImplemented. */
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Installs a package on the device, with the label and version code that the app reads. */
    public static void install(Context context, String packageName, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    public static BinaryMessenger messenger(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Invokes a method; gives up after 60 s. */
    public static Object call(MainActivity activity, String channel, String method, Map<String, Object> args) {
        AtomicReference<Object[]> reply = new AtomicReference<>();
        messenger(activity).send(channel, new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // As Flutter does, a reply is taken only on the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new IllegalStateException(method + " answered off the main thread");
                }
                reply.set(new Object[]{result});
            }

            @Override
            public void notImplemented() {
                reply.set(new Object[]{NOT_IMPLEMENTED});
            }
        });
        long deadline = System.currentTimeMillis() + 60000;
        while (reply.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no reply to " + method);
            }
            runMainLooper(10);
        }
        return reply.get()[0];
    }

    /**
     * Runs what is due on the main looper for about ms milliseconds; an exception thrown there goes
     * to the default uncaught-exception handler, as Android's runtime hands it on.
     */
    public static void runMainLooper(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                if (handler == null) {
                    throw e;
                }
                handler.uncaughtException(Thread.currentThread(), e);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
