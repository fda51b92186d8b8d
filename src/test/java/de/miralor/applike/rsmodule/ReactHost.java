/*
 * Runs module calls given as system properties against the real module package on a Robolectric
 * device and prints what they produce. call() sets the backend address, grants usage access and
 * installs any requested apps before the modules are built. It then splits the call property into
 * commands at " ; " and runs each one on its own thread while the main looper is driven in step.
 * Every Callback and Promise argument is a proxy that prints the reply. Finally, report() lists
 * started activities, posted notifications and scheduled alarms, firing each alarm once.
 */
package de.miralor.applike.rsmodule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PersistableBundle;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import de.miralor.applike.notifications.AppPromotion;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import unnamed.BackendClient;

/**
 * Example host: does the React Native host's part for module calls, on the Android host
 * Robolectric gives, and prints what reached the callbacks, promises and the device.
 * <pre>
 * mvn -q test -Dtest=ReactHost -Dcall="ALNativeDeviceHelper.getRequestToken 12"
 * </pre>
 * -Dcall: "Module.method word..." calls, separated by " ; "; a word in single quotes may hold
 * spaces; "AppPromotion key=value..." starts the promotion job with those extras.
 * -Dbackend: the backend's base address, also the promotion image host.
 * -Dapps: packages to install on the device (comma separated), each used for 90 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void call() throws Exception {
        String backend = System.getProperty("backend");
        // Without -Dbackend, the client and the image host keep their default addresses.
        if (backend != null) {
            BackendClient.baseUrl = backend;
            AppPromotion.imageHost = backend;
        }
        // The user has allowed usage access in the device settings.
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        // An empty apps property splits into one empty string, which the check skips.
        for (String packageName : System.getProperty("apps", "").split(",")) {
            if (!packageName.isEmpty()) {
                install(packageName);
            }
        }
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        List<NativeModule> modules = new ALNativePackage().createNativeModules(context);

        List<String> call = new ArrayList<>();
        // A word is either a single-quoted run, taken without its quotes, or a run of non-spaces.
        // The appended " ;" ends the last command. For example, "A.b 'x y' ; C.d" gives [A.b, x y]
        // and then [C.d].
        Matcher word = Pattern.compile("'([^']*)'|(\\S+)").matcher(System.getProperty("call", "") + " ;");
        while (word.find()) {
            String text = word.group(1) != null ? word.group(1) : word.group(2);
            // Consecutive separators leave the list empty, so nothing is run for them.
            if (!text.equals(";")) {
                call.add(text);
            } else if (!call.isEmpty()) {
                run(modules, call);
                call.clear();
            }
        }
        report();
    }

    /**
     * Each app gets a 90 s usage window starting at its install time, all of it spent in the
     * foreground.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(info.firstInstallTime).setLastTimeStamp(info.firstInstallTime + 90000)
                .setLastTimeUsed(info.firstInstallTime + 90000).setTotalTimeInForeground(90000).build());
    }

    private void run(List<NativeModule> modules, List<String> call) throws Exception {
        System.out.println("call " + call);
        // Each key=value word becomes a string extra, split at its first '=' so that values may
        // contain '='. A word without '=' makes indexOf return -1, and substring then throws.
        if (call.get(0).equals("AppPromotion")) {
            // The JobScheduler's part.
            PersistableBundle extras = new PersistableBundle();
            for (String pair : call.subList(1, call.size())) {
                extras.putString(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            AppPromotion job = Robolectric.buildService(AppPromotion.class).create().get();
            // The job is given id 1 and these extras, with no other arguments, and is started
            // directly. The looper is then settled with no call thread to wait for.
            job.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null));
            settle(null);
            return;
        }
        // The first word is Module.method. name[0] is matched against each module's getName(), and
        // name[1] against public method names.
        String[] name = call.get(0).split("\\.");
        NativeModule module = modules.stream().filter(m -> m.getName().equals(name[0])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no module " + name[0]));
        // Only methods marked @ReactMethod qualify. Among overloads of the same name, whichever
        // getMethods lists first is used.
        Method method = Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(name[1]) && m.isAnnotationPresent(ReactMethod.class)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no method " + call.get(0)));
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // The words after the name fill the non-callback parameters in order. Too few words throw
        // IndexOutOfBoundsException, and extra words are ignored.
        int next = 1;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class || types[i] == Promise.class) {
                // The proxy prints the name of the method called on it and its arguments, such as
                // invoke for a Callback or resolve for a Promise, and returns null.
                args[i] = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{types[i]}, (proxy, reply, values) -> {
                    System.out.println(call.get(0) + " -> " + reply.getName() + " " + Arrays.deepToString(values));
                    return null;
                });
            } else {
                String text = call.get(next++);
                // Only boolean, int and double are converted. Every other parameter type receives
                // the word as a String, so "true" becomes a Boolean only for a boolean parameter.
                args[i] = types[i] == boolean.class ? Boolean.parseBoolean(text) : types[i] == int.class ? Integer.parseInt(text)
                        : types[i] == double.class ? Double.parseDouble(text) : text;
            }
        }
        // React Native calls module methods off the main thread.
        Thread thread = new Thread(() -> {
            try {
                // Exceptions, including reflection's wrapper around the method's own, are printed,
                // so the remaining commands still run.
                method.invoke(module, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
        settle(thread);
    }

    /** Runs the main looper, in step with the clock, until it and the call have been quiet for a while. */
    private void settle(Thread thread) throws InterruptedException {
        // Each round sleeps 100 ms of real time and then advances the shadow main looper by 100
        // ms, so delayed tasks run roughly as wall time passes.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        for (long end = quietSince + 20000; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            // Busyness is sampled before idling. A live call thread or any pending main-looper
            // task counts as busy and restarts the quiet timer.
            boolean busy = (thread != null && thread.isAlive()) || !main.getNextScheduledTaskTime().isZero();
            main.idleFor(Duration.ofMillis(100));
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
        }
    }

    private void report() throws Exception {
        // Drains the started-activity queue, also printing a chooser's wrapped intent and its
        // extras.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("activity started: " + intent + (inner == null ? "" : " with " + inner + " " + inner.getExtras()));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // "opens" shows the data URI of the intent saved in the notification's PendingIntent,
            // or null when there is none.
            System.out.println("notification: title=" + n.extras.get(Notification.EXTRA_TITLE) + " text=" + n.extras.get(Notification.EXTRA_TEXT)
                    + " largeIcon=" + (n.getLargeIcon() != null) + " bigPicture=" + (n.extras.get(Notification.EXTRA_PICTURE) != null)
                    + " opens=" + (n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent().getData()));
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The interval is in ms and is printed in whole minutes, so the 15-minute alarm shows
            // as 15.
            System.out.println("alarm: every " + alarm.interval / 60000 + " min from " + new Date(alarm.triggerAtTime)
                    + " for " + shadowOf(alarm.operation).getSavedIntent().getComponent() + "; firing it once");
            // Sending the operation imitates the alarm going off. Settling afterwards lets what it
            // started finish before the next alarm is reported.
            alarm.operation.send();
            settle(null);
        }
    }
}
