/*
 * Gives every module test a fresh host: a mock backend server, a React context resumed with a
 * set-up Robolectric activity, and the module list from ALNativePackage. Module replies go into
 * one ordered queue that tests read with result(), so assertions must follow the order in which
 * replies arrive. Static state shared across tests is set before and cleared after each test: the
 * backend and image addresses, the advertising ID and the database helper.
 */
package de.miralor.applike.rsmodule;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import de.miralor.applike.notifications.AppPromotion;
import de.miralor.applike.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppDatabaseHelper;
import unnamed.BackendClient;

/**
 * Builds the modules as the app's package does, over a context with a current activity, and
 * points the backend at a local server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected Application app;
    protected ReactApplicationContext context;
    protected List<NativeModule> modules;
    protected MockWebServer server = new MockWebServer();
    /** What callbacks and promises received, in order. */
    protected BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Keeps only the first argument. A missing or null one is recorded as the string "null",
     * because the queue refuses null elements.
     */
    protected Callback callback = args -> results.add(args.length > 0 && args[0] != null ? args[0] : "null");
    /** A promise settles once, so each call gets its own. A rejection adds "rejected". */
    protected Promise promise() {
        // Every Promise method other than resolve, in any overload, counts as a rejection.
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> results.add(method.getName().equals("resolve") ? args[0] : "rejected"));
    }

    @Before
    public void setUpHost() throws Exception {
        server.start();
        // The trailing slash is stripped, so request paths such as /usage-history join onto the
        // base without a doubled slash.
        BackendClient.baseUrl = server.url("").toString().replaceAll("/$", "");
        AppPromotion.imageHost = BackendClient.baseUrl;
        app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        // The activity is fully set up, so the context resumes with it as its current activity.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        modules = new ALNativePackage().createNativeModules(context);
    }

    @After
    public void tearDownHost() throws Exception {
        server.shutdown();
        // Cleared so that an advertising ID fetched in one test does not carry into the next.
        DeviceUtils.advertisingId = null;
        // The database helper is held in the static field helper. Nulling it by reflection makes
        // the next test get a fresh helper instead of one tied to this test's context.
        Field helper = AppDatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /**
     * Returns the first registered module of the given type. If the package registered none, the
     * test fails.
     */
    protected <T> T module(Class<T> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError(type + " not registered");
    }

    protected Object result() throws InterruptedException {
        // Waits up to 5 s and returns null on timeout, so a missing reply shows up as a failed
        // comparison against null.
        return results.poll(5, TimeUnit.SECONDS);
    }
}
